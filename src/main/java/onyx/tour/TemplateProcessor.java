/*
 * Generates an output folder for a tour from a template directory: text files are copied with
 * variable substitution and #ifset/#endif filtering, other files are copied byte for byte, and
 * tour and point images are scaled to sizes derived from the template's screen settings. The
 * constructor loads the template properties; process then builds the folder, writes the images, a
 * subfolder per detailed point of interest from the template.poi directory, and a tour.trk track
 * file carrying all points as waypoints. Variables resolve first from the tour or point, then from
 * the template properties, then from the global properties. Every template file is opened through
 * createInputStream, so any of them may be a #redirect to another file.
 */
package onyx.tour;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.imageio.ImageIO;

import onyx.image.ImageHelper;

import shared.onyx.track.Track;
import shared.onyx.track.TrackParameters;
import shared.onyx.track.TrackPoint;
import shared.onyx.util.MyHashtable;
import shared.onyx.util.StringHelper;
import shared.onyx.util.VectorNS;

public class TemplateProcessor {

	private final static String TemplatePropertiesFile="template.properties.mf";
	private final static int MaxImages=4;
	
	private String mTemplateDir;
	private String mDestinationBaseDir;
	private MyHashtable mGlobalProperties;
	/**
	 * Template-specific settings such as screen and thumbnail sizes, loaded from
	 * template.properties.mf in the constructor.
	 */
	private MyHashtable mProperties=new MyHashtable();
	
	public String mTemplateName;
	
	
	
	public TemplateProcessor(MyHashtable globalProperties, String templateDir, String destinationBaseDir) throws Exception
	{
		mTemplateDir=templateDir;
		mDestinationBaseDir=destinationBaseDir;
		mGlobalProperties=globalProperties;
		
		// Properties auslesen
		String templateInfoFile=templateDir+"/"+TemplatePropertiesFile;
		FileInputStream fis=null;
		try
		{
			// Opened through createInputStream, so the properties file may itself redirect to a
			// shared file.
			fis=createInputStream(templateInfoFile);
			mProperties.load(fis);
		}
		finally
		{
			if(fis!=null)
			{
				fis.close();		
			}
		}
	}
	
	
	/**
	 * Erzeugt eine Tour im angeforderten Format
	 * und gibt das Zielverzeichnis als String zurück
	 */
	public String process(final TourDetailed tour) throws Exception
	{				
		
		// Erzeugung von Tour Verzeichnis und tour.txt
		String destinationFolder=mDestinationBaseDir+"/"+TourProviderBase.getFolderTour(tour.mId)+"/"+tour.mId;
		
		// Any earlier output for this tour id is removed first, so files from a previous run
		// cannot survive into the new folder.
		DirectoryHelper.deleteFileOrDirectory(destinationFolder);
		File fDestFolder=new File(destinationFolder);
		if(!fDestFolder.exists())
		{
			// mkdir creates only the last directory level, so the base directory and the folder
			// level above the id must already exist.
			fDestFolder.mkdir();
		}			
		
		StringHelper variableReplacer=new StringHelper()
		{
			@Override
			public String getVariable(String name)
			{
				// Lookup order is tour, template properties, global properties; the first non-null
				// value wins and a name found nowhere becomes an empty string.
				String result=tour.getProperty(name);
				if(result==null)
				{
					result=(String)mProperties.get(name);
				}
				
				if(result==null)
				{
					result=(String)mGlobalProperties.get(name);
				}
								
				if(result==null)
				{
					return "";
				}
				else
				{
					// Turns the two-character sequence backslash-n stored in property values into
					// a real line break.
					return result.replace("\\n", "\n");
				}
			}
		};
		
		int t_len=mTemplateDir.length();
		// Copies the whole template except the template.poi subtree, which is used per point
		// below.
		transferDirectory(mTemplateDir,destinationFolder,variableReplacer,true);	
		
		int screenWidth=mProperties.getIntThrow("screenwidth");
		int screenHeight=mProperties.getIntThrow("screenheight");
		
		int thumbNailWidth=mProperties.getIntThrow("thumbnailwidth");
		int thumbNailHeight=mProperties.getIntThrow("thumbnailheight");
		
		
		// Bilder zur Tour
		String imageFolderMain=destinationFolder+"/docs/main";
		// The main tour image gets 60 percent of the screen width; with screenwidth 480 it may be
		// up to 288 pixels wide.
		int widthTourImage=(int)(screenWidth*0.6);
		
		BufferedImage tourImage=tour.getImage(0);
		
		if(tourImage!=null)
		{
			tourImage=ImageHelper.resizeImageProportional(tourImage, widthTourImage, screenHeight);
			
			if(tour.mLogo!=null)
			{
				Graphics2D graphics=tourImage.createGraphics();
				BufferedImage scaledLogo;
				
				// The logo is scaled to at most half the tour image's width and drawn in its
				// bottom-right corner with a 3-pixel margin.
				scaledLogo=ImageHelper.resizeImageProportional(tour.mLogo, tourImage.getWidth() / 2, tourImage.getHeight(),true);
				
				graphics.drawImage(scaledLogo, tourImage.getWidth()-scaledLogo.getWidth()-3, tourImage.getHeight()-scaledLogo.getHeight()-3, null);
				graphics.dispose();					
			}
			
			String filename=imageFolderMain+"/tour.jpg";
			// The docs/main folder is expected to come from the template copy above; the image is
			// not written there unless the tour has a first image.
			ImageIO.write(tourImage, "jpg", new File(filename));
		}
		

		// Max. sollen jedoch 4 Bilder dargestellt werden
		int widthReduced=(int)(screenWidth*0.9);
		int heightReduced=(int)(screenHeight*0.7);
		// A quarter of the screen height, e.g. 160 for a height of 640; used for point images.
		int heightReducedHalf=(int)(screenHeight/2.0*0.5);
		
		int imageCount=tour.getImageCount();
		if(imageCount>MaxImages)
		{
			imageCount=MaxImages;
		}
		
		for(int i=0;i<imageCount;i++)
		{
				BufferedImage image=tour.getImage(i);				
				if(image!=null)
				{
					// The loop index is used in the file name, so a missing image leaves a gap in
					// the numbering rather than shifting later images.
					writeImageAndThumb(image,widthReduced,heightReduced,thumbNailWidth,thumbNailHeight,imageFolderMain,i);					
				}
		}
				
		int poi_count=tour.getPoiCount();
		// At most the first 20 points of interest are written.
		if(poi_count>20)
		{
			poi_count=20;
		}
		
		// Template Dir von Waypoints
		String poi_template_dir=mTemplateDir+"/template.poi";		
		
		
		// Waypoints are added to a copy so the tour's own track is not changed by this run.
		Track track=cloneTrack(tour.mTrack);
		
		for(int i=0;i<poi_count;i++)
		{
			final PointOfInterest poi=tour.getPoi(i);
			// Detailed points get their own folder poiN from the template.poi directory; simple
			// points only become a named waypoint.
			if(!poi.isSimplePoi())
			{
				String poiDstFolder=destinationFolder+"/poi"+i;
				DirectoryHelper.createDirectoryRecursive(poiDstFolder);
			
				StringHelper poiVariableReplacer=new StringHelper()
				{
					@Override
					public String getVariable(String name)
					{
						String result=poi.getProperty(name);
						if(result==null)
						{
							result=(String)mProperties.get(name);
						}
						
						if(result==null)
						{
							result=(String)mGlobalProperties.get(name);
						}
										
						if(result==null)
						{
							return "";
						}
						else
						{
							return result.replace("\\n", "\n");
						}
					}
				};			
				
				transferDirectory(poi_template_dir,poiDstFolder,poiVariableReplacer,false);			
				
				imageCount=poi.getImageCount();
				// Only the first image that loads is written, as wp.jpg; the break stops the
				// search there.
				for(int z=0;z<imageCount;z++)
				{
					BufferedImage poiImage=poi.getImage(z);				
					if(poiImage!=null)
					{
						poiImage=ImageHelper.resizeImageProportional(poiImage, widthReduced, heightReducedHalf);
						String filename=poiDstFolder+"/wp.jpg";
						ImageIO.write(poiImage, "jpg", new File(filename));					
						break;
					}
				}
				
				
				// The waypoint text links the point's document and carries name and flags
				// separated by semicolons, e.g. "doc=poi3/poi.txt;Summit;2".
				TrackPoint wp=new TrackPoint(poi.getLocation(),"doc=poi"+i+"/poi.txt;"+poi.getName()+";"+poi.getFlags(),null);
				track.getWayPoints().addElement(wp);				
			}
			else
			{
				// Simple PoI als einfacher Wegpunkt ohne Bild
				TrackPoint wp=new TrackPoint(poi.getLocation(),poi.getName(),null);
				track.getWayPoints().addElement(wp);
			}		
		}
		
		// Points the track at the main tour document generated from the template.
		track.getProperties().remove("doc");
		track.getProperties().put("doc","docs/main/tour.txt");
		
		FileOutputStream fos=null;		
		try
		{
			fos=new FileOutputStream(destinationFolder+"/tour.trk");			
			// Saves the track in the TOSTR_3PTS format to tour.trk inside the destination folder.
			track.save(fos,TrackPoint.TOSTR_3PTS);
		}
		finally
		{
			if(fos!=null)
			{
				fos.close();
			}
		}
		
		return destinationFolder;
	}
	
	/**
	 * Appends every element of src to dst in order; the elements themselves are shared, not
	 * copied.
	 */
	private static void transferEntries(Vector src,VectorNS dst)
	{		
		int limit=src.size();
		for(int i=0;i<limit;i++)
		{
			dst.addElement(src.elementAt(i));
		}
	}
	
	/**
	 * The new track holds the same point objects as the original but in its own lists, so adding
	 * waypoints to it leaves the original lists unchanged.
	 */
	private static Track cloneTrack(Track track)
	{
		Track result=new Track(new TrackParameters(),(String)null);
		transferEntries(track.getTrackPoints().toVector(),result.getTrackPoints());
		transferEntries(track.getWayPoints().toVector(),result.getWayPoints());		
		return result;
	}
		
	
	/**
	 * Walks the tree depth-first and collects only file paths; directories without files
	 * contribute nothing.
	 */
	public static void getFiles(String dir,Vector<String> result)
	{		
		File f=new File(dir);
		if(f.isDirectory())
		{
			String[] subs=f.list();
			for(int i=0;i<subs.length;i++)
			{
				getFiles(dir+"/"+subs[i],result);
			}
		}
		else
		{
			result.addElement(dir);
		}
	}
	
	
	/**
	 * After removing the directive, every "0" character and every "null" substring is deleted;
	 * anything left counts as set. "#ifset 0" and "#ifset " are unset, "#ifset 10" leaves "1" and
	 * is set.
	 */
	private static boolean evaluateIfset(String line)
	{
		// #ifset wird  als "gesetzt" bewertet, wenn der Wert ungleich null/0 ist
		line=line.substring("#ifset".length());				
		line=line.replace("0", "");
		line=line.replace("null", "");
		line=line.trim();
		
		if(line.length()==0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	private static void copyAndProcessFile(String src,String dst,StringHelper variableReplacer) throws Exception
	{
		BufferedReader rd=null;
		PrintStream pstr=null;
		
		try
		{
			// Template text is read and written as Cp1252, so output bytes match the template's
			// encoding.
			rd=new BufferedReader(new InputStreamReader(createInputStream(src),"Cp1252"));
			pstr=new PrintStream(new FileOutputStream(dst),false,"Cp1252");		
			boolean skipLines=false;
			
			do
			{			
					String line=rd.readLine();
					if(line==null)
					{
						break;
					}
					
					// Variables are substituted before directives are evaluated, so an #ifset line
					// tests the substituted value.
					line=variableReplacer.replaceVariables(line);
					// 2. Durchgang, für Properties die auf Properties basieren
					line=variableReplacer.replaceVariables(line);
					
					if(line.startsWith("#"))
					{
						// Conditions do not nest: any #endif ends skipping, and directive lines
						// themselves are never written.
						if(line.startsWith("#endif"))
						{
							skipLines=false;
							continue;
						}
						else if(line.startsWith("#ifset"))
						{
							skipLines=!evaluateIfset(line);
							continue;
						}
						
					}
					
					if(!skipLines)
					{
						pstr.println(line);
					}					
			}
			while(true);
		}		
		finally
		{
			if(rd!=null)
			{
				rd.close();
			}
			
			if(pstr!=null)
			{
				pstr.close();
			}
		}					
	}
	
	
	private static void copyFile(String src,String dst) throws Exception
	{
		byte[] buff=new byte[32*1000];		
		InputStream istr=null;
		OutputStream ostr=null;
		
		try
		{
			istr=createInputStream(src);
			ostr=new FileOutputStream(dst);
			do
			{
				int read=istr.read(buff, 0, buff.length);
				if(read<=0)
				{
					break;
				}
				else
				{
					ostr.write(buff, 0,read);
				}
					
			}
			while(true);
		}
		finally
		{
			if(istr!=null)
			{
				istr.close();
			}
			
			if(ostr!=null)
			{
				ostr.close();
			}
		}
	}
	
	private static String getFilename(String f)
	{
		int i=f.lastIndexOf('/');
		if(i<0)
		{
			return f;
		}
		else
		{
			return f.substring(i+1);
		}	
	}
	
	
	private static String getDirectoryName(String f)
	{
		int i=f.lastIndexOf('/');
		if(i<0)
		{
			return "";
		}
		else
		{
			return f.substring(0,i);
		}	
	}
		
	
	/**
	 * Reads the first line; if it starts with "#redirect", the rest after the tenth character is
	 * taken as a path relative to this file's directory and that file is opened instead. Only one
	 * level of redirect is followed, and otherwise the file is reopened so the caller reads it
	 * from the start.
	 */
	private static FileInputStream createInputStream(String file_name) throws Exception
	{
		// Erste Zeile auf einen #redirect Eintrag prüfen
		File file=new File(file_name);
		FileInputStream fis=new FileInputStream(file_name);
		BufferedReader rd=new BufferedReader(new InputStreamReader(fis,"Cp1252"));
		
		String firstLine=rd.readLine();
		if(firstLine!=null && firstLine.startsWith("#redirect"))
		{			
			String abs_file_name=file.getAbsolutePath().replace("\\","/");
			String dstFile=firstLine.substring(10).trim().replace("\\","/");
			
			String dir=getDirectoryName(abs_file_name);
			String dst=dstFile;
			
			// Es kann vorkommen, das im Redirect Eintrag auf ein übergeordnetes Verzeichnis verwiesen wird
			// dies wird nun aufgelöst
			while(dst.startsWith("../"))
			{
				// E.g. /t/a/x.txt with "#redirect ../b/y.txt": dir becomes /t and dst b/y.txt,
				// giving /t/b/y.txt.
				dir=getDirectoryName(dir);  // ein Verzeichnisniveau höher
				dst=dst.substring(3); // führendes "../" entfernen
			}
		
			String fullPath=dir+"/"+dst;
			
			fis.close();
			return new FileInputStream(fullPath);
		}
		else
		{
			fis.close();
			return new FileInputStream(file_name);
		}	
	}
	
	
	private static void writeImageAndThumb(BufferedImage image,int widthReduced,int heightReduced,int thumbNailWidth,int thumbNailHeight,String dstFolder,int imageNr) throws Exception
	{
		image=ImageHelper.resizeImageProportional(image, widthReduced, heightReduced);
		String filename=dstFolder+"/image"+imageNr+".jpg";
		ImageIO.write(image, "jpg", new File(filename));		

		// The thumbnail is scaled from the already reduced image, not from the original.
		image=ImageHelper.resizeImageProportional(image, thumbNailWidth, thumbNailHeight);
		filename=dstFolder+"/image"+imageNr+"_thumb.jpg";
		ImageIO.write(image, "jpg", new File(filename));
	}
	
	
	/**
	 * Copies every file under src_dir to the same relative path under dst_dir; .txt files are
	 * processed with the given replacer, other files copied unchanged.
	 */
	private static void transferDirectory(String src_dir,String dst_dir,StringHelper variableReplacer,boolean filter_templates) throws Exception
	{
		Vector<String> files=new Vector<String>();
		
		getFiles(src_dir,files);
		if(files.size()==0)
		{
			// An empty template tree is treated as an error instead of producing an empty output.
			throw new Exception("Template Verzeichnis enthÃ¤lt keine Dateien! \""+src_dir+"\"");
		}
		
		// Kopieren/bearbeiten aller files
		int templateDirLen=src_dir.length();
		
		for(int i=0;i<files.size();i++)
		{
			String srcfile=files.elementAt(i);	
			// E.g. src_dir "/tpl" and file "/tpl/docs/main/tour.txt" give "/docs/main/tour.txt",
			// which combinePath joins to dst_dir.
			String relSrcFile=srcfile.substring(templateDirLen);
			String dstfile=StringHelper.combinePath(dst_dir, relSrcFile);		
			
			// The check needs the trailing slash and a position above zero, so it matches files
			// inside a template.poi folder below the source root.
			if(filter_templates && (srcfile.indexOf("template.poi/")>0)) // Verzeichnisse mit poi sind reserviert
			{
				continue;
			}
			
			// SVN-Verwaltungsdaten nicht kopieren
			if(srcfile.indexOf(".svn")>=0)
			{
				continue;
			}
			
			// Template-Properties nicht kopieren
			if(srcfile.indexOf("template.properties.mf")>=0)
			{
				continue;
			}
			
			DirectoryHelper.createDirectoryRecursive(DirectoryHelper.getDirectoryFromPath(dstfile));
			
			if(srcfile.endsWith(".txt"))
			{
				copyAndProcessFile(srcfile, dstfile,variableReplacer);
			}
			else
			{
				copyFile(srcfile, dstfile);
			}			
		}
	}
}
