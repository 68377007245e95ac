/*
 * Turns SAX parse events into calls on AbstractImporter. A trk start and end bracket a track, and
 * each trkseg starts a segment. The point fields collected between a trkpt or wpt start tag and
 * its end tag become a track point or a waypoint. When a child element ends, the text gathered in
 * content is copied into the matching field.
 */
package shared.onyx.track.importexport;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import shared.onyx.track.TrackParameters;

/**
 * Reads GPX as TrackExporterGpx writes it: trk, trkseg, trkpt and wpt with ele, time, name, desc
 * and type. Other elements are skipped.
 */
public class GpxImporter extends AbstractImporter {

   public GpxImporter(TrackParameters parameters) {
       super(parameters);
   }

   /**
    * Tags are matched on qName with any prefix removed, so "gpx:trkpt" and "trkpt" both become
    * "trkpt"; the localName argument is not used.
    */
   private static String localName(String qName) {
       int idx = qName.indexOf(':');
       return idx >= 0 ? qName.substring(idx + 1) : qName;
   }

   private static String trimmed(String text) {
       return text == null ? null : text.trim();
   }

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
       content = null;
       String tag = localName(qName);
       if (tag.equals("trk")) {
           startTrack();
       }
       else if (tag.equals("trkseg")) {
           onTrackSegmentStart();
       }
       else if (tag.equals("trkpt") || tag.equals("wpt")) {
           latitude = attributes.getValue("lat");
           longitude = attributes.getValue("lon");
           // The point fields are reset at the start of each point, so a point without ele or time
           // does not take the previous point's values.
           altitude = DEFAULT_ALTITUDE;
           time = null;
           name = null;
           description = null;
           waypointType = null;
       }
   }

   @Override
   public void endElement(String uri, String localName, String qName) throws SAXException {
       String tag = localName(qName);
       if (tag.equals("trkpt")) {
           insertTrackPoint(getTrackPoint());
       }
       else if (tag.equals("wpt")) {
           addWaypoint();
       }
       else if (tag.equals("trk")) {
           onTrackEnd();
       }
       else if (tag.equals("ele")) {
           altitude = trimmed(content);
       }
       else if (tag.equals("time")) {
           time = trimmed(content);
       }
       else if (tag.equals("name")) {
           // This matches under any parent, so a name directly inside trk also sets name.
           name = trimmed(content);
       }
       else if (tag.equals("desc")) {
           description = trimmed(content);
       }
       else if (tag.equals("type")) {
           waypointType = trimmed(content);
       }
       content = null;
   }

   @Override
   public void endDocument() throws SAXException {
       onFileEnd();
   }
}
