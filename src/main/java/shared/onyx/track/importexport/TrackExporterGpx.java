/*
 * Writes a track to a `.gpx` file next to its name, and refuses tour files and previewed tracks.
 * `saveGPX` builds a `FileIo` in write mode whose `process` callback hands the output stream to
 * `saveToGPXStream`. That method walks the track points once, splitting them into track segments
 * at separator points and pulling named points out as waypoints. `gpxWritePoints` then prints each
 * group line by line through `println`. Point names and the track name go through `escapeXml`
 * before they are written.
 */
package shared.onyx.track.importexport;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import shared.onyx.io.FileIo;
import shared.onyx.langjava.StringTable;
import shared.onyx.track.Track;
import shared.onyx.track.TrackData;
import shared.onyx.track.TrackPoint;
import shared.onyx.util.DateHelper;
import shared.onyx.util.VectorNS;

/**
 * Diese Klasse stellt Funktionen zum Speichern von Strecken im GPX-Format zur Verfügung
 */
public class TrackExporterGpx {
	/**
	 * Speichert eine Strecke auf der Festplatte im GPX-Format
	 * 
	 * @param track Strecke
	 * @throws Exception
	 */
	public void saveGPX(final Track track) throws Exception {
		String track_name = track.getName();
		// Any name containing `.pk` is rejected before anything is written.
		if(track_name.indexOf(".pk")!=-1) {
			throw new Exception("Touren sind nicht speicherbar!");
		}
		// A track with no points produces no file at all.
		if(track.getPointCount()>0) {
			final String gpx_name = FileIo.removeExt(track_name)+".gpx";
			final FileIo fio = new FileIo(gpx_name, FileIo.MODE_WRITE) {
				@Override
                protected void process(final InputStream istream, final OutputStream ostream, final Object context) throws Exception {
					// `FileIo.process()` calls back here with the opened output stream, so the
					// writing happens inside `fio.process()`.
					saveToGPXStream(track, ostream);
				}
			};
			fio.process();
		}
	}

	private static void println(final OutputStreamWriter pstream, final String data) throws Exception {
		pstream.write(data, 0, data.length());
		// Every line ends with CRLF, whatever the platform.
		pstream.write("\r\n", 0, 2);
	}

	/**
	 * Escapes the characters with a special meaning in XML text
	 */
	private static String escapeXml(final String data) {
		// A null name passes through, and string concatenation then writes the text `null` into
		// the element.
		if(data == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder(data.length());
		for(int i=0; i<data.length(); i++) {
			final char c = data.charAt(i);
			// For example, `a<b & "c"` becomes `a&lt;b &amp; &quot;c&quot;`, and every other
			// character is copied unchanged.
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	private void gpxWritePoints(final OutputStreamWriter pstream, final VectorNS points, final boolean is_track, final boolean hasAlt) throws Exception {
		// Track points are wrapped in a `trkseg`, while waypoints are written as bare `wpt`
		// elements directly under `gpx`.
		final String tp_string = is_track ? "trkpt" : "wpt";
		if(is_track) {
			println(pstream,"   <trkseg>");
		}
		final int limit = points.size();
		for(int i=0; i<limit; i++) {
			final TrackPoint tp = (TrackPoint)points.elementAt(i);
			println(pstream,"      <"+tp_string+" lon=\""+tp.getLongitude()+"\" lat=\""+tp.getLatitude()+"\">");
			if(hasAlt) {
				println(pstream,"      <ele>"+tp.getAltitude()+"</ele>");
			}
			final String str_date = DateHelper.date2str(tp.getDate(), "-")+"T";
			final String str_time = DateHelper.time2str(tp.getDate(), ":")+"Z";
			println(pstream,"      <time>"+str_date+str_time+"</time>");
			if(tp.hasMetaInfo()) {
				if (tp.getMetaInfoText().length () > 0) {
					println(pstream,"      <name>"+escapeXml(tp.getMetaInfoText())+"</name>");
				}
			}

			// Heart rate is written only when positive, using the `gpxtpx` namespace declared in
			// the root element.
			int hr = tp.getHeartRate ();
			if (hr > 0)
			{
				println(pstream,"          <extensions>");
				println(pstream,"              <gpxtpx:TrackPointExtension>");
				println(pstream,"                  <gpxtpx:hr>"+hr+"</gpxtpx:hr>");
				println(pstream,"              </gpxtpx:TrackPointExtension>");
				println(pstream,"          </extensions>");
			}
			
			println(pstream,"      </"+tp_string+">");
		}
		if(is_track) {
			println(pstream,"   </trkseg>");
		}
	}

	private synchronized void saveToGPXStream(final Track track, final OutputStream ostream) throws Exception {
		
		// Previewed tracks cannot be exported, and this fails before any byte is written.
		if(track.isPreviewed()) {
			throw new RuntimeException(StringTable.mError_0088);
		} 
		
		// The writer uses UTF-8 to match the XML declaration; `close()` at the end flushes it, and
		// without that call buffered output could be lost.
		final OutputStreamWriter pstream = new OutputStreamWriter(ostream,"UTF-8");	
		final TrackData track_data = track.mTrackData;
		final int end = track_data.mPoints.size();
		final int startTrackPoints = 0;
		final int startWaypoints = 0;
		
		//daten
		println(pstream,"<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		println(pstream,"<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"ape@map\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:dklgpx=\"http://na.na.na/GPX/1/1\" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">");
		println(pstream,"<metadata>");
		println(pstream,"   <name>ape@map my Phone my Guide</name>");
		println(pstream,"</metadata>");
		println(pstream,"<trk>");
		println(pstream,"   <name>"+escapeXml(track.getPrintName())+"</name>");

		final VectorNS trkpts = new VectorNS();
		final VectorNS pois   = new VectorNS();
		final boolean hasAlt = track.containsAltitudeInfo();
		for(int i=startTrackPoints; i<end; i++) {
			final TrackPoint tp = track_data.mPoints.elementAt(i);
			// A separator flushes the current segment and starts the next one with a copy of the
			// separator point; if the first point is a separator, an empty `trkseg` is written.
			if(tp.isNewSegmentSeparator()) {
				gpxWritePoints (pstream, trkpts, true, hasAlt);
				trkpts.clear();
				final TrackPoint ntp = new TrackPoint(tp, null, null);
				trkpts.addElement(ntp);
			}
			else {
				// Points with non-empty meta text become waypoints and are left out of the track
				// segments.
				if(tp.hasMetaInfo()) {
					if (tp.getMetaInfoText().length () > 0) {
						pois.addElement(tp);
					} else {
						trkpts.addElement(tp);
					}
				} else {
					trkpts.addElement(tp);
				}
			}
		}
		// This flushes the last open segment, which holds the points after the final separator.
		gpxWritePoints (pstream, trkpts, true, hasAlt);
		println(pstream,"</trk>");
		// Waypoints are emitted after the track closes, using the same altitude flag as the track
		// points.
		gpxWritePoints (pstream, pois, false, hasAlt);
		println(pstream,"</gpx>");
		pstream.close();
	}

}
