/*
 * Reads tours stored on disk. parse collects one tour.xml, or every tour.xml one level below a
 * folder, loads the tour.trk beside each, fills a TourDetailed from the XML with a SAX handler and
 * passes it to onTourFound. The start location and length come from the loaded track, so the track
 * is loaded before those fields are set. The handler relies on two fields shared between its
 * callbacks: the text collected since the last end tag, and the point of interest currently open,
 * which routes child elements to it instead of to the tour. A tour that fails is logged, and the
 * loop goes on with the next.
 */
package onyx.tour;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import shared.onyx.location.Coordinate;
import shared.onyx.track.TrackPoint;

public class TourProviderFile extends TourProviderBase {
	public TourProviderFile() throws Exception {
		// No logo image is loaded for file sources.
		super(null);
	}
	
	@Override
	public void parse(URL url) throws Exception {
		final Vector<String> tourenFiles = getTourenEntries(url);
		for(int z = 0; z < tourenFiles.size(); z++) {
			String tourenFile = tourenFiles.elementAt(z);
			// Backslashes become slashes so the directory cut below also works on paths such as
			// C:\t\a\tour.xml, giving directory C:/t/a.
			tourenFile  = tourenFile.replace('\\','/');
			
			final TourDetailed curTour;
			InputStream istr = null;
			try {
				curTour = new TourDetailed();
				
				// extracting directory
				final String directory = tourenFile.substring(0, tourenFile.lastIndexOf("/"));
				// init track
				final String trackFile = "file:///" + directory + "/tour.trk";
				// The track is read from the fixed name tour.trk beside tour.xml.
				curTour.mTrack.load(trackFile, false, null,true);
				
				istr = new FileInputStream(tourenFile);
				fillTourInfo(istr, curTour, directory);
				
				// ermittle Startposition
				final TrackPoint tp = curTour.mTrack.getTrackPoint(0);
				curTour.mLocation = new Coordinate(tp.getLatitude(),tp.getLongitude(),0.0F);
				curTour.mLength = (int) curTour.mTrack.mTrackStatistic.getTrackLength();				

				onTourFound(curTour);
			}			
			catch(Exception e) {
				System.out.println("ERROR: " +e);
				e.printStackTrace();
			}
			finally {
				// Closed in finally so a failure in XML parsing or in the later steps does not
				// leave the file open.
				if (istr!=null) istr.close();
			}
		}
	}
	
	
	/**
	 * Text collected by characters since the last end tag; it is null until characters arrive and
	 * is reset after each end tag.
	 */
	private StringBuffer curChars = null;
	/**
	 * Point of interest being read; it is non-null between a poi start tag and its end tag.
	 */
	private PointOfInterest curPoi = null;
	
	private void fillTourInfo(InputStream istr, final TourDetailed curTour, final String directory) throws Exception {
		// Both fields are cleared so state left by an earlier file cannot carry over into this
		// one.
		curPoi = null;
		curChars = null;
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		// keine externen Entities/DTDs nachladen
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        final SAXParser saxParser = factory.newSAXParser();
        
        
        saxParser.parse(istr,new DefaultHandler() {
		    public void startElement(String uri, String localName, String qName, 	Attributes attributes) {
		    	if (qName.equals("poi")) {
		    		curPoi = new PointOfInterest();
		    	}
		    	else if (qName.equals("image")) {
		    		String url = attributes.getValue("url");
		    		
		    		// relative Bildpfade beziehen sich auf das Tourverzeichnis
		    		if (url.indexOf(":")<0) {
		    			url = "file:///" + directory + "/" + url;
		    		}
		    		
		    		try {	    			
		    			if (curPoi!=null)
		    				curPoi.addImage(new URL(url));
		    			else 
		    				curTour.mImageUrls.addElement(new URL(url));		
		    		}
		    		catch(Exception e) {
		    			System.out.println("ERROR: " +e);
		    			e.printStackTrace();
		    		}
		    	}
		    }
		    public void endElement(String uri, String localName, String qName) {
		    	try {
		    		// Names such as name and description are used by both the tour and a poi, so
		    		// the open poi decides where the text goes.
		    		if (curPoi==null) {
			    		if (qName.equals("id")) {
			    			// The text is trimmed because the buffer also holds the whitespace
			    			// after the previous end tag.
			    			curTour.mId = curChars.toString().trim();
			    		}
			    	    else if (qName.equals("name")) {
			    	    	curTour.mName = curChars.toString().trim();
			    	    }
			    	    else if (qName.equals("description")) {			    	    	
			    	    	curTour.mDescription = curChars.toString().trim();
			    	    }
			    	    else if (qName.equals("region")) {
			    	    	curTour.mRegion = curChars.toString().trim();
			    	    }
			    	    else if (qName.equals("type")) {
			    	    	curTour.mType = Integer.parseInt(curChars.toString().trim());
			    	    }
			    	    else if (qName.equals("alt")) {
			    	    	curTour.mAlt = Integer.parseInt(curChars.toString().trim());
			    	    }
			    	    else if (qName.equals("duration")) {
			    	    	curTour.mDuration = Integer.parseInt(curChars.toString().trim());
			    	    }
			    	    else if (qName.equals("difficulty")) {
			    	    	curTour.mDifficulty = Integer.parseInt(curChars.toString().trim());
			    	    }
			    	    else if (qName.equals("experience")) {
			    	    	curTour.mExperience = Integer.parseInt(curChars.toString().trim());
			    	    }	
			    	    else if (qName.equals("quelle")) {
			    	    	curTour.mQuelle = curChars.toString().trim();
			    	    }		    	    	    	    
		    		}
		    		else {
		    			if (qName.equals("name")) {
			    			curPoi.setName(curChars.toString().trim());
			    		}
		    			else if (qName.equals("description")) {
		    				curPoi.setDescription(curChars.toString().trim());
		    			}
		    			else if (qName.equals("navipoint")) {
		    				curPoi.setNaviPoint(curChars.toString().trim().equalsIgnoreCase("true"));
		    			}
		    			else if (qName.equals("url")) {
		    				curPoi.setUrl(curChars.toString().trim());
		    			}
		    			else if (qName.equals("flags")) {
		    				curPoi.setFlags(Integer.valueOf(curChars.toString().trim()));
		    			}		    		
		    			else if (qName.equals("location")) {
		    				// Expects space-separated numbers in the same order as the tour start:
		    				// latitude, longitude and an optional third float that defaults to 0.
		    				String[] parts = curChars.toString().trim().split(" ");
		    				
		    				Coordinate loc = null;
		    				if (parts.length>2)
		    					loc = new Coordinate(Double.valueOf(parts[0]), Double.valueOf(parts[1]),Float.valueOf(parts[2]));
		    				else
		    					loc = new Coordinate(Double.valueOf(parts[0]), Double.valueOf(parts[1]),0.0F);
		    				curPoi.setLocation(loc);
		    			}
		    			else if (qName.equals("poi")) {
		    				// The poi is attached only at its end tag, after all its children are
		    				// set.
		    				curTour.addPoi(curPoi);
		    				curPoi = null;
		    			}
		    			
		    		}
		    		// Cleared after every end tag so the next element starts with fresh text.
		    		curChars = null;
		    	}
		    	catch(Exception e) {
		    		System.out.println("ERROR: " +e);
		    		e.printStackTrace();
		    		
		    		System.out.println("curTour: " + curTour.toString());
		    		curChars = null;
		    	}
		    }
		    public void characters(char[] ch, int start, int length)  {
		    	// SAX may deliver one element's text in several chunks, so the pieces are appended
		    	// rather than replaced.
		    	if (curChars==null) curChars = new StringBuffer(); 
		    	
		    	curChars.append(new String(ch, start, length));
		    }
        });	
	}
	
	
	private static Vector<String> getTourenEntries(URL url) {
		// Only the path part of the URL is used.
		final File file = new File(url.getFile());
		
		final Vector<String> result = new Vector<String>();
		
		// A folder is scanned one level deep: each subfolder holding a tour.xml contributes that
		// file, and other entries are ignored.
		if (file.isDirectory()) {
			// ermittle alle tour.xml in einem Verzeichnis
			final String[] entries = file.list();			
			for(int i=0;i<entries.length;i++) {
				final String fullPath = file.getAbsolutePath() + "/" + entries[i];
				final File f = new File(fullPath);
				
				if (f.isDirectory()) {
					final String tour_xml = fullPath + "/tour.xml";
					final File tour_xml_file = new File(tour_xml);
					if (tour_xml_file.exists()) {
						result.addElement(tour_xml);
					}
				}
			}
		}
		else
			// direkter Aufruf auf eine tour.xml, die genutzt werden soll
			result.addElement(file.getAbsolutePath());
		
		return result;
	}
	
}
