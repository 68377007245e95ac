/*
 * Imports tours from a GPS-tours feed. fill uses TourProviderGpsToursLister to read the feed's
 * tour list and compare it with the known tours in mAlleTouren, and can first delete tours no
 * longer listed. It then builds a TourDetailed for each selected entry and parses that entry's
 * detail document with SAX, in which the Placemark carrying an id describes the tour and
 * Placemarks without an id become points of interest. The parse state lives in instance fields
 * shared by fill and the anonymous handler, so curTour must be prepared before fillTour runs. Each
 * finished tour is handed to onTourFound.
 */
package onyx.tour;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import onyx.tour.TourProviderGpsToursLister.TourId;
import shared.onyx.location.Coordinate;
import shared.onyx.track.TrackPoint;
import shared.onyx.track.tour.searchtypes.TourType;

public class TourProviderGpsTours extends TourProviderBase
{
	SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-d'T'HH:mm:ss");
	
	public void parse(URL url) throws Exception
	{
		fill(url);
	}
	
	private TourDetailed curTour = null;
	private String curTitle = null;
	private StringBuffer curChars = null;
	private boolean InExtendedData = false;
	private String LastDataName = null;
	private Vector<String> LastDataValues = null;
	private Hashtable<String, Vector<String>> DataValues = null;
	
	private boolean InPlaceMarkWithId = false;
	
	private PointOfInterest CurrentPoi = null;
	private Date ChangedDate=null;
	
	private int Count;
	
	private int StartValue;
	private boolean DeleteUnused;
	
	/**
	 * Must run after super.setFilter, which fills mFilterProperties. "start" is the index of the
	 * first list entry to import, and the mere presence of "deleteunused" enables deletion.
	 */
	public void setFilter(String filter)
	{
		super.setFilter(filter);
		
		StartValue = mFilterProperties.getInt("start");
		DeleteUnused = mFilterProperties.get("deleteunused") != null;
	}
	

	public TourProviderGpsTours() throws Exception
	{
		super("gps_tour_info.png");
	}
	
	/**
	 * Returns 0 for null, blank or non-numeric text, logging the parse error in the last case. The
	 * text is trimmed only for the blank check, so " 5" still fails to parse and yields 0.
	 */
	private static int toInt(String str)
	{
		if(str == null) return 0;
		if(str.trim().length() == 0) return 0;
		try
		{
			return Integer.valueOf(str);
		}
		catch(Exception e)
		{
			System.out.println("ERROR: " + e);
			return 0;			
		}
	}

	/**
	 * Parses one detail document into curTour, then reports it. Any exception is logged and
	 * swallowed so fill's loop continues with the next tour, and onTourFound is reached only when
	 * parsing did not throw. The stream is closed in every case.
	 */
	private void fillTour(URL url) throws Exception
	{
		InputStream istr = url.openStream();
		try
		{
			fillTour(istr);
			onTourFound(curTour);
		}
		catch(Exception e)
		{
			System.out.println("ERROR: " + e);
			e.printStackTrace();
		}
		finally
		{
			istr.close();
		}
	}
	/**
	 * Resets the per-document handler state. curTour is deliberately left alone because the caller
	 * prepares it before parsing.
	 */
	private void fillTour(InputStream istr) throws Exception
	{		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// External general and parameter entities are switched off, so the parser does not fetch
		// content referenced from the document.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		
		XMLReader xr = saxParser.getXMLReader();
        xr.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
        
		
		InExtendedData = false;
		LastDataName = null;
		LastDataValues = null;
		DataValues = null;
		InPlaceMarkWithId = false;
		CurrentPoi = null;
		
		saxParser.parse(istr, new DefaultHandler()
        {
        	@Override
        	public void startElement(String uri, String localName, String qName, Attributes attributes)
        	{                
				// A Placemark with an id names the tour, stored with source "GT" and the trimmed
				// id padded to 6 characters. A Placemark without an id starts a new point of
				// interest.
				if(qName.equals("Placemark"))
				{
					String id = attributes.getValue("id");
					if(id != null)
					{
						InPlaceMarkWithId = true;
						curTour.setIdAndQuelle("GT", padIdLeft(attributes.getValue("id").trim(), 6));
					}
					else
					{
						InPlaceMarkWithId = false;
						CurrentPoi = new PointOfInterest();
					}
				}

				// Data entries are collected only inside the tour placemark and only between
				// ExtendedData tags.
				if(InPlaceMarkWithId)
				{
					if(qName.equals("ExtendedData"))
					{
						InExtendedData = true;
						DataValues = new Hashtable<String, Vector<String>>();
					}
					else if(qName.equals("Data") && InExtendedData)
					{
						LastDataName = attributes.getValue("name");
						LastDataValues = new Vector<String>();						
					}
				}
        		// The text buffer restarts at every opening tag, so at a closing tag it holds only
        		// the text since the most recent opening tag.
        		curChars = new StringBuffer();
        	}

        	@Override
        	public void endElement(String uri, String localName, String qName)
        	{
        		try
        		{
        			//--- POIs----
        			if(CurrentPoi != null)
        			{
        				if(qName.equals("Placemark"))
        				{
        					curTour.addPoi(CurrentPoi);
        					CurrentPoi = null;
        				}
        				else if(qName.equals("name"))
        				{
        					CurrentPoi.setName(curChars.toString().trim());
        				}
        				else if(qName.equals("coordinates"))
        				{
        					// Reads "lon,lat[,alt]". For example, "11.5,47.2,800" gives latitude
        					// 47.2, longitude 11.5 and altitude 800, and a missing altitude
        					// becomes 0.
        					String[] coord_parts = curChars.toString().trim().split(",");
        					double alt = 0;
        					if(coord_parts.length >= 3) alt = Double.valueOf(coord_parts[2]);
        					CurrentPoi.setLocation(new Coordinate(Double.valueOf(coord_parts[1]), Double.valueOf(coord_parts[0]), (float) alt));        					
        				}
        			}
        			
        			// --- Tour ---
        			else if(InPlaceMarkWithId)
        			{
        				if(qName.equals("description"))
        				{
        					curTour.mDescription = replaceSpecialHtmlChars(replaceHtmlTags(curChars.toString())).trim(); 
        				}
	    				else if(qName.equals("name"))
	    				{
	    					curTour.mName = curChars.toString().trim();
	    				}
	    				else if(qName.equals("ExtendedData"))
	    				{
	    					// Converts the collected Data entries. Only the first value of each
	    					// name is used.
	    					InExtendedData = false;
	    					if(DataValues.get("Height") != null) curTour.mAlt = toInt((DataValues.get("Height")).elementAt(0));
	    					if(DataValues.get("Duration") != null) 
	    					{
	    						// "h:mm" becomes minutes, so "3:45" gives 3*60+45 = 225. With
	    						// fewer than two parts mDuration keeps its previous value.
	    						String[] parts = (DataValues.get("Duration")).elementAt(0).split(":");
	    						if(parts.length >= 2) curTour.mDuration = toInt(parts[0]) * 60 + toInt(parts[1]);
	    					}
	    					if(DataValues.get("Weblink") != null) curTour.mWebUrl = (DataValues.get("Weblink")).elementAt(0);
	    					if(DataValues.get("Images") != null) 
	    					{
	    						String imageStr = (DataValues.get("Images")).elementAt(0);
	    						// Image URLs are split at whitespace. Blank pieces are skipped,
	    						// and a malformed URL is logged without stopping the others.
	    						String[] parts = imageStr.split("\\s|\\n");
	    						for(int i=0; i<parts.length; ++i)
	    						{
	    							try
	    							{
	    								String urlStr = parts[i].trim();
	    								if(urlStr.length() != 0)
	    								{
	    									curTour.mImageUrls.addElement(new URL(parts[i]));
	    								}
	    							}
	    							catch(Exception e)
	    							{
	    								System.out.println("Inavalid Image Url: " + parts[i]);
	    								System.out.println(e.getMessage());
	    							}
	    						}
	    					}
	    					
	    					int funFactor = 0;
	    					int landscape = 0;
	    					if(DataValues.get("Funfactor") != null) funFactor = toInt(DataValues.get("Funfactor").elementAt(0));
	    					if(DataValues.get("Landscape") != null) landscape = toInt(DataValues.get("Landscape").elementAt(0));
	    					// The larger of the two ratings is scaled with
	    					// TourDetailed.scaleBarValue. For example, Funfactor 3 and Landscape 4
	    					// pass 4 with a maximum of 5.
	    					curTour.mExperience = TourDetailed.scaleBarValue(funFactor > landscape ? funFactor : landscape, 5);
	    					if(funFactor==0 && landscape==0)
	    					{
	    						// no ratings given: fall back to the description mentioning an "Erlebnis"
	    						if(curTour.mDescription.indexOf("rlebnis") >= 0) curTour.mExperience = 1;
	    					}
	    					
	    					int fitness = 0;
	    					int technique = 0;
	    					if(DataValues.get("Fitness") != null) fitness = toInt(DataValues.get("Fitness").elementAt(0));
	    					if(DataValues.get("Technique") != null) technique = toInt(DataValues.get("Technique").elementAt(0));
	    					curTour.mDifficulty = TourDetailed.scaleBarValue(fitness > technique ? fitness : technique, 5);
	    					
	    				}
	    				else if(qName.equals("value"))
	    				{
	    					// Values are stored untrimmed, and several value elements under one
	    					// Data accumulate in order.
	    					if(LastDataValues != null) LastDataValues.addElement(curChars.toString());
	    				}
	    				else if(qName.equals("Data"))
	    				{
	    					// A Data entry is stored only if it produced at least one value, and a
	    					// later entry with the same name replaces an earlier one. The name is
	    					// cleared on every Data close.
	    					if(InExtendedData && LastDataName != null && LastDataValues != null && LastDataValues.size() > 0) 
	    					{
	    						DataValues.put(LastDataName, LastDataValues);
	    					}
	    					LastDataName = null;
	    				}
				    	else if(qName.equals("coordinates"))
						{
							String coordinates = curChars.toString();
							// The track is a list of "lon,lat[,alt]" tuples separated by spaces or
							// newlines. Pieces with fewer than two fields, such as empty strings
							// from consecutive separators, are logged and skipped.
							String [] parts = coordinates.split(" |\\n");
							
							int limit = parts.length;
							for(int i=0; i<limit; ++i)
							{
								String[] trackPointElements = parts[i].split(",");
								if(trackPointElements.length >= 2)
								{
									double alt = 0;
									double lon = Double.valueOf(trackPointElements[0]);
									double lat = Double.valueOf(trackPointElements[1]);
									if(trackPointElements.length > 2) alt = Double.valueOf(trackPointElements[2]);
									
									curTour.mTrack.addTrackPoint(
											new TrackPoint(new Coordinate(lat, lon, (float) alt), null, null, 0), 
											null, false);
								}
								else
								{
									System.out.println("UngÃ¼ltiger Trackpunkt? \"" + parts[i] + "\" " + trackPointElements.length);
								}
							}
							
							// The tour's location is its first track point at altitude 0, and its
							// length is the track statistic truncated to int.
							curTour.mLocation = new Coordinate(
									curTour.mTrack.getTrackPoint(0).getLatitude(),
									curTour.mTrack.getTrackPoint(0).getLongitude(), 0);
							curTour.mLength = (int)(curTour.mTrack.mTrackStatistic.getTrackLength());
						}
        			}
        		}
        		catch(Exception e)
        		{
        			System.out.println("ERROR: " + e);
        			e.printStackTrace();
        			
        			System.out.println("curTour: " + curTour.toString());			
        		}
        	}

        	@Override
        	public void characters(char[] ch, int start, int length)
        	{
        		// The buffer can still be null if text arrives before the first opening tag.
        		if(curChars==null) curChars = new StringBuffer();
        		curChars.append(new String(ch, start, length));
        	}
        });
	}
	
	private int count = 0;
	private int countExisting = 0;
	/**
	 * Chooses either only new tours (NewOnly) or every listed tour. Deletion runs before the
	 * import, and with more than 8000 tours to delete the whole run stops without importing
	 * anything.
	 */
	private void fill(URL url) throws Exception
	{
		System.out.println("Fill....");
		TourProviderGpsToursLister tourLister = new TourProviderGpsToursLister(mAlleTouren);
		tourLister.parse(url);

		Vector<TourId> touren = NewOnly ? tourLister.mIdsToImport : tourLister.mAllIds;		
		
		System.out.println("mAllIdsInDb : " + tourLister.mAllIdsInDb.size());
		System.out.println("mAllIds     : " + tourLister.mAllIds.size());
		System.out.println("mIdsToDelete: " + tourLister.mIdsToDelete.size());
		System.out.println("mIdsToImport: " + tourLister.mIdsToImport.size());		

		if(DeleteUnused)
		{
			System.out.println("Delete: " + tourLister.mIdsToDelete.size());
			if(tourLister.mIdsToDelete.size() > 8000)
			{			
				System.out.println("Too many tours to delete!");
				return;
			}
			else
			{
				for(TourId tour : tourLister.mIdsToDelete)
				{
					TourFinderSql.deleteTour(tour.Id);
				}
			}
		}
		
		System.out.println("touren.size(): " + touren.size());
		for(int i=0; i<touren.size(); ++i)
		{
			try
			{
				TourId tourId = touren.elementAt(i);
				// Count records the list position currently being processed.
				Count = i;
				
				// The tour is set up before the StartValue check, so entries below the start index
				// are built and then discarded. In simulate mode each entry is only printed.
				curTour = new TourDetailed();
				curTour.mLogo = mLogo;
				curTour.mType = category2Int(tourId.Type);
				curTour.mChanged = tourId.ChangedDate;
				

				if(i < StartValue) continue;
				
				if(Simulate)
				{
					System.out.println("" + count + " *** Simulate: \"" + curTitle + "\" Url: " + tourId.DetailUrl);
					continue;
				}
				
				if(curTour.mType != IGNORE_TOUR && !tourId.DetailUrl.startsWith("file:///"))
				{
					fillTour(new URL(tourId.DetailUrl));
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps category names, compared without regard to case, to tour type values. Five categories
	 * return IGNORE_TOUR, and these match the lister's suppressed categories. Any other unknown
	 * category is logged and treated as Wandern.
	 */
	private static int category2Int(String category)
	{
		if(category.equalsIgnoreCase("Ski") || category.equalsIgnoreCase("Skitour")) return TourType.TYPE_SKITOUREN.getValue();
		if(category.equalsIgnoreCase("Mountainbike") || category.equalsIgnoreCase("Trekkingbike") || category.equalsIgnoreCase("Transalp")) return TourType.TYPE_BIKEN.getValue();
		if(category.equalsIgnoreCase("Wandern") || category.equalsIgnoreCase("Bergtour") | category.equalsIgnoreCase("Laufen")) return TourType.TYPE_WANDERN.getValue();
		if(category.equalsIgnoreCase("Rennrad") || category.equalsIgnoreCase("Fahrrad Touring") || category.equalsIgnoreCase("Inlineskates")) return TourType.TYPE_RADFAHREN.getValue();
		if(category.equalsIgnoreCase("Nordic Walking")) return TourType.TYPE_NORDIC_WALKING.getValue();
		if(category.equalsIgnoreCase("Schneeschuh")) return TourType.TYPE_SCHNEEESCHUH.getValue();
		if(category.equalsIgnoreCase("Reiten")) return TourType.TYPE_REITEN.getValue();
		if(category.equalsIgnoreCase("Klettersteig")) return TourType.TYPE_KLETTERSTEIG.getValue();

		if(category.equalsIgnoreCase("Motorrad")) return IGNORE_TOUR;
		if(category.equalsIgnoreCase("Boot und Kanu")) return IGNORE_TOUR;
		if(category.equalsIgnoreCase("ATV-Quad")) return IGNORE_TOUR;
		if(category.equalsIgnoreCase("Gleitschirm und Drachen")) return IGNORE_TOUR;
		if(category.equalsIgnoreCase("Langlauf")) return IGNORE_TOUR;

		System.out.println("ERROR: Unkown category: " + category);
		return TourType.TYPE_WANDERN.getValue();
	}
}
