/*
 * Builds a .pk2 package from a map source directory with PkMapCreator. Options are read in order,
 * each value option taking the following argument; bad -s, -n or -b values stop the program, while
 * a missing -l file is silently ignored. The output is placed beside the source directory, named
 * by -n or after that directory, and prepareTours then process(false) run in that order.
 */
package onyx.cli.actions.legacy.tools;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import onyx.io.pk.PkMapCreator;
import onyx.location.BoundingBoxWorld;

import shared.onyx.util.StringHelper;

public class OSMTileToPk {

	public static void main(String[] args) {

		String source = null;
		String path = null;
		String target = null;
		String name = null;
		String mapName = null;
		String relName = null;
		String null_name = null;
		String info = null;
		String url = null;
		byte[] imgData = null;
		BoundingBoxWorld[] boxes = null;
		long blockLength = 0;
		try {
			if (args != null && args.length > 0) {

				for (int i = 0; i < args.length; i++) {
					String arg = args[i].trim();
					if (arg.equals("-s")) {
						source = args[i + 1].trim();
						File s = new File(source);
						if (!s.exists()) {
							System.out.println("Error: File " + s.getPath() + " " + "not found!");
							return;
						} else {
							source = s.getAbsolutePath();
							// Splits the absolute source at its last separator; e.g.
							// /data/maps/alps gives path /data/maps/ and default name alps.pk2.
							int p = source.lastIndexOf("/");
							System.out.println(source + " " + p );
							if (p == -1) {
								p = source.lastIndexOf("\\");
							}
							if (p != -1) {
								path = source.substring(0, p + 1);
							}
							null_name = source.substring(p + 1) + ".pk2";
						}

					} else if (arg.equals("-n")) {
						// "europe" becomes "europe.pk2"; names containing a separator are refused
						// because the file is always placed in path.
						name = args[i + 1].trim();
						if (!name.endsWith(".pk2"))
							name += ".pk2";

						if (name.contains("/") || name.contains("\\")) {
							System.out.println("Wrong pk2 name eg. < name.pk2 >");
							return;
						}
					} else if (arg.equals("-b")) {
						String bbox_track = args[i + 1].trim();
						// Only a .trk track can supply the bounding box, which becomes a
						// one-element array.
						if (bbox_track.endsWith(".trk"))
							boxes = new BoundingBoxWorld[] { BoundingBoxWorld.fromTrack(bbox_track) };
						else {
							System.out.println(bbox_track + " " + "Wrong BBox eg. < track.trk >");
							return;
						}
					} else if (arg.equals("-l")) {
						String logo = args[i + 1].trim();
						File file = new File(logo);
						if (file.exists()) {
							// The whole logo file is read into memory, its length cast to int.
							int len = (int) file.length();
							imgData = new byte[len];
							DataInputStream img = new DataInputStream(new FileInputStream(file));
							try {
								img.readFully(imgData);
							} finally {
								img.close();
							}
							System.out.println("Map Icon = " + file);
						}
					} else if (arg.equals("-u")) {
				
						url = StringHelper.convertSpecialCharacters(args[i + 1].trim());				
						System.out.println("Map Url = " + url);
					} else if (arg.equals("-i")) {
						info = StringHelper.convertSpecialCharacters(args[i + 1]);
						System.out.println("Map Info = " + info);
					} else if (arg.equals("-bl")) {
						String bl = args[i + 1].trim();
						System.out.println("Map BlockLength = " + bl);	
						// A non-numeric value throws NumberFormatException, which the outer catch
						// prints.
						blockLength = Long.parseLong(bl);
					} else if (arg.equals("-rm")) {
						relName = StringHelper.convertSpecialCharacters(args[i + 1].trim());					
					}
					else if (arg.equals("-mn")) {
						mapName = StringHelper.convertSpecialCharacters(args[i + 1].trim());
					}

				}
				
				// path stays null without -s or when the source has no separator, so no package is
				// created.
				if(path == null)
				{
					printHelp();
					return;
				}
					
				// With the example above, -n europe gives /data/maps/europe.pk2; without -n the
				// target is /data/maps/alps.pk2.
				target = name != null ? path + name : path + null_name;
				target = new File(target).getAbsolutePath();				
				PkMapCreator creator = new PkMapCreator(source, target,mapName,relName,null, info, url, imgData,blockLength, boxes);			
				creator.prepareTours();
				creator.process(false);

			} else {
				printHelp();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void printHelp() {
		System.out.println("\n-osm_pk " + "create an pk2 file from map source directory" + " \n options: \n -s <source directory>  \n -n <filename> \n -b bounding with an trk file <track> \n -l logo img file (eg. logo.png) \n -u info url (eg. http://www.mapsite.example) \n -i info txt");

	}
}
