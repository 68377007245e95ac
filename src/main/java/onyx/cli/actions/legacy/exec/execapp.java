/*
 * Command-line entry point whose main method pulls the -d (output file) and -srv (database
 * connection) options out of the arguments, then dispatches on the first remaining word to one of
 * many maintenance commands: tour import and verification, key and license lookups, user and
 * content creation, address book and mass mail handling, sticker file generation, map
 * concatenation and download, and picking which tours are free. Most commands delegate to classes
 * in the tour, db, mail and map packages. The private helpers here read files into bytes or lines,
 * print license fields, and substitute serial numbers into text templates. Any exception that
 * reaches main is printed and ends the process with exit status 1.
 */
package onyx.cli.actions.legacy.exec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import onyx.cli.actions.legacy.commandline.CommandLineCommand;
import onyx.cli.actions.legacy.impl.ExtractPkFile;
import onyx.cli.actions.legacy.impl.ListPkFile;
import onyx.cli.actions.map.OpenMapConcatenator;
import onyx.db.Content;
import onyx.db.DbConnection;
import onyx.db.Keymaterial;
import onyx.db.LicenseRecord;
import onyx.db.User;
import onyx.mail.AddressBookBlackList;
import onyx.mail.AddressBookPhpBb;
import onyx.mail.AddressBookTextFile;
import onyx.mail.IAddressBook;
import onyx.mail.IAddressEntry;
import onyx.mail.MassMailer;
import onyx.mail.SimpleMailer;
import onyx.map.AiracCalculator;
import onyx.map.osmdownload.OpenMapDownloader;
import onyx.order.IncomingBestellung;
import onyx.tour.ITourProvider;
import onyx.tour.PoiProviderGeonamesWiki;
import onyx.tour.Tour;
import onyx.tour.TourFinderSql;
import onyx.tour.TourProviderBase;
import onyx.tour.TourStorage;

import shared.onyx.license.License;
import shared.onyx.license.LicenseRequest;
import shared.onyx.location.Coordinate;
import shared.onyx.tour.TourUnpacker;
import shared.onyx.util.StringHelper;

public class execapp
{

	
	
	
	
	/**
	 * Loads every tour through TourFinderSql.findTour and checks each one's destination files
	 * against the given storage definition. A failing tour is counted and, when delete is true,
	 * removed through TourFinderSql.deleteTour. A delete count of zero is only reported, but a
	 * count above one throws and stops the whole run, so later tours are not checked.
	 */
	private static void verifyTours(	String tourstorageDefinition,	boolean delete				)	throws		Exception
	{
		final TourStorage 		tourStorage = new TourStorage(tourstorageDefinition);
		final Vector<Tour> 		alleTouren = TourFinderSql.findTour(true, 0, 0, 0, "", 0, 0, 0, 0, null);
		int						curTour = 0;
		final int				maxTour = alleTouren.size();
		int						errTour = 0;
		for(final Tour tour : alleTouren)
		{
			++curTour;
			try
			{
				tourStorage.verfiyTourDestinationFiles(tour);
			}
			catch(final Exception e)
			{
				System.out.println("ERR "+tour.mId+" "+e.getMessage());
				++errTour;
				
				if(delete)
				{
					final int deleteCount =  TourFinderSql.deleteTour(tour.mId);
					if(deleteCount < 1)
					{
						System.out.println("************ ERROR: Not deleted \"" + tour.mId + "\" count: " + deleteCount );
					}
					if(deleteCount > 1)
					{
						throw new Exception("************ ERROR: Too much deleted \"" + tour.mId + "\" count: " + deleteCount );
					}
				}
			}
		
			// The trailing spaces and the carriage return without a newline make each progress
			// line overwrite the previous one on a console.
			System.out.print("Processing "+curTour+" / "+maxTour+" ERR: "+errTour+"                       \r");
		}
	}

	
	/**
	 * The storage and filter are handed to the provider before parse is called, so the parsed
	 * tours go to that storage with that filter applied. The provider class is chosen by quelltype
	 * through TourProviderBase.create.
	 */
	private static void updateTours(	String quelltype,
										String quellUrl,
										String tourstorageDefinition,
										String filter
	)												throws		Exception
	{
		final TourStorage 		tourStorage = new TourStorage(tourstorageDefinition);
		final ITourProvider 	tourProvider = TourProviderBase.create(quelltype);
		
		tourProvider.setStorage(tourStorage);
		tourProvider.setFilter(filter);
		if(tourProvider instanceof TourProviderBase)
		{
			final TourProviderBase		tpb = (TourProviderBase)tourProvider;
			
			System.out.println("tpb.NewOnly: "+tpb.NewOnly);
			// When NewOnly is set, the provider is given the full tour list from the database
			// before parsing starts.
			if(tpb.NewOnly)
			{
				Vector<Tour> alleTouren = TourFinderSql.findTour(true, 0, 0, 0, "", 0, 0, 0, 0, null);
				tpb.setExistingTouren(alleTouren);
			}
		}
		// The source URL goes through TourProviderBase.encodeUrl before it is turned into a URL
		// object.
		tourProvider.parse(new URL(TourProviderBase.encodeUrl(quellUrl)));
		tourStorage.printStatistics();
	}
	
	public static  void main (String[] _args) 
	{
		System.out.println("hm...............");
		// Only commands that print to out are redirected by -d; the many branches that print to
		// System.out still write to the console.
		PrintStream 	out = System.out;
		try{  
			Vector<String> 				params = new Vector<String>();
			if(_args.length > 0 )
			{
				// The -d and -srv options are recognized wherever they appear, each together with
				// the argument after it; every other argument is kept in order in params.
				for (int i = 0; i < _args.length; i++)  
				{
					String flag = _args[ i ].toLowerCase();
					if ( flag.equals( "-d" ))
					{
						String outputp_file_name = getNextParamater(_args, i );
						out = new PrintStream(new FileOutputStream( outputp_file_name ));
						// Skips the option's value so the loop does not treat it as a separate
						// argument.
						i++;
					}
					else if ( flag.equals("-srv"))
					{
						// Splits the value as user@password@host@database. For example
						// "root@@localhost@db" gives {"root", "", "localhost", "db"}, so an empty
						// password still leaves the host at index 2 and the database at index 3.
						final String[] vals = getNextParamater(_args, i ).split("@");
						System.out.println("User    : \"" + vals[0] + "\"");
						System.out.println("Password: \"****\"");
						System.out.println("Host    : \"" + vals[2] + "\"");
						System.out.println("Database: \"" + vals[3] + "\"");
						DbConnection.setup(vals[0], vals[1], vals[2], vals[3]);
						i++;
					}
					else
					{
						params.addElement(_args[ i ]);
					}
				}
			
				// Rebuilds _args from params so that the command word is at index 0 and every
				// command below reads its own parameters from index 1 upward.
				_args = new String[ params.size() ];
				for (int i = 0; i < params.size(); i++)  
				{
					_args[ i ] = params.elementAt(i) ;
				}
			
				final String	cmd = _args[0].toLowerCase();
				if(cmd.equals("unpacktour"))
				{
					if(_args.length < 3)
					{
						throw new Exception("command unpacktour: parameter(s) \"tourfile\" \"destdir\" missing!");
					}
					final TourUnpacker unpacker = new TourUnpacker(null, null);
					System.out.println(unpacker.unpack(_args[1], _args[2], false  ));
				}
				else
				if(cmd.equals("importtours"))
				{
					if(_args.length < 4)
					{
						throw new Exception("command importtours: parameter(s) \"srctype\" \"srcurl\"  \"dststorage\" missing!");
					}
					String filter = null;
					if(_args.length >= 5 ) filter = _args[4];
					updateTours(_args[1], _args[2], _args[3], filter);
				}
				else
				if(cmd.equals("verifytours"))
				{
					if(_args.length < 2)
					{
						throw new Exception("command verifytours: parameter(s) \"dststorage\" missing!");
					}
					// Deletion happens only when the third argument is exactly "delete"; any other
					// value only verifies.
					final boolean delete = _args.length >= 3 && _args[2].equals("delete");
					System.out.println("DELETE: " + delete);
					verifyTours(_args[1],delete);
				}
				else
				if(cmd.equals("wiki"))
				{
					if(_args.length < 2)
					{
						throw new Exception("command wiki: parameter(s) \"dstfolder\"");
					}
					int start_idx = 0;
					if(_args.length >= 3)
					{
						start_idx = Integer.valueOf(_args[2]);
					}
					
					final PoiProviderGeonamesWiki		prov = new PoiProviderGeonamesWiki(_args[1]);
					prov.completePoiSql(start_idx);
				}
				else
				if(cmd.equals("getkeys"))
				{
					if(_args.length < 2)
					{
						throw new Exception("command getfiles: parameter \"keyids\" missing!");
					}
					// Takes a comma-separated id list such as "1,3,5", converts each part with
					// StringHelper.str2int, and writes one "id,hexkey" line per id to out.
					final String[] parts = _args[1].split(",");
					for(int i=0; i<parts.length; i++)
					{
						final int 		key_id = StringHelper.str2int(parts[i]);
						final String 	key_hex = Keymaterial.me().getKeyHex(key_id);
						out.println("" + key_id + "," + key_hex);
					}
				}
				else if(cmd.equals("showrequest"))
				{
					if(_args.length < 2)
					{
						throw new Exception("command showrequest: parameter \"requestfile\" missing!");
					}
					final LicenseRequest 		requ = new LicenseRequest(file2bytes(_args[1]));
					showLicenseRequest(requ);
					
				}
				else
				if(cmd.equals("createcontent"))
				{
					if(_args.length < 2)
					{
						throw new Exception("command createcontent: parameter \"contentname\" missing!");
					}
					final Content cont = Content.createContent(_args[1] );
					out.println(cont.toString());
				}
				else if(cmd.equals("createuser"))
				{
					final User 	user = User.createUser();
					out.println(user);
				}
				else
				if(cmd.equals("changepayment"))
				{
					if(_args.length < 3)
					{
						throw new Exception("command changepayment: parameters \"downloadid\"  \"newvalue\" missing!");
					}
					final User 	user = User.changePaymentStatus(_args[1],_args[2]);
					out.println(user);
				}
				else
				if(cmd.equals("addlicenserecord"))
				{
					if(_args.length < 4)
					{
						throw new Exception("command addlicenserecord: parameters \"downloadid\"  \"contentid\" \"remotekeynr\" missing!");
					}
					// The record count defaults to 1 when no fifth argument is given.
					int cnt = 1;
					if(_args.length >= 5)
					{
						cnt = Integer.parseInt(_args[4]);
					}
					LicenseRecord.createLicenseRecord(_args[1],_args[2], Integer.parseInt(_args[3]), cnt);
				}
				else if(cmd.equals("getlicenserecord"))
				{
					if(_args.length < 5)
					{
						throw new Exception("command changepayment: parameters \"downloadid\"  \"contentid\"  \"deviceid\" \"phonenr\" missing!");
					}
					final boolean result = LicenseRecord.getLicenseRecord(_args[1],_args[2],_args[3],_args[4], true);
					if(result)
					{
						out.println("License Consumed!");
					}
					else
					{
						out.println("No License found!");
					}
				}
				else
				if(cmd.equals("weblic"))
				{
					if(_args.length < 2)
					{
						throw new Exception("command changepayment: parameters \"downloadid\" missing!");
					}
					// Runs after option parsing, so this fixed local connection setup is applied
					// after any -srv setup.
					DbConnection.setup("trailviewuser", "DB_PASSWORD_PLACEHOLDER", "localhost");
					
					final String licenseid = LicenseRecord.getLicenseRecordWeb(_args[1] );
					out.println("License found: "+licenseid);
				}
				else
				if(cmd.equals("createsticker"))
				{
					if(_args.length < 3)
					{
						throw new Exception("command createsticker: parameters \"templatefile\" \"destfile\" [startnr]");
					}
					
					// A start number of -1 makes patchWordRtf ask LicenseRecord.getNextFreeId for
					// the first number.
					int start_nr = - 1;
					if(_args.length >= 4)
					{
						start_nr = Integer.parseInt(_args[3]);
					}
					patchWordRtf(_args[1],_args[2], start_nr);
				}
				else
				if(cmd.equals("createsticker2"))
				{
					if(_args.length < 4)
					{
						throw new Exception("command createsticker2: parameters \"templatefile\" \"destfile\" \"sourcefile\"");
					}
					patchWordRtf2(_args[1],_args[2], _args[3]);
				}
				else
				if(cmd.equals("monitordrives"))
				{
					System.out.println("Monitor drives.\n");
					final DriveMonitor	monitor = new DriveMonitor();
				}
				else
				if(cmd.equals("showaddresses"))
				{
					String					inp_file = null;
					AddressBookBlackList	blackList = null;
					if(_args.length > 1)
					{
						inp_file = _args[1];
					}
					if(_args.length > 2)
					{
						blackList = new AddressBookBlackList(_args[2]);
					}
					IAddressBook book = null;
					// With no argument, or with the argument "db", addresses come from
					// AddressBookPhpBb; any other argument is read as a text-file address book.
					if(inp_file != null && !inp_file.equals("db") )
					{
						book = new AddressBookTextFile(inp_file);
					}
					else
					{
						book = new AddressBookPhpBb();
					}
					int 		cnt = 0;
					while( book.hasMoreElements() )
					{
						cnt++;
						final IAddressEntry entry = book.nextElement();
						
						// Blacklisted addresses are skipped, but they still advance cnt.
						if(blackList != null && blackList.isBlackListed(entry.getEmail()) ) continue;
						
						System.out.println(entry.getEmail() + ";" + entry.getFirstName() + ";" + entry.getLastName() );
					}
					book.close();
				}
				else
				if(cmd.equals("disablemail"))
				{
					if(_args.length < 2)
					{
						throw new Exception("disblemail a recipient: parameters \"email\"!");
					}
					final IAddressBook 	book = new AddressBookPhpBb();
					// files2lines accepts either a path to a file with one address per line, or a
					// single address when no file by that name exists.
					final Vector<String>		emails = files2lines(_args[1]);
					for( String email : emails )
					{
						System.out.print("disable email: " + email );
						final int rows_affected = book.disableAddress(email);
						System.out.println(" rows_affected: " + rows_affected );						
					}
					book.close();
				}
				else
				if(cmd.equals("massmail"))
				{
					if(_args.length < 4)
					{
						throw new Exception("send a mass mail: parameters \"address\" \"templatefile\"  \"mailnr\"!");
					}
					String		address = _args[1];
					String 		tplfile = _args[2];
					int			mailnr = Integer.parseInt(_args[3]);
					
					IAddressBook book = null;
					// Any address argument that ends in "db" selects the AddressBookPhpBb source;
					// everything else is treated as a text-file address book.
					if(address.endsWith("db"))
					{
						book = new AddressBookPhpBb();
					}
					else
					{
						book = new AddressBookTextFile(address);
					}
					
					MassMailer	mailer = new MassMailer("http://trailview.example/html", book, tplfile );
					mailer.send(mailnr );
					book.close();
				}
				else
				if(cmd.equals("extractaddresses"))
				{
					if(_args.length < 2)
					{
						throw new Exception("extractaddresses: parameters \"Xxx.dbx\"!");
					}
					extractAddresses(_args[1]);
				}
				else
				if(cmd.equals("testcont"))
				{
					final Content cont = Content.createContent(false, "test", "map" );
					out.println(cont.toString());
				}
				else
				if(cmd.equals("listtouren"))
				{
					Vector<Tour> touren = TourFinderSql.findTour(true, 0, 0, 0, null, 0, 0, 0, 0, null);
					for(Tour t: touren)
					{
						System.out.println("tour: " + t );
					}
				}
				else
				if(cmd.equals("setfreietouren"))
				{
					if(_args.length < 2 )
					{
						throw new Exception("please add \"simu\" or \"save\"");
					}
					
					final String flag = _args[1];
					// The second argument must be exactly "simu" (only compute and print) or
					// "save" (also write to the database); anything else throws.
					boolean  simu = true;
					if(flag.equals("simu") )
					{
						simu = true;
					}
					else
					if(flag.equals("save") )
					{
						simu = false;
					}
					else throw new Exception("Unkown flag: \"" + _args[1] + "\"" );
					
					System.out.println("---------------------------");
					System.out.println( simu ? "SIMU" : "SAVE");
					System.out.println("---------------------------");
					
					final Vector<Tour> touren = TourFinderSql.findTour(true, 0, 0, 0, null, 0, 0, 0, 0, null);
					for(final Tour t: touren)
					{
						// Every tour starts as not free, so the round-robin below can use
						// isFreeTour to tell which tours it has already picked.
						t.setFreeTour(false);
					}
						
					final Coordinate 	topLeft = new Coordinate(54.3455703096197, 4.1748046886608, 0);
					final Coordinate 	bottomRight = new Coordinate(46.2, 16.4, 0);
					final int 			cluster_size_km = 5;
					// Groups the tours into clusters of 5 km inside the fixed bounding box. Tours
					// that TourGrouper does not place in a cluster do not count toward the total
					// below, which is why both counts are printed.
					final TourGrouper	grouper = new TourGrouper(topLeft, bottomRight, cluster_size_km );
					final Hashtable<String, TourGrouper.TourCluster> clusteredTours = grouper.process(touren);
					int tourcountTotal = 0;
					Enumeration<String> keys = clusteredTours.keys();
					while (keys.hasMoreElements()) 
					{
						String key = keys.nextElement();
						tourcountTotal += clusteredTours.get(key).mTouren.size();
					}
					
					// Integer percentage of the clustered tours, rounded down. For example, 47
					// clustered tours give 47*30/100 = 1410/100 = 14 free tours, and 3 tours give
					// 0.
					final int tourcountFreie = (tourcountTotal * 30) / 100;
					System.out.println("Touren          : " + touren.size() );
					System.out.println("Touren-Clustered: " + tourcountTotal );
					System.out.println("Touren-Frei     : " + tourcountFreie );
					
					// Round robin over the clusters, one free tour per cluster and pass
					final Vector<Tour>		freieTouren = new Vector<Tour>();
					int prevSize = 0;
					boolean 			ende = false;
					// Each pass walks every cluster and marks at most one not-yet-free tour per
					// cluster. Hashtable key order is unspecified, so which clusters receive their
					// tour first is not fixed. The loop stops as soon as the target count is
					// reached.
					while(!ende)
					{
						prevSize = freieTouren.size();
						keys = clusteredTours.keys();
						while (keys.hasMoreElements()) 
						{
							 String key = keys.nextElement();
							 final TourGrouper.TourCluster tourCluster = clusteredTours.get(key);
							 
							 for(final Tour t : tourCluster.mTouren)
							 {
								 if(!t.isFreeTour())
								 {
									 t.setFreeTour(true);
									 freieTouren.addElement(t);
									 break;
								 }
							 }
							 
							 // This check runs after each cluster, so with a target of 0 the first
							 // cluster still contributes one tour before the loop ends.
							 if(freieTouren.size() >= tourcountFreie)
							 {
								 ende = true;
								 break;
							 }
						}
						
						// A pass that added nothing means every clustered tour is already free, or
						// there are no clusters at all. Throwing here stops the loop from running
						// forever below the target.
						if( prevSize == freieTouren.size() )
						{
							throw new Exception("No more Touren found!? prevSize: " + prevSize + " freieTouren.size(): " + freieTouren.size());
						}
					}
					
					if(!simu)
					{
						final DbConnection 	conn = new DbConnection();
						Statement 			stmt = conn.getConnection().createStatement();
						
						// Clears the flag on every row first, so only the tours chosen in this run
						// end up marked free; then each chosen tour gets its own update statement.
						stmt.executeUpdate("UPDATE tour SET freietour=0");
					
						for(final Tour t: freieTouren)
						{
							System.out.println("tour: " + t.mId);
							final 	String sqlString = DbConnection.createSqlUpdateString(
									"tour", 
									"id", 
									t.mId, 
									new Object[] {"freietour","1" }
							);
						
							stmt = conn.getConnection().createStatement();
							stmt.executeUpdate(sqlString);
						}
						conn.close();
					}
				}
				else if(cmd.equals("convertoverlay"))
				{
					if(_args.length < 3)
					{
						throw new Exception("command monitorandroidappstore: parameters \"srcFileOrDirectory\"  \"destFile\"");
					}
					final String properties = _args.length > 3 ? _args[3] : null;
					new MapOverlayConverter(_args[1], _args[2], properties).process();
				}
				else if(cmd.equals("testfile"))
				{
					if(_args.length < 3)
					{
						throw new Exception("command testfile: parameters \"destfilename\"  \"size\"");
					}
						
					new TestFileCreator(_args[1],Integer.parseInt(_args[2])).generate();
				}
				else if( cmd.equals("sendmail"))
				{
					if(_args.length < 4)
					{
						throw new Exception("command testfile: parameters \"email\"  \"subject\" \"text\"");
					}
					SimpleMailer.sendMail("office@trailview.example",_args[1],_args[2],_args[3]);
				}
				else if(cmd.equals("monitorandroidappstore"))
				{
					// Accepted command without any action
				}
				else if(cmd.equals("concat"))
				{
					if(_args.length < 2)
					{
						throw new Exception("command concat: sourceMapDir [destMapDir]");
					}
					final File sourceMapDir = new File(_args[1]);
					// The destination directory is optional and passed as null when it is missing;
					// a fourth argument of "jpg" sets setForceJpg.
					final File targetMapDir = _args.length >= 3 ? new File(_args[2]) : null;
					final boolean forceJpg = _args.length >= 4 && _args[3].equals("jpg");
					new OpenMapConcatenator(sourceMapDir, targetMapDir).setForceJpg(forceJpg).start();
				}
				else if(cmd.equals("download_osm"))
				{
					if(_args.length < 2)
					{
						throw new Exception("command download_osm: projectFile.mf");
					}
					final String projectFile = _args[1];
					
					new OpenMapDownloader(projectFile).startDownload();
				}
				else if(cmd.equals("airac"))
				{
					if(_args.length < 1)
					{
					}
					System.out.println(new AiracCalculator().calculateAirac());
				}
				else if(!CommandLineCommand.reuestExecute(_args, new CommandLineCommand[]{new ExtractPkFile(), new ListPkFile()}, false))
					throw new Exception("Unknown command: " + cmd);
			}
			else
			{
				showHelp(out);
			}
		  }catch(Exception e){  
					// Every failure from parsing or from a command ends here: it is printed to out
					// (which may be the -d file), the stack trace goes to standard error, and the
					// process exits with status 1.
					out.println("ERROR: "+e);
					e.printStackTrace();
					System.exit(1);
			  };  
	
	  
	}
	
	/**
	 * Reads one IncomingBestellung after another from the same reader and prints email, first name
	 * and last name separated by semicolons.
	 */
	private static void extractAddresses(String emails_file )
	{
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(emails_file));
			try
			{
			// The loop has no exit condition of its own; it ends when reading or constructing
			// throws, which the outer catch prints, and the finally block closes the reader first.
			while(true)
			{
				final IncomingBestellung      ib = new IncomingBestellung(br);
				System.out.println(ib.mEmail+ ";"+ib.mVorname+ ";"+ib.mNachname);
			}
			}
			finally
			{
				br.close();
			}
		}
		catch (Exception e) 
		{
			System.out.println("ERROR: "+e);
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Prints the usage text and then ends the process with status 1, so the caller never continues
	 * after it.
	 */
	public static void showHelp(PrintStream out)
	{
		
		out.println("Usage: java -jar trailview_exec.jar {Command} {Command-Parameter} [Options]\n");
		out.println("Command(s):");
		out.println("    getkeys     'keyId1,keyId2,...keyIdn'                  ... Returns the keyid/key paris for the given keys.");
		out.println("    showrequest {sourcefile}                               ... Parses the given LicenseRequest data writes the members to stdout.");
		out.println("    showlicense {sourcefile}                               ... Parses the given License data writes the members to stdout.");
		out.println("    createlicense {sourcefile}                             ... Create a License for the given LicenseRequest data and writes the result to out (either stdout or the file given with -d xxxx)");
		out.println("    createkey                                              ... Creates an RSA Key for the license system (256 Bit). Which can be inserted within License.java");
		out.println("    createcontent {contentname}                            ... Create a content.");
		out.println("    createcontent {createuser}                             ... Creates a user with a random name within the phpBB forum and locally.");
		out.println("    changepayment {downloadid} {newvalue}                  ... Changes the payment state of the user with the given downloadid.");
		out.println("    addlicenserecord {downloadid} {contentid}              ... Adds a new license record.");
		out.println("    getlicenserecord {downloadid} {contentid} {deiviceid}  ... Consumes a license record for the given content and downloadid (=user) for the given device.");
		out.println("    prepare {path-to-map} [user]                           ... Create a license record and patches all required information into the map descriptors");
		out.println("    createsticker {templatename} {destname} [startnr]      ... Patches the RTF file with a serialized number.");
		out.println("    monitordrives                                          ... Monitors drives containing trailview navbr folders.");
		out.println("    showaddresses                                          ... Show all adresses of the local DB");
		out.println("    disablemail {email}                                    ... Diables the email for massmail in the local DB");
		out.println("    massmail {address} {templatefile} {mailnr}             ... Sends a mail based on the given template to all users in the addresslist");
		out.println("    importtours {srctype} {srcurl} {storage}               ... Touren einspielen / aktualisieren, srctypes: GC");
		out.println("    create_pk_map {atlas} {top_left_lat} {top_left_lon} {button_right_lat} {button_right_lon}");
		out.println("                                                           ... Paket Karten erzeugen");
		out.println("    concat {srcDir} [dstDir]                               ... Karten konkatinieren, 256 tilesize to 512 tilesize.");
		out.println("    download_osm {projectFile.mf}                          ... Karten in OSM Anordnung herunterladen, alle Einstellungen befinden sich im uebergebenen project file (see atdownload.mf).");
		out.println("    airac                                                  ... Schreibt den aktuellen airac code mit Jahr YYCC, Bsp.: 1608.");
		out.println("    extractpk {pkfile} {destdir}                           ... Extracts the content of a given PK file.");
		out.println("    listpk {pkfile}                                        ... Lists the content of a given PK file.");

		out.println("\nOption(s):");
		out.println("   -d {filename}                                 ... Destination filename. Every output is written to this file. If not specified 'stdout' is used.");
		out.println("   -srv {Server}                                 ... DB Server. A String of the format: \"user@password@host@database\", Sample: \"root@@localhost@trailview\"");
		out.println("");
		out.println("\nSample(s):\n");
		out.println("   // Get the key_id/key pairs for the keys 1,3 and 5 and write the result to file 'result.txt'");
		out.println("   java -jar trailview_exec.jar getkeys '1,3,5' -o result.txt");
		out.println("\n\n");
		System.exit(1);
	}
	
	private static void showLicenseRequest(LicenseRequest requ)
	{
		System.out.println("mVersion                "+requ.mVersion);
		System.out.println("mCreationTimeStamp      "+requ.mCreationTimeStamp);
		System.out.println("mUserId                 "+requ.mUserId);
		System.out.println("mDeviceId               "+StringHelper.bytes2hex(requ.mDeviceId));
		System.out.println("mContentId              "+StringHelper.bytes2hex(requ.mContentId));
	}
	
	/**
	 * Prints the request fields inherited through showLicenseRequest, then the license's own
	 * fields. It then builds the remote key by chaining License.combineKeys over the signature,
	 * the key from the creation timestamp, the key from the user id and the device id, and finally
	 * the content id.
	 */
	private static void showLicense(License lic)
	{
		showLicenseRequest(lic);
		System.out.println("mSignature              "+StringHelper.bytes2hex(lic.mSignature));
		System.out.println("mInfo                   \""+lic.mInfo + "\"");
		System.out.println("getStartTime()          "+lic.getStartTime());
		System.out.println("getEndTime()            "+lic.getEndTime());
		System.out.println("mInstallationId         "+lic.mInstallationId);
		
		byte[]	ret = lic.mSignature;
		ret = License.combineKeys(ret, License.int2key(lic.mCreationTimeStamp));
		ret = License.combineKeys(ret, License.userid2key(lic.mUserId));
		ret = License.combineKeys(ret, lic.mDeviceId);

		System.out.println("3:getContentIdAndRemoteKey "+StringHelper.bytes2hex(ret));
		final byte[] remote_key = License.combineKeys(ret, lic.mContentId);

		System.out.println("Remotekey                "+StringHelper.bytes2hex(remote_key));
		System.out.println("ContentId                "+StringHelper.bytes2hex(lic.mContentId));
		
		// Combines the remote key with the content id once more and prints the result next to the
		// content id for comparison.
		System.out.println("Probe                    "+StringHelper.bytes2hex(License.combineKeys(remote_key, lic.mContentId)));
	}
	/**
	 * Returns the argument after position nr and throws with the option name when nr is the last
	 * index. Callers must then advance their own index by one to skip the value.
	 */
	private static String getNextParamater(String[] params, int nr ) throws Exception 
	{
		if(nr+1>= params.length ) 
		{
			throw new Exception("Missing parameter for option \"" + params[nr] + "\"!" );
		}
		return params[nr+1];
	}
	

	/**
	 * Sizes the array from the file length cast to int and fills it with a single read call.
	 */
	static private byte[] file2bytes(String file 		) throws Exception
	{
		final File 					f = new File(file);
		final byte[]				data = new byte[(int)f.length()];
		final FileInputStream          fis = new FileInputStream( f );	
		fis.read(data);
		fis.close();
		return data;
	}
	
	/**
	 * Copies the template line by line and replaces the pattern in every matching line with a
	 * six-digit number, which grows by one per matching line.
	 */
	private 			static void patchWordRtf(String file_name, String out_file, int start_nr 	)
	{
		try
		{
			final String 		PATTERN = "123456";
			// A negative start number means the first number is taken from
			// LicenseRecord.getNextFreeId.
			if(start_nr<0)
			{
				start_nr = LicenseRecord.getNextFreeId();
			}
			System.out.println("start_nr: "+start_nr);
			final PrintStream dst = new PrintStream(new File(out_file));
			try
			{
			final BufferedReader 		rd = new BufferedReader(new InputStreamReader(new FileInputStream(file_name )));
			try
			{
			while(true)
			{
				String line = rd.readLine();
				if( line == null)
				{
					break;
				}
				if(line.indexOf(PATTERN) >= 0 )
				{
					// Left-pads with zeros and keeps the last six characters. For example, 42
					// becomes "00000042" and then "000042". For 1234567 the string is 13
					// characters long, substring(7,13) keeps "234567", and the leading digit is
					// dropped.
					String start_nr_str = "000000" + start_nr;
					int len = start_nr_str.length();
					
					start_nr_str = start_nr_str.substring(len-6,len);
					
					// String.replace puts the same number into every occurrence on this line; the
					// counter moves only once per line.
					line = line.replace(PATTERN, ""+start_nr_str);
					start_nr++;
				}
				dst.println(line);
			}
			}
			finally
			{
				rd.close();
			}
			}
			finally
			{
				dst.close();
			}
		}
		catch (Exception e) 
		{
			System.out.println("ERROR: "+e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads every line of a file into memory in the constructor and hands the lines out in order
	 * through getNextSerial.
	 */
	static class SerialProvider
	{
		/**
		 * Starts at -1 so that the first getNextSerial call moves to index 0.
		 */
		private int							mCurrentIdx = -1;
		private Vector<String>		mSerials = new Vector<String>();
		
		public SerialProvider(String file	) throws Exception
		{
			final BufferedReader 		serialReader = new BufferedReader(new InputStreamReader(new FileInputStream(file )));
			try
			{
			
			while(true)
			{
				final String cur_serial = serialReader.readLine();
				if(cur_serial == null )
				{
					break;
				}
				mSerials.addElement(cur_serial);
			}
			}
			finally
			{
				serialReader.close();
			}
		}
		
		/**
		 * Advances the index before checking it, so once the list is used up every further call
		 * returns null.
		 */
		public String getNextSerial()
		{
			mCurrentIdx++;
			if(mCurrentIdx < mSerials.size())
			{
				return mSerials.elementAt(mCurrentIdx);
			}
			
			return null;
		}
	}
	/**
	 * Writes the template again and again to files named page_<n>_<out_file>, filling each line
	 * with the pattern with the next serial from src_file. For example, with 5 serials and 2
	 * pattern lines, page_0 gets serials 1 and 2, page_1 gets 3 and 4, and page_2 gets 5 and an
	 * empty string, and then the loop stops.
	 */
	private 			static void patchWordRtf2(String file_name, String out_file, String src_file 	)
	{
		try
		{
			final String 			PATTERN = "123456";
			int						page_nr = 0;
			boolean					finish = false;
			SerialProvider			serialProvider = new SerialProvider(src_file);
			

			// One page file per pass over the template until the serials run out
			while(!finish )
			{
				final String 			page_file_name = "page_"+page_nr+"_"+out_file;
				System.out.println("**** new Page: "+page_file_name);
				final PrintStream dst = new PrintStream(new File(page_file_name));
				boolean pattern_found = false;
				final BufferedReader 		rd = new BufferedReader(new InputStreamReader(new FileInputStream(file_name )));
				
				while(true)
				{
					String line = rd.readLine();
					if( line == null)
					{
						break;
					}
					if(line.indexOf(PATTERN) >= 0 )
					{
						pattern_found = true;
						// One serial is taken per matching line, and replace puts it into every
						// occurrence of the pattern on that line.
						String serial = serialProvider.getNextSerial();
						System.out.println("  >> Serial: "+serial);
						// Once the serials run out, the rest of the page is still written with
						// empty strings, and finish ends the loop after this page.
						if(serial == null)
						{
							serial = "";
							finish = true;
						}

						line = line.replace(PATTERN, ""+serial);
					}
					dst.println(line);
				}
				dst.close();
				rd.close();
				// A template without the pattern would never use up the serials, so the loop stops
				// after a single page.
				if(!pattern_found)
				{
					finish = true;
				}
				++page_nr;
			}
		}
		catch (Exception e) 
		{
			System.out.println("ERROR: "+e);
			e.printStackTrace();
		}
	}


	/**
	 * Returns the lines of the named file when it exists; otherwise the argument itself becomes
	 * the only entry. For example, a plain email address that is not a file name yields a
	 * one-element list.
	 */
	static Vector<String> files2lines(String lines)throws Exception
	{
		final Vector<String> result = new Vector<String>();
		final File file = new File(lines);
		if(file.exists())
		{
			final BufferedReader 		rd = new BufferedReader(new InputStreamReader(new FileInputStream(file )));
			try
			{
			while(true)
			{
				final String ln = rd.readLine();
				if(ln == null ) break;
				result.addElement(ln);
			}
			}
			finally
			{
				rd.close();
			}
		}
		else
		{
			result.addElement(lines);
		}
		return result;
	}

}
