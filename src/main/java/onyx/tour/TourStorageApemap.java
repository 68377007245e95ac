/*
 * Stores tours for the apemap backend as a database row plus one packed .pk file per configured
 * template. The constructor reads the destination and template directories and a numbered list of
 * template names, building one TemplateProcessor for each. saveTour validates the id, inserts or
 * updates the row, renders and packs every template, logs the result and counts adds and updates
 * for printStatistics. verfiyTourDestinationFiles checks that every template's packet exists on
 * disk.
 */
package onyx.tour;

import java.io.File;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

import onyx.db.DbConnection;
import onyx.io.pk.PkFile;

import shared.onyx.util.MyHashtable;

public class TourStorageApemap implements ITourStorage
{
	private String mDestinationDir;
	private String mTemplatesDir;
	private Vector<TemplateProcessor> mTemplates = new Vector<TemplateProcessor>();
	private int mToursAdded;
	private int mToursUpdated;
	
	public TourStorageApemap(final MyHashtable hash) throws Exception
	{
		mDestinationDir   = hash.getThrow("main.DestinationDir");
		mTemplatesDir     = hash.getThrow("main.TemplatesDir");
		
		// Reads template.1.name, template.2.name and so on. The loop ends at the first index whose
		// lookup or processor construction throws, and construction fails only if that is index 1.
		// For example, names for 1 and 2 but not 3 give two templates.
		int cnt = 1;
		while(true)
		{
			try
			{				
				String valueName = "template."+cnt+".name";
				String templateName = hash.getThrow(valueName);
				TemplateProcessor tplProc = new TemplateProcessor(hash, mTemplatesDir+"/"+templateName, mDestinationDir + "/file/" + templateName);
				tplProc.mTemplateName = templateName;
				mTemplates.addElement(tplProc);
			}
			catch(Exception e)	
			{
				if(mTemplates.size() == 0)
				{
					throw new Exception("Keine Templates gefunden!", e);
				}
				break;
			}
			if(mTemplates.size() == 0)
			{
				throw new Exception("Keine Templates gefunden!");
			}
			cnt++;
		}
	}
	@Override
	public void printStatistics() 
	{
		System.out.println("Tours processed "+(mToursAdded+mToursUpdated));
		System.out.println("Tours added     "+mToursAdded);
		System.out.println("Tours updated   "+mToursUpdated);
	}
	/**
	 * Returns a space-separated list of the fields below 1, or an empty string when none are. As a
	 * side effect, a zero duration on the object is replaced by calculateDuration.
	 */
	private static String verfifyTour(final TourDetailed t)
	{
		StringBuffer sb = new StringBuffer();
		if(t.mAlt < 1) 
		{
			sb.append("mAlt("+t.mAlt+") ");
		}		
		if(t.mDuration < 1)
		{
			t.mDuration = TourDetailed.calculateDuration(t);
		}
		if(t.mDuration < 1) 
		{
			sb.append("mDuration("+t.mDuration+","+TourDetailed.calculateDuration(t)+") ");
		}		
		if(t.mLength < 1)		
		{
			sb.append("mLength("+t.mLength+") ");			
		}
		return sb.toString();
	}
	/**
	 * Rejects empty ids, . and .., and any id containing a path separator, so the id stays one
	 * path component. For example, a/b has the name b and throws. A null id passes unchecked.
	 */
	private static void checkTourId(final String id) throws Exception
	{
		if(id == null) return;
		if(id.length() == 0 || id.equals(".") || id.equals("..") || !new File(id).getName().equals(id))
		{
			throw new Exception("Invalid tour id: "+id);
		}
	}
	@Override
	public boolean saveTour(final TourDetailed t) throws Exception 
	{
		checkTourId(t.mId);
		String id = t.mId;
		boolean was_new = saveTourSql(t);
		// Taken before the counters change, so log numbers start at 0.
		int nr = mToursAdded + mToursUpdated;
		// Runs after the row is written; if packing throws, the row stays and neither counter
		// moves.
		saveTourFile(t);
		if(was_new)
		{			
			System.out.println(""+(nr)+" added   Id: "+id+" "+verfifyTour(t));
		} else
		{
			System.out.println(""+(nr)+" updated Id: "+id+" "+verfifyTour(t));
		}		
		if(was_new)
		{
			mToursAdded++;
		} else 
		{
			mToursUpdated++;
		}
		return was_new;
	}
	/**
	 * Builds DestinationDir/packet/<template>/<tour folder>/<id>.pk for every template. With
	 * notExisting set, only paths absent on disk are returned.
	 */
	private Vector<String> getTourDestinationFiles(final String tourId,final boolean notExisting) throws Exception
	{
		Vector<String> ret = new Vector<String>();
		int limit = mTemplates.size();
		for(int i=0; i<limit;i++) 
		{
			String  tourPacketDirFullPath = mDestinationDir + "/packet/" + mTemplates.elementAt(i).mTemplateName + "/" + TourProviderBase.getFolderTour(tourId);
			String	fullPkPath            = tourPacketDirFullPath + "/"+ tourId + ".pk";
			if(notExisting) 
			{
	            File file = new File(fullPkPath);
	            if( !file.exists() )
	            {
	            	ret.addElement(fullPkPath);
	            }
            }
			else
			{
            	ret.addElement(fullPkPath);
            }			
		}
		return ret;		
	}
	@Override
	public void verfiyTourDestinationFiles(final Tour tour) throws Exception 
	{
		// Throws listing all missing packet paths, so a tour passes only when every template's
		// packet exists.
		Vector<String> missingFiles = getTourDestinationFiles(tour.mId,true);		
		if(missingFiles.size() > 0)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("missing: ");
			for(String f: missingFiles)
			{
				sb.append(f).append(" ");
			}
			throw new Exception(sb.toString());
		}
	}
	private void saveTourFile(TourDetailed t)throws Exception
    {
		for(int i=0;i<mTemplates.size();i++)
		{
			System.out.print("   Template "+(i+1)+"/"+mTemplates.size()+"\r");
			// process renders the tour and returns the output file. That file is then packed into
			// the same .pk path that getTourDestinationFiles checks.
			String  tourFileFullPath = mTemplates.elementAt(i).process(t);				
			String  tourPacketDirFullPath = mDestinationDir + "/packet/" + mTemplates.elementAt(i).mTemplateName + "/" + TourProviderBase.getFolderTour(t.mId);			
			DirectoryHelper.createDirectoryRecursive(tourPacketDirFullPath);			
			String	tourPacketFullPath    = tourPacketDirFullPath + "/"+ t.mId + ".pk";
			PkFile packet = new PkFile();
			packet.createPackage(tourFileFullPath, tourPacketFullPath);
		}
		System.out.print("                                                                  \r");
    }
	private boolean saveTourSql(final TourDetailed t)
	{		
		// Alternating column names and values for the SQL builders; changed2 records the time of
		// this save.
		Object[] fieldsAndValues = new Object[] 
        {
       	 "id"             ,  		t.mId,
       	 "quelle"         ,  		t.mQuelle,     
       	 "name"           ,  		t.mName,           
       	 "kategorie"      ,  		Integer.toString(t.mType),
       	 "latitude"       ,  		Double.toString(t.mLocation.getLatitude()),
       	 "longitude"      ,  		Double.toString(t.mLocation.getLongitude()),
       	 "dauerm"         ,  		Integer.toString(t.mDuration),       
       	 "laengem"        ,  		Integer.toString(t.mLength),       
       	 "hoehem"         ,  		Integer.toString(t.mAlt),       
       	 "schwierigkeit"  ,  		Integer.toString(t.mDifficulty),       
       	 "erlebniswert"   ,  		Integer.toString(t.mExperience),   
       	 "description"    ,  		t.mDescription,
       	 "changed"        ,  		t.mChanged,
       	 "changed2"       ,  		new Date()           
        };
        
        
        boolean is_new = false; 
		String sqlString = null;
		DbConnection conn   = null; 
		Statement    stmt   = null;				

   	    try 
   	    {
            conn   = new DbConnection();
            stmt   = conn.getConnection().createStatement();
            {
            	// Whether the row exists decides between insert and update, and that choice is
            	// also the added/updated flag returned.
            	is_new = TourFinderSql.findTourById(conn, t.mId) == null;
            }
            if( is_new )
            {
            	sqlString = DbConnection.createSqlInsertString("tour", fieldsAndValues);
            } else
            {
            	sqlString = DbConnection.createSqlUpdateString("tour", "id", t.mId, fieldsAndValues);
            }
            stmt.executeUpdate( sqlString );
		 } catch(Exception e) 
		 {
	 	   System.out.println("sqlString: "+sqlString);	   	    	    
	 	   System.out.println("ERROR: "+e);
	       e.printStackTrace();
	       // Failures are logged with the SQL text and rethrown unchecked, so saveTour stops
	       // before writing packets.
	       throw new RuntimeException(e);
		 } finally
		 {
	 	    if(conn != null) try { conn.close(); } catch (Exception e) {}
		 }   
		 return is_new;
	}	
}
