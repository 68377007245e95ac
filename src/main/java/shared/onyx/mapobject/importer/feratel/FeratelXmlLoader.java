/*
 * Streams an XML camera list through a SAX parser and turns each cam element into a CamPoi passed
 * to onPoiFound. A cam start tag opens a pending entry in curCam. Later durl tags inside it fill
 * in the thumbnail and video links, and the cam end tag converts the entry and clears it. The
 * static loadPois helpers supply a subclass that collects every reported poi into a list.
 */
package shared.onyx.mapobject.importer.feratel;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import shared.onyx.location.Coordinate;
import shared.onyx.util.VectorNS;

public abstract class FeratelXmlLoader {


	private static class CamEntry {
		String mId;
		String mName;
		Coordinate mLocation;
		String mThumbnailUrl;
		String mVideoUrl;
		
		
		
		public String toString() {
		    return "cam(" + mName + ") loc:" + mLocation + " thumbnail: " + mThumbnailUrl + " video: " + mVideoUrl; 
		}
		
		public String getId() {
			return mId;
		}
		
		public String getName() {
			return mName;
		}
		
		public Coordinate getLocation() {
			return mLocation;
		}
		
		public String getVideoUrl() {
			return mVideoUrl;
		}
		
		public String getThumbnailUrl() {
			return mThumbnailUrl;
		}
	}

	private StringBuffer curChars;
	private CamEntry curCam;


	/**
	 * The anonymous subclass appends each poi in document order, and the list is returned only
	 * after the whole stream has been parsed.
	 */
	public static VectorNS<CamPoi> loadPois(final InputStream istr) throws Exception {
		
		final VectorNS<CamPoi> ret = new VectorNS<>();
		new FeratelXmlLoader() {
			@Override
			protected void onPoiFound(CamPoi cam) {
				ret.addElement(cam);
			}
		}.load(istr);
		return ret;
	}


	public static VectorNS<CamPoi> loadPois(URL url) throws Exception {

		// The stream is closed whether parsing succeeds or throws.
		InputStream istr = null;
		try 	{
			istr = url.openStream();
			return loadPois(istr);
		} finally {
			if (istr != null)
				istr.close();
		}
	}



	protected abstract void onPoiFound(CamPoi cam);


	public void load(InputStream istream) throws Exception {

		SAXParserFactory  factory = SAXParserFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		saxParser.parse(istream, new DefaultHandler() {

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {

				if (qName.equals("cam")) {
					curCam = new CamEntry();
					curCam.mId = attributes.getValue("panid");
					curCam.mName = attributes.getValue("l");
					// The x attribute is read as latitude and y as longitude; a missing or
					// non-numeric value throws and stops the parse.
					double lat = Double.valueOf(attributes.getValue("x"));
					double lon = Double.valueOf(attributes.getValue("y"));
					double alt = 0;
					// The altitude from h is optional and stays 0 when it is absent.
					String h = attributes.getValue("h");
					if (h != null) {
						Double dalt = Double.valueOf(h);
						if (dalt != null)
						    alt = dalt;
					}
					curCam.mLocation = new Coordinate(lat, lon, (float)alt);
					
				} else if (curCam != null && qName.equals("durl")) {
					
					String urlType = attributes.getValue("t");
					String urlValue = attributes.getValue("v");
					// Only these two link types are kept, compared without regard to case; a durl
					// with no t attribute throws here.
					if (urlType.equalsIgnoreCase("MediaPlayer Thumbnails")) {
						curCam.mThumbnailUrl = urlValue;
						
					} else if (urlType.equalsIgnoreCase("Video 720")) {
						curCam.mVideoUrl = urlValue;
					}
				}

			}

			@Override
			public void endElement(String uri,
					String localName,
					String qName)
					throws SAXException {

				if (qName.equals("cam")) {

					if (curCam != null) {
						// The entry becomes a CamPoi only at its end tag, so all durl children
						// seen before that point are included.
						onPoiFound(createPoi(curCam));
					}
					
					// Clearing the entry here keeps durl tags that come after this cam from being
					// attached to it.
					curCam = null;
					
				}
			}

			@Override
			public void characters(char ch[], int start, int length) throws SAXException {

				if (curChars == null)
					curChars = new StringBuffer();

				curChars.append(new String(ch, start, length));
			}

		});
	}
	
	/**
	 * The video link becomes the poi url, and either link stays null if the cam had no matching
	 * durl.
	 */
	private static CamPoi createPoi(CamEntry cam) {
		
		CamPoi ret = new CamPoi(cam.getName(), cam.getLocation());
		ret.setUrl(cam.getVideoUrl());
		ret.setThumbNailUrl(cam.getThumbnailUrl());
		return ret;
	}
}
