/*
 * Builds line overlays from an XML file at construction time. A SAX handler turns each UserObject
 * element into one point record holding its ID, Name, Type and last Point and Elevation, and
 * onUserObjectFound groups records that share an ID. Once parsing ends, onParseFinished turns each
 * group into one LineOverlay. The handler keeps the current record, the collected text and the
 * current coordinate in fields, so Point, Elevation, Name and Type are expected inside a
 * UserObject. readNext then enumerates the finished overlays.
 */
package shared.onyx.map.overlay.importexport;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import shared.onyx.io.FileIo;
import shared.onyx.location.Coordinate;
import shared.onyx.location.ICoordinateConverter;
import shared.onyx.location.OverlayCoordinate;
import shared.onyx.map.overlay.AOverlay;
import shared.onyx.map.overlay.LineOverlay;
import shared.onyx.map.overlay.style.DrawingStyleDefinitions;
import shared.onyx.map.overlay.style.IDrawingStyleDefinitions;

public class OeamtcLoader extends AOverlayReader implements IOverlayReader {

	private IDrawingStyleDefinitions mStyles;
	/**
	 * Optional; when set, every Point is converted from its lon/lat attributes before it is
	 * stored.
	 */
	private ICoordinateConverter mCoordinateConverter;

	/**
	 * inits OeamtcLoader
	 */
	public OeamtcLoader(IDrawingStyleDefinitions styles, String fileName,
			ICoordinateConverter coordinateConverter) throws Exception {
		mStyles = styles;
		mCoordinateConverter = coordinateConverter;
		new FileIo(fileName) {

			@Override
			protected void process(InputStream istream, OutputStream os, Object context) throws Exception {
				fill(istream);
			}
		}.process();
	}

	/**
	 * Text collected since the most recent start tag. It is reset to null at every start tag, so
	 * Name and Type read only their own text.
	 */
	private StringBuffer				curChars				= null;
	/**
	 * Record being filled between the UserObject start and end tags. It is null outside one, so
	 * Point and Elevation tags there are ignored.
	 */
	private UserObject					curUserObject;
	// current coordinate
	private double						mLat;
	private double						mLon;
	private double						mAlt;
	/**
	 * all overlays
	 */
	public Vector<AOverlay>				mOverlays		= new Vector<AOverlay>();
	private Enumeration<AOverlay>		mCurrentEnumeration;

	@Override
	public AOverlay readNext() throws Exception {
		if (this.mCurrentEnumeration == null) {
			mCurrentEnumeration = mOverlays.elements();
		}
		if (mCurrentEnumeration.hasMoreElements()) {
			return mCurrentEnumeration.nextElement();
		} else {
			return null;
		}
	}

	@Override
	public void close() throws Exception {
	}

	static class UserObject {

		public long mId;
		public String mName;
		public String mType;
		public Coordinate mPoint;

		@Override
		public String toString() {
			return mId + " " + mPoint + " " + mType;
		}
	}

	/**
	 * Records grouped by ID; each group becomes one overlay.
	 */
	private Hashtable<Long, Vector<UserObject>> mObjectsHash = new Hashtable<Long, Vector<UserObject>>();

	// mapping from type to the number of that type used.
	private Hashtable<String, Integer>  mObjectTypes			= new Hashtable<String, Integer>();

	protected void onUserObjectFound(UserObject userObject) {
		// The first record with a given ID creates its list and later ones append to it, so each
		// group keeps document order.
		Vector<UserObject> objectList = mObjectsHash.get(userObject.mId);
		if (objectList == null) {
			objectList = new Vector<UserObject>();
			mObjectsHash.put(userObject.mId, objectList);
		}
		String entityType = userObject.mType;
		Integer countObj = mObjectTypes.get(entityType);
		int typeCount = countObj != null ? countObj.intValue() : 0;
		typeCount++;
		mObjectTypes.put(entityType, typeCount);
		objectList.addElement(userObject);
	}

	/**
	 * Returns null for an empty list. Otherwise it builds a LineOverlay with one point per record
	 * and takes the name and line style from the first record, even if later records have other
	 * types. A single record still yields a one-point line.
	 */
	private AOverlay toOverlay(Vector<UserObject> items) throws Exception {
		int size = items.size();
		LineOverlay lineOverlay = null;
		if (size > 0) {
			if (size == 1) {
				System.out.println("Single Point????");
			}
			String type = items.elementAt(0).mType;
			OverlayCoordinate[] points = new OverlayCoordinate[size];
			for (int i = 0; i < size; i++) {
				points[i] = new OverlayCoordinate(items.elementAt(i).mPoint);
			}
			lineOverlay = new LineOverlay();
			lineOverlay.mInfo = items.elementAt(0).mName;
			lineOverlay.mPoints = points;
			lineOverlay.mLineStyle = DrawingStyleDefinitions.getLineStyleThrow(mStyles, type);
		}
		return lineOverlay;

	}

	/**
	 * Hashtable key order is unspecified, so the overlays do not follow ID or file order.
	 */
	private void onParseFinished() throws Exception {
		// ok, we have all objects. Now create the overlays
		Enumeration<Long> keys = mObjectsHash.keys();
		while (keys.hasMoreElements()) {
			Long key = keys.nextElement();
			Vector<UserObject> overlayRaw = mObjectsHash.get(key);
			AOverlay ovl = toOverlay(overlayRaw);
			if (ovl != null) {
				mOverlays.addElement(ovl);
			}
		}
	}

	/**
	 * Joins the distinct type names with ", ", so two types give "A, B" in hashtable order.
	 */
	private String getAllUsedTypes() {
		StringBuffer allTypes = new StringBuffer();
		Enumeration<String> keys = mObjectTypes.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if (allTypes.length() > 0) {
				allTypes.append(", ");
			}
			allTypes.append(key);
		}
		return allTypes.toString();
	}

	private void fill(InputStream istr) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser saxParser = factory.newSAXParser();
		saxParser.parse(istr, new DefaultHandler() {

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				if (qName.equals("UserObject")) {
					// The coordinate resets for each UserObject, so an object without a Point gets
					// latitude and longitude 0, and one without an Elevation gets altitude 0.
					mLat = 0.0;
					mLon = 0.0;
					mAlt = 0.0;
					curUserObject = new UserObject();
					// Long.valueOf throws on a missing or non-numeric ID attribute, and since this
					// is not caught, the parse stops.
					curUserObject.mId = Long.valueOf(attributes.getValue("ID"));
				}
				if (curUserObject != null) {
					if (qName.equals("Point")) {
						mLat = Double.valueOf(attributes.getValue("lat"));
						mLon = Double.valueOf(attributes.getValue("lon"));

						// The converter takes and returns x before y, that is longitude first.
						if (mCoordinateConverter != null) {
							double[] convertedCoordinates = mCoordinateConverter.convertCoordinate(mLon, mLat);
							mLon = convertedCoordinates[0];
							mLat = convertedCoordinates[1];
						}
					} else if (qName.equals("Elevation")) {
						mAlt = Double.valueOf(attributes.getValue("MSL"));
					}
				}
				curChars = null;
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				try {
					if (qName.equals("UserObject")) {
						if (curUserObject != null) {
							// Only the last Point and Elevation seen inside the object are kept,
							// because each one overwrites the shared fields.
							curUserObject.mPoint = new Coordinate(mLat, mLon, (float) mAlt);
							onUserObjectFound(curUserObject);
						}
						curUserObject = null;
					} else if (qName.equals("Name")) {
						// An empty Name or Type element leaves curChars null; the resulting
						// exception is caught and printed below, and the field stays unset.
						curUserObject.mName = curChars.toString();
					} else if (qName.equals("Type")) {
						curUserObject.mType = curChars.toString();
					}
				} catch (Exception e) {
					System.out.println("ERROR: " + e);
					e.printStackTrace();
					System.out.println("curUserObject: " + curUserObject);
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				if (curChars == null) {
					curChars = new StringBuffer();
				}
				curChars.append(new String(ch, start, length));
			}
		});
		// handle all user objects now
		onParseFinished();

	}
}
