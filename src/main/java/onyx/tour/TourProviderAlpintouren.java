/*
 * Reads tour XML from a URL and turns each tourinfo element into a TourDetailed that is passed to
 * onTourFound. parse opens the stream and hands it to fill, which runs a SAX handler over it. The
 * handler's callbacks share the instance fields below as parse state, so one provider instance
 * should not parse two streams at the same time. Text is collected into curChars between tags and
 * stored on each end tag, either into the current tour or into pending text fields. When tourinfo
 * closes, those pending fields are joined into the tour's description. A MediaContent of the track
 * type loads a GPX track whose waypoints become points of interest, and a MediaContent of the
 * image type adds an image URL.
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
import shared.onyx.track.Track;
import shared.onyx.track.TrackFormat;
import shared.onyx.track.TrackParameters;
import shared.onyx.track.TrackPoint;
import shared.onyx.track.tour.searchtypes.TourType;

public class TourProviderAlpintouren extends TourProviderBase {
	public TourProviderAlpintouren() throws Exception {
		super("alpintouren.png");
	}

	/**
	 * The stream is closed in finally, so it is released even when parsing or a callback throws;
	 * the exception still reaches the caller.
	 */
	public void parse(URL url) throws Exception {
		InputStream istr = url.openStream();
		try {
			fill(istr);
		} finally {
			istr.close();
		}
	}
	
	/**
	 * Stays null until the first tourinfo start tag; endElement skips all tour fields while it is
	 * null.
	 */
	private TourDetailed curTour = null;
	/**
	 * Holds only the text since the most recent start tag, because every start tag replaces it;
	 * that is enough for leaf elements.
	 */
	private StringBuffer curChars = null;
	/**
	 * Pending description parts, cleared at each tourinfo start and combined into mDescription
	 * when tourinfo ends.
	 */
	private String wegBeschreibung = null;
	private String anreise = null;
	private String ausgangspunkt = null;
	private String stuetzpunkt = null;
	private String zielpunkt = null;
	private String zustieg = null;
	private String ausruestung = null;
	private String kombination = null;
	private String bemerkung = null;
	private String charakteristik = null;
	private String land = null;
	
	/**
	 * Set only between a MediaContent start tag and its end tag; MedienTypID and DateiPfad are
	 * stored into it only while it is set.
	 */
	private MediaContent currentMedia = null;
	
	/**
	 * True between the Wegbeschaffenheit tags, so only Bez elements inside that block are added to
	 * mWegBeschaffenheiten.
	 */
	private boolean inWegbeschaffenheit = false;
	
	private void fill(InputStream istr) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities from the downloaded XML
		try {
			// Each feature is set in its own try, so a parser that rejects one still gets the
			// other; a rejection is ignored and parsing goes ahead.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch(Exception e) {
			// feature not supported by this parser
		}
		try {
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch(Exception e) {
			// feature not supported by this parser
		}
        SAXParser saxParser=factory.newSAXParser(); 
        // Events arrive in document order: a start tag, then characters in one or more chunks,
        // then the matching end tag.
        saxParser.parse(istr, new DefaultHandler() {
        	public void startElement(String uri, String localName,
        			String qName, Attributes attributes) {
        		// Starts a fresh tour with experience 0, source AT and the current time, and
        		// clears the pending text fields so the previous tour's values cannot leak into
        		// this description.
        		if(qName.equals("tourinfo")) {
        			curTour = new TourDetailed();
        			curTour.mExperience = 0;
        			curTour.mQuelle = "AT";
        			curTour.mLogo = mLogo;
        			curTour.mChanged = new Date();
        			
        			wegBeschreibung = null;
        			anreise = null;
        			ausgangspunkt = null;
        			stuetzpunkt = null;
        			zielpunkt = null;
        			zustieg = null;
        			ausruestung = null;
        			kombination = null;
        			bemerkung = null;
        			charakteristik = null;
        			land = null;
        			inWegbeschaffenheit = false;
        		} else if(qName.equals("Wegbeschaffenheit")) {
        			inWegbeschaffenheit = true;
        		} else if(qName.equals("MediaContent")) {
        			currentMedia = new MediaContent();
        		}
        		// Runs for every start tag, including tourinfo and MediaContent, and discards any
        		// text gathered before it.
        		curChars = new StringBuffer();
        	}
        	public void endElement(
        			String uri,
        			String localName,
        			String qName) {
        		try {
        			// MediaContent is handled outside the curTour check, so currentMedia is reset
        			// at every MediaContent end tag.
        			if(qName.equals("Wegbeschaffenheit")) {
        				inWegbeschaffenheit = false;
        			} else if(qName.equals("MediaContent")) {
        				if(currentMedia != null) {
        					// media type 1: GPX track
        					if(currentMedia.MediaType == MediaContent.MediaTypeTrack) {
        						// A failure while loading the track is logged and swallowed here,
        						// so the image check and the reset of currentMedia still run.
        						try {
        							// The DateiPfad path goes through encodeUrl, and the GPX data
        							// is then read directly from that URL.
        							URL gpxURL = new URL(encodeUrl(currentMedia.DateiPfad));
     	        					curTour.mTrack = new Track(new TrackParameters(false, TrackFormat.FORMAT_GPX, false), gpxURL.openStream());
     	        					
     	        					// The tour location is the first track point's latitude and
     	        					// longitude, with altitude 0.
     	        					TrackPoint tp = curTour.mTrack.getTrackPoint(0);
     	        					curTour.mLocation = new Coordinate(tp.getLatitude(), tp.getLongitude(), 0.0F);
     	        					
     	        					// The track length from the statistics is cast to int, which
     	        					// drops any fraction.
     	        					curTour.mLength = (int)curTour.mTrack.mTrackStatistic.getTrackLength();

     	        					// Each GPX waypoint becomes a navigation POI that keeps its
     	        					// altitude and is named by its first meta-info item.
     	        					int limit = curTour.mTrack.getWayPoints().size();
     	        					for(int i = 0; i < limit; i++) {
     	        						TrackPoint tp1 = curTour.mTrack.getWayPoints().elementAt(i);
     	        						PointOfInterest poi = new PointOfInterest();
     	        						poi.setLocation(new Coordinate(tp1.getLatitude(), tp1.getLongitude(), tp1.getAltitude()));
     	        						poi.setName(tp1.getMetaInfoItem(0));												
     	        						poi.setNaviPoint(true);
     	        						curTour.addPoi(poi);
     	        					}
     	        					
     	        					// Waypoints are removed from the track once they are copied,
     	        					// so afterwards they exist only as POIs on the tour.
     	        					curTour.mTrack.getWayPoints().removeAllElements();
        						} catch(Exception e) {
        							System.out.println("ERROR: " + e);
        							e.printStackTrace();
        						}
        					}
        					// media type 4: image
        					if(currentMedia.MediaType == MediaContent.MediaTypeImage) {
        						curTour.mImageUrls.addElement(new URL(encodeUrl(currentMedia.DateiPfad)));
        					}
        				}
        				currentMedia = null;
        			}
        			
        			if(curTour != null) {
        				if(qName.equals("tourinfo")) {
        					
        					//
        					// Call onTourFound()
        					//

        					StringBuffer description = new StringBuffer();
        					// Parts are added in a fixed order, each only when its text is not
        					// blank. Charakteristik ends with a newline only; every other part
        					// ends with {nl} and a newline. For example, charakteristik "Steil"
        					// with zielpunkt "Gipfel" gives "Steil\nZiel:Gipfel{nl}\n". The
        					// stuetzpunkt and land values are stored but are not part of the
        					// description.
        					if(charakteristik != null && charakteristik.trim().length() > 0) {
    							description.append(charakteristik);
    							description.append("\n");
        					}
        					if(ausgangspunkt != null && ausgangspunkt.trim().length() > 0) {
        						description.append("Start:");
    							description.append(ausgangspunkt );
    							description.append("{nl}\n");
        					}
        					if(zielpunkt != null && zielpunkt.trim().length() > 0) {
        						description.append("Ziel:");
    							description.append(zielpunkt);
    							description.append("{nl}\n");
        					}
        					if(anreise != null && anreise.trim().length() > 0) {
    							description.append(anreise);
    							description.append("{nl}\n");
        					}
        					if(wegBeschreibung != null && wegBeschreibung.trim().length() > 0) {
    							description.append(wegBeschreibung);
    							description.append("{nl}\n");
        					}
        					if(zustieg != null && zustieg.trim().length() > 0) {
    							description.append("{ts}Zustieg:{te}");
    							description.append(zustieg);
    							description.append("{nl}\n");
        					}
        					if(ausruestung != null && ausruestung.trim().length() > 0) {
    							description.append("{ts}Ausr\u00c3\u00bcstung:{te}");
    							description.append(ausruestung);
    							description.append("{nl}\n");
        					}
        					if(kombination != null && kombination.trim().length() > 0) {
    							description.append("{ts}Variationen:{te}");
    							description.append(kombination);
    							description.append("{nl}\n");
        					}
        					if(bemerkung != null && bemerkung.trim().length() > 0) {
    							description.append("{ts}Anmerkung:{te}");
    							description.append(bemerkung);
    							description.append("{nl}\n");
        					}
        					
        					curTour.mDescription = description.toString();
        					
        					// The tour is handed on only at the tourinfo end tag, after all of its
        					// child elements have been read.
        					onTourFound(curTour);
       					} else if(qName.equals("tourname")) {
        					curTour.mName = curChars.toString().trim();
        				} else if(qName.equals("regiondetail")) {
        					curTour.mRegion = curChars.toString().trim();
        				} else if(qName.equals("anreise")) {
        					anreise = curChars.toString().trim();
        				} else if(qName.equals("ausgangspunkt")) {
        					ausgangspunkt = curChars.toString().trim();
        				} else if(qName.equals("stuetzpunkt")) {
        					stuetzpunkt = curChars.toString().trim();
            			} else if(qName.equals("zielpunkt")) {
            				zielpunkt = curChars.toString().trim();
        				} else if(qName.equals("wegbeschreibung")) {
        					wegBeschreibung = curChars.toString().trim();
        				} else if(qName.equals("zustieg")) {
        					zustieg = curChars.toString().trim();
        				} else if(qName.equals("ausruestung")) {
        					ausruestung = curChars.toString().trim();
        				} else if(qName.equals("kombinationsmoeglichkeiten")) {
        					kombination = curChars.toString().trim();
        				} else if(qName.equals("bemerkung")) {
        					bemerkung = curChars.toString().trim();
           				} else if(qName.equals("charakteristik")) {
           					charakteristik = curChars.toString().trim();
           				} else if(qName.equals("auf_schwierig")) {
        					// Bewertung (s. Eintrag: rotblauschwarz) <auf_schwierig>rot</auf_schwierig>
        					curTour.mDifficulty = rotblauschwarz2Int(curChars.toString().trim());
        				} else if(qName.equals("panorama")) {
        					// Maps the panorama number to an experience level: 0 or below gives 0,
        					// 1 to 3 gives 1, and above 3 gives 2. For example, 2 gives 1 and 5
        					// gives 2.
        					int panorama = Integer.parseInt(curChars.toString().trim());
        					if(panorama <= 0) {
        						curTour.mExperience = 0;
        					} else if (panorama <= 3) {
        						curTour.mExperience = 1;
        					} else {
        						curTour.mExperience = 2;
        					}
        				} else if(qName.equals("tourtyp")) {
        					// The text is not trimmed here, so surrounding whitespace makes
        					// category2Int fall back to its default type.
        					curTour.mType = category2Int(curChars.toString());
        				} else if(qName.equals("tourid")) {
        					// The raw text is passed to padIdLeft with width 6, and the tour id is
        					// set with source AT.
        					curTour.setIdAndQuelle("AT", padIdLeft(curChars.toString(), 6));
        				} else if(qName.equals("hoehenmeter")) {
        					// <hoehenmeter>997</hoehenmeter>
        					curTour.mAlt = Integer.parseInt(curChars.toString().trim());
        				} else if(qName.equals("klettermeter")) {
        					// Climbing metres are used only while mAlt is still 0. If klettermeter
        					// comes before hoehenmeter, the later hoehenmeter value overwrites it.
        					if(curTour.mAlt == 0) {
        						curTour.mAlt = Integer.parseInt(curChars.toString().trim());
        					}
        				} else if(qName.equals("stunden")) {
        					// <stunden>4</stunden>
        					curTour.mDuration += Integer.parseInt(curChars.toString().trim()) * 60;
        				} else if(qName.equals("minuten")) {
        					// <minuten>30</minuten>
        					curTour.mDuration += Integer.parseInt(curChars.toString().trim());
        				} else if(qName.equals("land")) {
        					land = curChars.toString().trim();
        				}
            			// Checked after the chain above, so a Bez element counts only inside a
            			// Wegbeschaffenheit block.
            			if(inWegbeschaffenheit && qName.equals("Bez")) {
            				curTour.mWegBeschaffenheiten.addElement(curChars.toString().trim());
            			}
            			if(currentMedia != null) {
    						if(qName.equals("MedienTypID")) {
    							// These values are read untrimmed, unlike the tour fields above.
    							currentMedia.MediaType = Integer.parseInt(curChars.toString());
    						} else if(qName.equals("DateiPfad")) {
    							currentMedia.DateiPfad = curChars.toString();
    						} 
        			  	}
        			}
        		} catch(Exception e) {
        			// A failure while handling one end tag is printed, and parsing continues with
        			// the next event.
        			System.out.println("ERROR: " + e);
        			e.printStackTrace();
        			System.out.println("curTour: " + curTour.toString());
        		}
        	}
        	// Text can arrive in several chunks for one element, so each chunk is appended to
        	// curChars.
        	public void characters(char[] ch, int start, int length) {
        		if(curChars == null) {
        			curChars = new StringBuffer();
        		}
        		curChars.append(new String(ch, start, length));
        	}
        });
	}
	
	/**
	 * Maps the colour grade, ignoring case and outer spaces: blau is 0, rot is 1, schwarz is 2.
	 * Any other value throws, which the caller's catch logs, and mDifficulty is not assigned.
	 */
	private static int rotblauschwarz2Int(String type) throws Exception {
		type = type.trim().toLowerCase();
		if(type.equals("blau")) return 0;
		if(type.equals("rot")) return 1;
		if(type.equals("schwarz")) return 2;
		throw new Exception("Invalid Difficulty: " + type);
	}

	
	/**
	 * Compares against the known labels without regard to case; an unknown label is printed and
	 * falls back to the hiking type.
	 */
	private static int category2Int(String category) {
		if(category.equalsIgnoreCase("Ski Tour")) return TourType.TYPE_SKITOUREN.getValue();
		if(category.equalsIgnoreCase("Biken") || category.equalsIgnoreCase("Mountainbike Tour")) return TourType.TYPE_BIKEN.getValue();
		if(category.equalsIgnoreCase("Wandern") || category.equalsIgnoreCase("Wander Tour")) return TourType.TYPE_WANDERN.getValue();
		if(category.equalsIgnoreCase("Radfahren") || category.equalsIgnoreCase("Rad Tour")) return TourType.TYPE_RADFAHREN.getValue();
		if(category.equalsIgnoreCase("Nordicwalking")) return TourType.TYPE_NORDIC_WALKING.getValue();
		if(category.equalsIgnoreCase("Schneeschuhtour") || category.equalsIgnoreCase("Schneeschuh Tour")) return TourType.TYPE_SCHNEEESCHUH.getValue();
		if(category.equalsIgnoreCase("Barrierefrei")) return TourType.TYPE_BARRIEREFREI.getValue();
		if(category.equalsIgnoreCase("Reiten")) return TourType.TYPE_REITEN.getValue();
		if(category.equalsIgnoreCase("Klettersteig Tour") || category.equalsIgnoreCase("Kletter Tour")) return TourType.TYPE_KLETTERSTEIG.getValue();
		
		System.out.println("ERROR: Unkown category: " + category);
		return TourType.TYPE_WANDERN.getValue();
	}

	
	/**
	 * Returns what getRowValue gives for the string with index 8.
	 */
	private static String extractDescription(String str) {
		return getRowValue(str, 8);
	}
	
	/**
	 * Collects the URLs quoted after img src=' in the text, each passed through encodeUrl.
	 */
	private static URL findImages(String host, int max_count, Vector<URL> result) throws Exception {
		String imageStartToken = "img src='";
		String imageEndToken = "'";
		int imageStartTokenLen = imageStartToken.length();
		
		int offset = 0;
		
		// A max_count of zero or less means there is no limit; otherwise at most max_count URLs
		// are taken.
		for(int cnt = 0; (max_count <= 0 || cnt < max_count); cnt++) {
			int pos1 = host.indexOf(imageStartToken, offset);
			int pos2 = host.indexOf(imageEndToken, pos1 + imageStartTokenLen + 1);

			if(pos1 < 0 || pos2 < 0) {
				break;
			}
		
			String url = encodeUrl(host.substring(pos1 + imageStartTokenLen, pos2));
		
			// With no result vector, only the first URL is wanted, and it is returned at once.
			if(result == null) {
				return new URL(url);
			}
			
			result.addElement(new URL(url));
			
			// The next search starts just past the closing quote.
			offset = pos2 + 1;
		}

		// Returns null when nothing was found without a vector, and also whenever the results go
		// into a vector.
		return null;
	}
}
