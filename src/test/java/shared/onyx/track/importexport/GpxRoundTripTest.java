/*
 * Builds a track of four track points and one named point, saves it as GPX, reads it back as GPX,
 * then saves that as .trk into memory and reads it again. Each stage is compared through
 * describe's text form. For the run, the default time zone is switched to one away from UTC and
 * restored in finally. A namespace-aware DOM parse also checks that the heart rate reaches the
 * file.
 */
package shared.onyx.track.importexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import shared.onyx.location.Coordinate;
import shared.onyx.track.Track;
import shared.onyx.track.TrackFormat;
import shared.onyx.track.TrackParameters;
import shared.onyx.track.TrackPoint;
import shared.onyx.track.TrackPointMetaInfo;

/**
 * A track saved as GPX (TrackExporterGpx) loads back as importtours reads GPX, is saved as .trk
 * as the tour storage does and read again as unpacktour does, with the same points each time.
 */
public class GpxRoundTripTest
{
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * Base time in seconds. Points are stamped T0 plus an offset, and describe prints that offset.
	 */
	private static final long T0 = 1700000000L;

	/**
	 * Builds one text line for a track. Each track point becomes lat,lon,alt, plus the offset in
	 * seconds from T0 when withTime holds: getTimeStamp divided by 1000, minus T0, gives 60 for
	 * the second point. ',new' marks where a segment starts, then each waypoint follows with its
	 * text.
	 */
	private static String describe(Track t, boolean withTime)
	{
		StringBuilder sb = new StringBuilder();
		for (TrackPoint tp : t.getTrackPoints())
			sb.append(tp.getLatitude()).append(',').append(tp.getLongitude()).append(',').append(tp.getAltitude())
					.append(withTime ? "," + (tp.getTimeStamp() / 1000 - T0) : "").append(tp.isNewSegmentSeparator() ? ",new" : "").append(';');
		sb.append(" wpt:");
		for (TrackPoint tp : t.getWayPoints())
			sb.append(tp.getLatitude()).append(',').append(tp.getLongitude()).append(',').append(tp.getMetaInfoText()).append(';');
		return sb.toString();
	}

	@Test
	public void gpxLoadsBackWithSamePoints() throws Exception
	{
		TimeZone tz = TimeZone.getDefault();
		// away from UTC, so the "Z" times of the GPX must be read as UTC
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"));
		try
		{
			File gpx = new File(mTmp.getRoot(), "tour.gpx");
			Track track = new Track(new TrackParameters(), "file://" + gpx.getPath());
			TrackPoint first = new TrackPoint(new Coordinate(47.1, 12.1, 1000f), null, null, T0);
			first.mHeartRate = 120;
			track.addTrackPointNativ(first);
			track.addTrackPointNativ(new TrackPoint(new Coordinate(47.101, 12.101, 1010f), null, null, T0 + 60));
			TrackPoint seg = new TrackPoint(new Coordinate(47.102, 12.102, 1020f), null, null, T0 + 120);
			// This point starts a new segment, so the expected text shows it with ',new'.
			seg.mMetaInfo = TrackPointMetaInfo.createCommandMetaInfo("#CMDNewSegment");
			track.addTrackPointNativ(seg);
			track.addTrackPointNativ(new TrackPoint(new Coordinate(47.103, 12.103, 1030f), null, null, T0 + 180));
			// A named point, expected back among the waypoints rather than the track points, even
			// though its time lies between the second and third.
			track.addTrackPointNativ(new TrackPoint(new Coordinate(47.1015, 12.1015, 1015f), "Alm Huette", null, T0 + 90));
			track.save(3);
			assertTrue(gpx.exists());
			// the heart rate extension's prefix is declared, so a namespace-aware parser takes the file
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			assertEquals("120", factory.newDocumentBuilder().parse(gpx).getElementsByTagNameNS("*", "hr").item(0).getTextContent());

			String expected = "47.1,12.1,1000.0,0;47.101,12.101,1010.0,60;47.102,12.102,1020.0,120,new;47.103,12.103,1030.0,180;"
					+ " wpt:47.1015,12.1015,Alm Huette;";
			Track fromGpx;
			try (InputStream is = new FileInputStream(gpx))
			{
				// Read through the GPX format with its own parameters, not the default ones used
				// for .trk.
				fromGpx = new Track(new TrackParameters(false, TrackFormat.FORMAT_GPX, false), is);
			}
			assertEquals(expected, describe(fromGpx, true));

			ByteArrayOutputStream trk = new ByteArrayOutputStream();
			fromGpx.save(trk, 3);
			Track fromTrk = new Track(new TrackParameters(), new ByteArrayInputStream(trk.toByteArray()));
			// Times are left out here; positions, altitudes, segment marks and waypoints must
			// match.
			assertEquals(describe(fromGpx, false), describe(fromTrk, false));
		}
		finally
		{
			// Restores the zone so later tests run under the JVM's usual default.
			TimeZone.setDefault(tz);
		}
	}
}
