/*
 * Writes a tour as a plain folder: DestinationDir/<id> holds tour.xml, PNG copies of the tour and
 * POI images, and the track in tour.trk. saveTour builds the XML by hand, escaping text elements
 * and putting descriptions in CDATA, then writes the track through FileIo. Destination checks and
 * statistics do nothing for this backend.
 */
package onyx.tour;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import shared.onyx.io.FileIo;
import shared.onyx.track.TrackPoint;
import shared.onyx.util.MyHashtable;

public class TourStorageFile implements ITourStorage
{
	private String mDestinationDir;
	
	public TourStorageFile(final MyHashtable hash) throws Exception
	{
		mDestinationDir = hash.getThrow("main.DestinationDir");
	}
	 
	public TourStorageFile(final String destination_dir) throws Exception
	{
		mDestinationDir = destination_dir;
	}
	 
	@Override
	public void verfiyTourDestinationFiles(final Tour tour) throws Exception
	{
	}
	
	/**
	 * Replaces &, <, > and double quotes. The & goes first so the entities added afterwards are
	 * not escaped twice. A null value is written as the text null.
	 */
	private static String escapeXml(final String s)
	{
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * The id must be a single non-empty path component other than . or .., since it becomes a
	 * folder name; null passes.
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
		final String destinationFolder = mDestinationDir + "/" +t.mId;
		final String destinationFolderImage = destinationFolder;
		// Deleting first makes each save replace the whole previous folder, so images left by an
		// earlier save do not linger.
		DirectoryHelper.deleteFileOrDirectory( destinationFolder );
		DirectoryHelper.createDirectoryRecursive(destinationFolder);
		DirectoryHelper.createDirectoryRecursive(destinationFolderImage);
		// The XML declaration and the stream encoding are both ISO-8859-1; the stream is closed in
		// finally.
		final PrintStream tourXml = new PrintStream(new FileOutputStream( destinationFolder + "/tour.xml"), false, "ISO-8859-1");			
		try
		{
		tourXml.println("<?xml version='1.0' encoding='ISO-8859-1'?>");
		tourXml.println("<tour>");
		tourXml.println("   <id>"+ escapeXml(t.mId)+"</id>");
		tourXml.println("   <name>"+ escapeXml(t.mName)+"</name>");
		tourXml.println("   <type>"+ t.mType+"</type>");
		tourXml.println("   <alt>"+ t.mAlt+"</alt>");
		tourXml.println("   <duration>"+ t.mDuration+"</duration>");
		tourXml.println("   <difficulty>"+ t.mDifficulty+"</difficulty>");
		tourXml.println("   <experience>"+ t.mExperience+"</experience>");
		tourXml.println("   <quelle>"+ escapeXml(t.mQuelle)+"</quelle>");
		tourXml.println("   <region>"+ escapeXml(t.mRegion)		+"</region>");
		tourXml.println("   <description><![CDATA["+ t.mDescription+"]]>\n   </description>");		
		tourXml.println("   <images>");
		final int limit = t.getImageCount(); 
		for(int i=0; i<limit; i++)
		{
			final BufferedImage image = t.getImage(i);
			if(image != null)
			{
				// Named by image index, so a null image leaves a gap, e.g. image0.png and
				// image2.png.
				final String imageName = "image"+i+".png";
				final String imagePath = destinationFolderImage + "/"+imageName;
				ImageIO.write(image, "png", new File(imagePath));
				tourXml.println("      <image  url=\""+imageName+"\"/>");
			}
		}
		tourXml.println("   </images>");
		tourXml.println("   <pois>");
		int poiCount = t.getPoiCount();
		for(int i=0;i<poiCount;i++)
		{
			final PointOfInterest poi = t.getPoi(i);
			int imageCount = poi.getImageCount();
			{
				tourXml.println("      <poi>");
				tourXml.println("         <name>"+escapeXml(poi.getName())+"</name>");				
				tourXml.println("         <description><![CDATA["+poi.getDescription()+"]]></description>");
				
				// Latitude, longitude and altitude, separated by spaces.
				tourXml.println("         <location>"+poi.getLocation().getLatitude()+" "+poi.getLocation().getLongitude()+" "+poi.getLocation().getAltitude()+"</location>");
				tourXml.println("         <url>"+escapeXml(poi.getUrl())+"</url>");
				tourXml.println("         <navipoint>"+(poi.getNaviPoint() ? "true": "false")+"</navipoint>");
				tourXml.println("         <flags>"+poi.getFlags()+"</flags>");
							
				tourXml.println("         <images>");
				// Each POI image is written as poi_image<poi>_<image>.png. A failure is logged,
				// and only that image is skipped.
				for(int z=0;z<imageCount;z++)			
				{
					try
					{
						final BufferedImage image = poi.getImage(z);
						if(image != null)
						{
							final String imageName = "poi_image"+i+"_"+z+".png";
							final String imagePath = destinationFolderImage + "/"+imageName;
							ImageIO.write(image, "png", new File(imagePath));
							tourXml.println("            <image  url=\""+imageName+"\"/>");
						}
					} catch(final Exception e) 
					{
						System.out.println("ERROR: "+e);
						e.printStackTrace();
					}
				}
				tourXml.println("         </images>");
				tourXml.println("      </poi>");
			}
		}
		tourXml.println("   </pois>");
		tourXml.println("</tour>");
		}
		finally
		{
			tourXml.close();
		}
		// The track is written through FileIo with a file URL. Its process callback receives the
		// output stream and saves the points in TOSTR_3PTS form.
		final String trackName = "file:///" + destinationFolder + "/tour.trk";
		new FileIo(trackName, FileIo.MODE_WRITE )
		{
			@Override
			protected void process(InputStream istream, OutputStream ostream, Object context) throws Exception 
			{
				t.mTrack.save(ostream, TrackPoint.TOSTR_3PTS);				
			}
		}.process();
		// Returns true for every save, new or not.
		return true;
	}
	 
	@Override
	public void printStatistics() 
	{
	}
	 
}
