/*
 * Fetches Wikipedia-linked places around a box from the geonames findNearbyWikipedia service and
 * parses the XML reply with a SAX handler that builds one PointOfInterest per entry element,
 * keeping its parse state in instance fields. screenPois tiles a larger box into 0.1-degree cells,
 * asks any IPoiProvider for each cell and saves the results, waiting whenever a
 * ServiceBlockedException reports a block. completePoiSql walks stored WIKI rows, saves each
 * page's images via WikiPage as numbered PNG files and records how many were written.
 */
package onyx.tour;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import onyx.db.DbConnection;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import shared.onyx.location.Coordinate;

//////////////////////////////////////////////////////////////////////
/// PoiProviderGeonamesWiki
//////////////////////////////////////////////////////////////////////
public class PoiProviderGeonamesWiki implements IPoiProvider {
	// attributes
	private PointOfInterest mCurPointOfInterest;
	/**
	 * Reset at every start tag, so at an end tag it holds only the text since the last opening
	 * element, which for leaf elements is their value.
	 */
	private StringBuffer mChars;
	/**
	 * Held until the entry ends, so the image is added once per entry.
	 */
	private String mThumbNailUrl;
	private String mBaseDir;
	
	/**
	 * Unchecked so it can escape the SAX callbacks unchanged; it carries how many seconds to wait.
	 */
	public static class ServiceBlockedException extends RuntimeException {
		public long BlockedDurationSeconds;
		public ServiceBlockedException(long duration) {
			BlockedDurationSeconds = duration;
		}
	}
	
	public PoiProviderGeonamesWiki(String base_dir) throws Exception {
		mBaseDir=base_dir;
	}
	
	
	public Vector<PointOfInterest> getPois(Coordinate tl, Coordinate br) {
		try {
			Coordinate centerPoint = new Coordinate(
					(tl.getLatitude()+br.getLatitude())/2.0
					, (br.getLongitude()+tl.getLongitude())/2.0
					, 0);
			// The cast rounds the diagonal and the integer division truncates; e.g. 15700.4
			// becomes 15700 and then 15, and any diagonal under 1000 gives 0.
			int radius = (int)(br.distance(tl)+0.5)/1000; // kilometre
			
			String urlStr = "http://ws.geonames.org/findNearbyWikipedia?"
				+"lat="+centerPoint.getLatitude()
				+"&lng="+centerPoint.getLongitude()
				+"&radius="+radius
				+"&lang=de"
				+"&maxRows=100";
			
			URL url = new URL(urlStr);
			
			final Vector<PointOfInterest> result = new Vector<PointOfInterest>();

			InputStream istr = url.openStream();
			try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// DOCTYPE declarations make the parse fail; a parser that lacks this feature throws,
			// which ends in the generic catch and returns null.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			SAXParser saxParser = factory.newSAXParser();

			saxParser.parse(istr, new DefaultHandler() {
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					if (qName.equals("entry")) {
						mCurPointOfInterest = new PointOfInterest();
						// A zero location is set up front so the lat and lng elements have an
						// object to update.
						mCurPointOfInterest.setLocation(new Coordinate(0,0,0));
						mThumbNailUrl = null;
					}
					if (qName.equals("status")) {
						String value = attributes.getValue("value");
						// A status value of "19" aborts the whole parse with a 900-second block.
						if (value.equals("19")) {
							throw new ServiceBlockedException(900);
						}
					}
					
					mChars = new StringBuffer();
				}

				public void endElement(String uri, String localName, String qName) {
					try {
						// Elements outside an entry are ignored, because the current poi is null
						// there.
						if (mCurPointOfInterest != null) {
							if (qName.equals("entry")) {
								if (mThumbNailUrl != null && mThumbNailUrl.length()>0)
									mCurPointOfInterest.addImage(new java.net.URL(mThumbNailUrl));
								// The id is created only after the child elements have filled in
								// the poi.
								mCurPointOfInterest.createId("WIKI");
								result.addElement(mCurPointOfInterest);
								mCurPointOfInterest = null;
							} else if (qName.equals("title")) {
								mCurPointOfInterest.setName(mChars.toString().trim());
							} else if (qName.equals("summary")) {
								mCurPointOfInterest.setDescription(mChars.toString().trim());
							} else if (qName.equals("lat")) {
								double d = Double.valueOf(mChars.toString().trim());
								mCurPointOfInterest.getLocation().setLatitude(d);
							} else if (qName.equals("lng")) {
								double d = Double.valueOf(mChars.toString().trim());
								mCurPointOfInterest.getLocation().setLongitude(d);
							} else if (qName.equals("feature")) {
								mCurPointOfInterest.setCategory(mChars.toString().trim());
							} else if (qName.equals("countryCode")) {
								mCurPointOfInterest.setCountry(mChars.toString().trim());
							} else if (qName.equals("wikipediaUrl")) {
								String wikiUrl = mChars.toString().trim();
								mCurPointOfInterest.setUrl(wikiUrl);
							} else if (qName.equals("thumbnailImg")) {
								mThumbNailUrl = mChars.toString().trim();
							}
						}
					} catch (Exception e) {
						// A bad value, such as an unparsable lat, is logged and the entry goes on;
						// that field keeps its earlier value.
						System.out.println("ERROR: " + e);
						e.printStackTrace();

						System.out.println("curTour: " + mCurPointOfInterest.toString());
					}
				}



				public void characters(char[] ch, int start, int length) {
					// Text may arrive in several chunks for one element, so it is appended rather
					// than replaced.
					if (mChars == null )
						mChars = new StringBuffer();
					mChars.append(new String(ch, start, length));
				}

			});
			} finally {
				// The stream is closed even when parsing throws, including on a block.
				istr.close();
			}
			return result;
		} catch (ServiceBlockedException e) {
			// Passed on so screenPois can wait and retry; any other failure yields null.
			throw e;
		} catch (Exception e) {
			System.out.println("ERROR: " + e);
			e.printStackTrace();
		}

		return null;
	}
	
	
	/**
	 * start_idx counts rows from 1: count rises before the check, so start_idx 5 skips rows 1 to
	 * 4.
	 */
	public void completePoiSql(int start_idx) {
		DbConnection conn = null;
		Statement stmt = null;
		try {
			conn = new DbConnection();
			stmt = conn.getConnection().createStatement();
			
			// create storage
			PoiStorageSql storage = new PoiStorageSql(conn);
			
			// start query
			String sql_find_str = "SELECT id,url from poi WHERE quelle='WIKI'";
			ResultSet rs = stmt.executeQuery(sql_find_str);
			
			String dst_dir_file = mBaseDir;
			
			int count=0;
			while (rs.next()==true) {
				count++;
				if (count < start_idx)
					continue;
				
				String id = rs.getString("id");
				String url = rs.getString("url");
				
				String poi_folder = dst_dir_file + "/" + TourProviderBase.getFolderPoi(id);
				// Made before the images are written, since ImageIO.write needs the folder to
				// exist.
				DirectoryHelper.createDirectoryRecursive(poi_folder);
				
				
				System.out.print(""+count+" >> id: " + id + " / " + url);
				
				WikiPage wikiPage = new WikiPage(url);
				int imageCount = wikiPage.getImageCount();
				System.out.println(" imageCount:  " + imageCount);
				
				int imageWritten = 0;
				// A failing image is logged and skipped, so imageWritten counts only the images
				// that were saved.
				for (int i=0; i<imageCount; i++) {
					try {
						String imagePath = poi_folder + "/image"+i+".png";
						
						BufferedImage image = wikiPage.getImage(i);
						
						ImageIO.write(image, "png", new java.io.File(imagePath));
						
						imageWritten++;
					} catch (Exception e) {
						System.out.println("ERROR: " + e);
						e.printStackTrace();
						
					}
				}
				
				// This is the imagecount that PoiFinderSql caps and reads when it attaches images.
				storage.setImageCount(id, imageWritten);
			}
		} catch (Exception e) {
			System.out.println("ERROR: " + e);
			e.printStackTrace();

		} finally {
			if (conn!=null) {try{conn.close();} catch (Exception e) {}};
		}
	}
	
	/**
	 * tl is the north-west and br the south-east corner; every cell is saved with overwrite, so
	 * stored pois are refreshed.
	 */
	public static void screenPois(Coordinate tl, Coordinate br, IPoiProvider poiSrc, PoiStorageSql storage) {
		double latStart, latEnd, lonStart, lonEnd;
		double dlat, dlon;
		double overlap;
		latStart = br.getLatitude();
		latEnd = tl.getLatitude();
		lonStart = tl.getLongitude();
		lonEnd = br.getLongitude();
		
		dlat = 0.1;
		dlon = 0.1;
		overlap = 0.02;
		
		
		
		// Cell count for progress output only; e.g. a box 1.0 degree high and 2.0 wide gives 10 *
		// 20 = 200.
		int parts = (int)((latEnd-latStart)/dlat * ((lonEnd-lonStart)/dlon));
		int cnt=0;
		
		long waitTime = 0;
		for (double lat=latStart; lat<latEnd; lat+=dlat) {
			for (double lon=lonStart; lon<lonEnd; lon+=dlon) {
				// only cells after the first 1000 are queried
				if (cnt > 1000) {
					while (true) {
						// wait while the service is blocked
						if (waitTime!=0 && waitTime > System.currentTimeMillis()) {
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
							}
							// Remaining time shown in minutes with two decimals; e.g. 450 seconds
							// gives 7.5.
							double dT = (waitTime-System.currentTimeMillis())/1000;
							dT = (int)(dT*100.0/60.0)/100.0;
							System.out.print(" blocked, waiting " + dT + "min\r");
							continue;
						}
						
						try {
							// Each cell spans lat-dlat..lat by lon..lon+dlon, widened by 0.02 on
							// every side; at (48.0, 16.0) this is tl (48.02, 15.98), br (47.88,
							// 16.12).
							Coordinate curTl = new Coordinate(lat+overlap, lon-overlap,0);
							Coordinate curBr = new Coordinate(lat-dlat-overlap, lon+dlon+overlap,0);
							Vector<PointOfInterest> pois = poiSrc.getPois(curTl, curBr);
							// A failed query is not retried; the loop moves on to the next cell.
							if (pois == null)
								break;
							System.out.println("pois: " + pois.size());
							
							for (int i=0; i<pois.size(); i++) {
								PointOfInterest poi = pois.elementAt(i);
								storage.savePoi(poi, true);
							}
							break;
						} catch (ServiceBlockedException e) {
							// Sets the deadline and loops again, retrying the same cell once it
							// has passed.
							waitTime = System.currentTimeMillis() + e.BlockedDurationSeconds*1000;
						}
					}
				}
				
				cnt++;
				System.out.println("" + cnt + "/" + parts);
			}
		}
	}
}
