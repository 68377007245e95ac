/*
 * Base for SAX handlers that turn a track file into the points and waypoints of a given Track.
 * load stores the target track and parses the stream with this handler, after switching off
 * external entity and DTD loading. Subclasses gather element text through characters and set the
 * protected latitude, longitude, altitude, time, name and description strings; createLocation
 * turns these into a TrackPoint, which getTrackPoint or addWaypoint then validate. onTrackStart
 * must run after load and before any segment or point call, because it creates the per-track
 * counters and binds them to the target track. insertTrackPoint appends points, widens the track's
 * bounding corners and tags the first point of each segment after the first.
 */
package shared.onyx.track.importexport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import shared.onyx.location.Coordinate;
import shared.onyx.track.Track;
import shared.onyx.track.TrackParameters;
import shared.onyx.track.TrackPoint;
import shared.onyx.track.TrackPointMetaInfo;
import shared.onyx.util.DateHelper;
import shared.onyx.util.StringHelper;

/**
 * Base class for SAX based importers parsing track files, converting them into a Track.
 */
abstract class AbstractImporter extends DefaultHandler {

   /**
    * Receives every inserted point and waypoint; load sets it and onTrackStart binds it into
    * trackData.
    */
   protected Track trackToFill;
   /**
    * Stays true from a segment start until the next inserted point, so only that one point gets
    * the new-segment marker.
    */
   private boolean mHasNewSegment;

   protected static final String DEFAULT_ALTITUDE = "0";

   private TrackData trackData;

   /**
    * Text is only ever appended here, so text from earlier elements stays in front until a
    * subclass sets this back to null.
    */
   protected String content;

   // Location elements
   protected String name;
   protected String description;
   protected String category;
   protected String latitude;
   protected String longitude;
   protected String altitude;
   protected String time;

   protected String waypointType;

   private TrackParameters trackParameters;

   /**
    * Per-track counters; the Track built in the constructor is replaced with trackToFill straight
    * after, in onTrackStart.
    */
   private static class TrackData {
       Track track;
       int numberOfSegments = 0;
       TrackPoint lastLocationInCurrentSegment;
       int numberOfLocations = 0;
       long importTime = System.currentTimeMillis();

       public TrackData(TrackParameters trackParameters) {
           track = new Track(trackParameters, "Trackname");
       }
   }

   protected AbstractImporter(TrackParameters parameters) {
       this.trackParameters = parameters;
   }

   // ================================================================
   // SAXImporter
   // ================================================================


   @Override
   public void characters(char[] ch, int start, int length) throws SAXException {
       // SAX may deliver one element's text in several calls, so the chunks are joined rather than
       // replaced.
       String newContent = new String(ch, start, length);
       if (content == null) {
           content = newContent;
       }
       else {
           content = content + newContent;
       }
   }

   public void load(Track track, InputStream inputStream) throws SAXException, IOException, ParserConfigurationException {
       trackToFill = track;
       SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
       disableExternalEntities(saxParserFactory);

       SAXParser saxParser = saxParserFactory.newSAXParser();

       // A SAXException passes through unchanged, while an IOException is printed first and then
       // rethrown.
       try {
           saxParser.parse(inputStream, this);
       }
       catch (SAXException e) {
           throw e;
       }
       catch (IOException e) {
           handleException(e);
           throw e;
       }

   }

   // Keep the parser from resolving external entities; features unknown to the parser are skipped.
   private static void disableExternalEntities(SAXParserFactory saxParserFactory) {
       String[] features = {
               "http://xml.org/sax/features/external-general-entities",
               "http://xml.org/sax/features/external-parameter-entities",
               "http://apache.org/xml/features/nonvalidating/load-external-dtd"
       };
       // Each feature is set on its own, so one name the parser does not know cannot stop the
       // others from being switched off.
       for (String feature : features) {
           try {
               saxParserFactory.setFeature(feature, false);
           }
           catch (Exception e) {
               // not supported by this parser
           }
       }
   }

   /**
    * Hook called at the end of a file. Subclasses may override it, e.g. to filter
    * invalid or duplicate locations at the end of the filled Track.
    */
   protected void onFileEnd() {

   }

   public void startTrack() throws SAXException {
       onTrackStart();
   }

   protected void onTrackStart() throws SAXException {
       // Must follow load, since the new TrackData is pointed at trackToFill; a fresh instance
       // resets the segment and point counts for each track.
       trackData = new TrackData(trackParameters);
       trackData.track = trackToFill;
   }

   protected void onTrackEnd() {
       if (name != null) {

       }
       if (description != null) {

       }

       if (category != null) {

       }
   }

   protected void onTrackSegmentStart() {
       // insertTrackPoint reads this count to tell the first segment (count 1), which gets no
       // marker, from later ones.
       trackData.numberOfSegments++;
       mHasNewSegment = true;
       if (trackData.numberOfSegments > 1 &&
               trackData.lastLocationInCurrentSegment != null) {

       }
       // Cleared so that getTrackPoint records the first location of the new segment afresh.
       trackData.lastLocationInCurrentSegment = null;
   }

   protected void addWaypoint() throws SAXException {
       TrackPoint location = createLocation();
       // A missing coordinate string (createLocation returns null) and a point that fails isValid
       // both end the parse with a SAXException.
       if (location == null || !location.isValid()) {
           throw new SAXException(createErrorMessage("Invalid location detected: " + location));
       }
       // Name and description are joined with " - " as the waypoint's info text, and the waypoint
       // also carries the track's name.
       String info = StringHelper.concatStrings2(name, description, " - ");
       TrackPoint tp = new TrackPoint(location, info, trackToFill.getName());
       trackToFill.mTrackData.mWaypoints.addElement(tp);
   }


   protected TrackPoint getTrackPoint() throws SAXException {
       TrackPoint location = createLocation();
       if (location == null || !location.isValid()) {
           throw new SAXException(createErrorMessage("Invalid location detected: " + location));
       }
       if (trackData.numberOfSegments > 1 &&
               trackData.lastLocationInCurrentSegment == null) {
       }
       trackData.lastLocationInCurrentSegment = location;
       return location;
   }

   protected void insertTrackPoint(TrackPoint tp) throws SAXException {
       trackData.numberOfLocations++;
       if (mHasNewSegment && trackData.numberOfSegments > 1) {
           // Example: with two segments, the first point inserted after the second segment starts
           // gets this marker, and the later points of that segment do not.
           tp.mMetaInfo = TrackPointMetaInfo.createCommandMetaInfo("#CMDNewSegment");
           mHasNewSegment = false;
       }
       // Each point widens the stored top-left and bottom-right corners before it is appended.
       trackToFill.mTrackData.mTopLeft.topleft(tp); // set boundaries first
       trackToFill.mTrackData.mBottomRight.bottomright(tp);
       trackToFill.mTrackData.mPoints.addElement(tp);
   }

   /**
    * Subclasses may override this to add context from the exception; here the message is returned
    * as given.
    */
   protected String createErrorMessage(String message, Exception e) {
       return message;
   }

   protected String createErrorMessage(String message) {
       return createErrorMessage(message, null);
   }

   private TrackPoint createLocation() throws SAXException {
       double longitudeValue, latitudeValue;
       long timeValue;
       double altitudeValue;

       // Altitude is required as well; a subclass can supply DEFAULT_ALTITUDE when a file has
       // none.
       if (latitude == null ||
               longitude == null ||
               altitude == null) {
           return null;
       }
       try {
           longitudeValue = Double.parseDouble(longitude);
           latitudeValue = Double.parseDouble(latitude);
           altitudeValue = Double.parseDouble(altitude);
       }
       catch (NumberFormatException e) {
           throw new SAXException(createErrorMessage("Unable to parse longitude latitude altitude: " + longitude + "," + latitude + "," + altitude));
       }
       // A missing time gives timestamp 0, while a time that DateHelper cannot parse, reported as
       // null or as an IllegalArgumentException, ends the parse.
       if (time == null) {
           timeValue = 0L;
       }
       else {
           try {
               Date timeValueObj = DateHelper.createDateFromXml(time);
               if (timeValueObj == null) {
                   throw new IllegalArgumentException("createDateFromXml()==null");
               }
               else {
                   timeValue = timeValueObj.getTime();
               }
           }
           catch (IllegalArgumentException e) {
               throw new SAXException(createErrorMessage("Unable to parse time: " + time, e));
           }
       }
       return createLocation(latitudeValue, longitudeValue, altitudeValue, timeValue);
   }

   private TrackPoint createLocation(double latitudeValue, double longitudeValue,
                                double altitudeValue, long timeValue) {
       // Altitude is narrowed to float for the Coordinate, and the new point has no info text or
       // track name.
       Coordinate coord = new Coordinate(latitudeValue, longitudeValue, (float) altitudeValue);
       TrackPoint location = new TrackPoint(coord,null,null);
       location.setTimeStamp(timeValue);
       return location;
   }


   // ================================================================
   // private
   // ================================================================

   private void handleException(Exception e) {
       // Only prints the stack trace; load still rethrows the exception afterwards.
       e.printStackTrace();
   }
}
