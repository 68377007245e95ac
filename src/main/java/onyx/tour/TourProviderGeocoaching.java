/*
 * Reads an XML feed from a URL with a SAX parser and builds one TourDetailed per item element,
 * passing each finished tour to onTourFound. The handler shares two fields: curTour, created at
 * each item start, and curChars, which gathers the text seen since the most recent start tag. On
 * each closing tag that text goes into the matching tour field. The description is split into
 * plain text, gallery image URLs and a height-profile image, and duration, altitude and difficulty
 * are read from its raw text.
 */
package onyx.tour;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import shared.onyx.location.Coordinate;
import shared.onyx.track.TrackPoint;
import shared.onyx.track.tour.searchtypes.TourType;

public class TourProviderGeocoaching extends TourProviderBase 
{
	/**
	 * Null until the first item starts, so end tags before any item, such as feed-level titles,
	 * are skipped. After an item closes it keeps pointing at that tour until the next item starts.
	 */
	private TourDetailed curTour = null;
	/**
	 * Stays null when an element has no text; toString on it then throws, and the catch block in
	 * endElement logs the error.
	 */
	private StringBuffer curChars = null;

	// constructor
	public TourProviderGeocoaching() throws Exception
	{
		// The logo name given here ends up in mLogo, which each new tour copies.
		super("geocoaching.png");
	}
	
	@Override
	public void parse(URL url) throws Exception 
	{
		InputStream istr = url.openStream();
		// The stream is closed even when parsing throws.
		try { fill(istr); } finally {istr.close(); }
	}
	
	private void fill(InputStream istr) throws Exception
	{
	    // analysiere xml 
	    SAXParserFactory factory = SAXParserFactory.newInstance();
	    // keine externen Entities aus der entfernten Quelle aufloesen
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    // This is a parser-specific feature; setFeature throws if the factory does not recognise
	    // it, and parsing never starts.
	    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    SAXParser saxParser = factory.newSAXParser();
	    
	    saxParser.parse(istr, new DefaultHandler() 
	    {
	        @Override
	        public void startElement(String uri, String localName, String qName, Attributes attributes)
	        {
	        	// qName is compared literally, so prefixed names such as ec:city must match
	        	// including their prefix.
	        	if (qName.equals("item"))
	        	{
	        		curTour = new TourDetailed();
	        		curTour.mExperience = 0;
	        		curTour.mQuelle = "GC";
	        		curTour.mLogo = mLogo;
	        		curTour.mChanged = new Date();
	        	}
	        	
	        	// Clearing here keeps a parent's text from mixing with a child's, so curChars
	        	// holds only the innermost element's text.
	        	curChars = null;
	        }
	        
	        @Override
	        public void endElement(String uri, String localName, String qName)
	        {
	        	try
	        	{
	        		if (curTour == null)
	        			return;
	        		
	        		if (qName.equals("item"))
	        		{
	        			onTourFound(curTour);  //  Tour hat alle Attribute gelesen --> wird an Treiber uebergeben
	        		}
	        		else if (qName.equals("title"))
					{
	        			curTour.mName = curChars.toString();
					}
	        		else if (qName.equals("description"))
					{
	        			String descRaw = curChars.toString();
	        			curTour.mDescription = extractDescription(descRaw);
	        			
	        			// Text before "Bilder der Tour" stays as the description. The part up to
	        			// the height marker holds gallery images, and the part after it holds the
	        			// profile image.
	        			int sep1 = curTour.mDescription.indexOf("Bilder der Tour");
	        			int sep2 = curTour.mDescription.indexOf("H&ouml;henprofil der Tour:");
	        			if (sep1 >= 0 && sep2 >= 0)
	        			{
	        				String imagesStr = curTour.mDescription.substring(sep1, sep2);
	        				String heightStr = curTour.mDescription.substring(sep2);
	        				
	        				curTour.mDescription = curTour.mDescription.substring(0, sep1); 
	        				findImages(imagesStr, 0, curTour.mImageUrls);
	        				
	        				// With a limit of 1 and no list, findImages returns the first URL it
	        				// finds, or null.
	        				curTour.mHeightProfileImage = findImages(heightStr, 1, null);
	        			}

	        			if (sep1 >= 0)
	        			{
	        				String imagesStr = curTour.mDescription.substring(sep1);
	        				
	        				curTour.mDescription = curTour.mDescription.substring(0, sep1); 
	        				findImages(imagesStr, 0, curTour.mImageUrls);
	        			}
	        			else
	        			{
	        				// Without the gallery marker the description is kept whole and the
	        				// tour is only logged.
	        				System.out.println("ERROR: sep1(" + sep1 + ") sep2(" + sep2 + ")");
	        				System.out.println(curTour.toString());
	        			}
	        				
	        			curTour.mDescription = replaceSpecialHtmlChars(replaceHtmlTags(curTour.mDescription));
	        			// These values are read from the raw description, not from the cut text.
	        			curTour.mDuration = extractValueTime(descRaw, "Dauer");
	        			curTour.mAlt = extractValueInt(descRaw, "Hoehe");
	        			
	        			int difficulty = leichtMittelSchwer2Int(extractValue(descRaw, "Schwierigkeit"));
	        			// A negative result means no usable difficulty. Experience then becomes
	        			// the higher of the ascent and descent ratings; for example, 2 and 1 give
	        			// 2.
	        			if (difficulty >= 0)
	        				curTour.mDifficulty = difficulty;
	        			else
	        			{
		        			// geocoaching kennt kein experience lineal --> wir bauen aus den daten auf und ab eines fertig 
	        				int experienceAufstieg = leichtMittelSchwer2Int(extractValue(descRaw, "Aufstieg"));
	        				int experienceAbstieg = leichtMittelSchwer2Int(extractValue(descRaw, "Abfahrt"));
	        				curTour.mExperience = experienceAufstieg > experienceAbstieg ? experienceAufstieg : experienceAbstieg;
	        			}
					}
	        		else if (qName.equals("ec:city"))
					{
	        			curTour.mRegion = curChars.toString();
					}
	        		else if (qName.equals("category"))
					{
	        			curTour.mType = category2Int(curChars.toString());
					}
	        		else if (qName.equals("ec:local_id"))
					{
	        			// The local id goes through padIdLeft with width 6 before it is stored.
	        			curTour.setIdAndQuelle("GC", padIdLeft(curChars.toString(), 6));
					}
	        		else if (qName.equals("georss:polygon"))
					{
	        			// The polygon is a space-separated list of numbers taken in pairs. The
	        			// first pair also becomes the tour location, and the track length is
	        			// truncated to int.
	        			String [] parts = curChars.toString().split(" "); 
	        			for (int i = 0; i < parts.length; i += 2)
	        				curTour.mTrack.addTrackPoint(new TrackPoint(new Coordinate(Double.valueOf(parts[i]), Double.valueOf(parts[i+1]), 0), null, null, 0), null, false);
	        			
	        			curTour.mLocation = new Coordinate(Double.valueOf(parts[0]), Double.valueOf(parts[1]), 0);
	        			curTour.mLength = (int)curTour.mTrack.mTrackStatistic.getTrackLength();
					}
	        	}
	        	catch (Exception e)
	        	{
	        		// An error affects only the current element; parsing goes on with the next
	        		// one.
	        		System.out.println("ERROR: " + e);
	        		e.printStackTrace();
	        		
	        		System.out.println("curTour: " + curTour.toString());
	        	}
	        }

	        @Override
	        public void characters(char[] ch, int start, int length) 
	        {
	        	// One text node may arrive in several characters calls, so the pieces are
	        	// appended.
	        	if (curChars == null)
	        		curChars = new StringBuffer();
	        	
	        	curChars.append(new String(ch, start, length));
	        }
	    });
	}

	//-----------------------------------------------------------------------------------------------
	private static int category2Int(String category)
	{
		// Matching ignores case. Unknown categories are logged and fall back to the hiking type
		// below.
		if (category.equalsIgnoreCase("Skitour"))
			return TourType.TYPE_SKITOUREN.getValue();
		else if (category.equalsIgnoreCase("Biken"))
			return TourType.TYPE_BIKEN.getValue();
		else if (category.equalsIgnoreCase("Wandern"))
			return TourType.TYPE_WANDERN.getValue();
		else if (category.equalsIgnoreCase("Radfahren"))
			return TourType.TYPE_RADFAHREN.getValue();
		else if (category.equalsIgnoreCase("Nordicwalking"))
			return TourType.TYPE_NORDIC_WALKING.getValue();
		else if (category.equalsIgnoreCase("Schneeschuhtour"))
			return TourType.TYPE_SCHNEEESCHUH.getValue();
		else if (category.equalsIgnoreCase("Barrierefrei"))
			return TourType.TYPE_BARRIEREFREI.getValue();
		else if (category.equalsIgnoreCase("Reiten"))
			return TourType.TYPE_REITEN.getValue();
		else
			System.out.println("ERROR: Unkown category: " + category);
		
		return TourType.TYPE_WANDERN.getValue();
	}
	
	//-----------------------------------------------------------------------------------------------
	private static String extractDescription(String str)
	{
		// Only row 8 of the raw description is kept, as returned by getRowValue.
		String rowVal = getRowValue(str, 8); // wir nehmen die 8te 
		
		return rowVal;
	}

	//-----------------------------------------------------------------------------------------------
	private static URL findImages(String host, int max_count, Vector<URL> result) throws Exception
	{
		String imageStartToken = "img src='";
		String imageEndToken = "'";
		int imageStartTokenLen = imageStartToken.length();
		
		int offset = 0;

		// A max_count of zero or less means no limit; 1 stops after the first match.
		for (int cnt = 0; max_count <= 0 || cnt < max_count; cnt++)
		{
			// Each URL lies between "img src='" and the next single quote, and it is passed
			// through encodeUrl.
			int pos1 = host.indexOf(imageStartToken, offset);
			int pos2 = host.indexOf(imageEndToken, pos1 + imageStartToken.length() + 1);

			if (pos1 < 0 || pos2 < 0)
				break;
			
			String url = TourProviderBase.encodeUrl(host.substring(pos1 + imageStartTokenLen, pos2));
			
			// With no list, the first URL is returned at once. Otherwise URLs are collected and
			// null is returned.
			if (result == null)
				return new URL(url);
			
			result.addElement(new URL(url));
			
			// The search resumes just after the closing quote, so the same image is not found
			// twice.
			offset = pos2 + 1;
		}
		
		return null;
	}
}
