/*
 * Checks the tour providers and the SQL bounding-box finders against a local web stub and the test
 * database. The class-wide setup starts TourWebStub and points the JVM's HTTP proxy at it, so the
 * example host names in the feed URLs are answered from files under stubs/tourweb; it also
 * configures DbConnection. Teardown clears the proxy and stops the stub. Each provider test runs
 * parse, which builds a provider by its type code and collects every tour it stores, then checks
 * fields of those tours. The bounding-box test writes its own rows and removes them in a finally
 * block.
 */
package onyx.tour;

import static onyx.tour.TourTestSupport.insertTour;
import static onyx.tour.TourTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import onyx.db.DbConnection;
import shared.onyx.location.Coordinate;
import shared.onyx.track.tour.searchtypes.TourType;

/**
 * The rules the tour jobs rest on: what each provider reads from its source, and the bounding-box
 * searches of TourFinderSql and PoiFinderSql.
 */
public class TourRulesTest
{
	/**
	 * A per-class temporary folder, here holding only the stub's log file.
	 */
	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();

	/**
	 * The stub process, kept so stop can destroy it.
	 */
	private static Process sStub;

	@BeforeClass
	public static void start() throws Exception
	{
		// startWebStub also records the stub's port in TourTestSupport.sPort, which the next lines
		// read.
		sStub = TourTestSupport.startWebStub(sTmp.newFile("stub.log"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + TourTestSupport.sPort);
		// Same user, password, host and database that TourTestSupport.sql uses over JDBC.
		DbConnection.setup("onyx", "onyx", "localhost", "apemap");
	}

	@AfterClass
	public static void stop()
	{
		// Cleared so later tests in the same JVM don't send HTTP to the stopped stub.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		sStub.destroy();
	}

	/**
	 * Runs one provider over url and returns the tours it hands to saveTour, in the order they
	 * were saved. The storage keeps nothing else, and its other two methods do nothing.
	 */
	private static List<TourDetailed> parse(String type, String url) throws Exception
	{
		final List<TourDetailed> found = new ArrayList<TourDetailed>();
		ITourProvider provider = TourProviderBase.create(type);
		provider.setFilter(null);
		provider.setStorage(new ITourStorage()
		{
			public boolean saveTour(TourDetailed tour)
			{
				return found.add(tour);
			}

			public void verfiyTourDestinationFiles(Tour tour)
			{
			}

			public void printStatistics()
			{
			}
		});
		provider.parse(new URL(url));
		return found;
	}

	@Test
	public void geocoachingFeed() throws Exception
	{
		List<TourDetailed> tours = parse("GC", "http://geocoaching.example/rss/touren.xml");
		assertEquals(2, tours.size());
		TourDetailed t = tours.get(0);
		// Fields are joined into one string so a failure shows all of them at once.
		assertEquals("GC004711|Igls|210|850|1|0", t.mId + "|" + t.mRegion + "|" + t.mDuration + "|" + t.mAlt + "|" + t.mDifficulty + "|" + t.mExperience);
		assertEquals(TourType.TYPE_WANDERN.getValue(), t.mType);
		assertEquals(30, t.mTrack.getTrackPointCount());
		assertEquals("[http://geocoaching.example/bilder/gc1.png]", t.mImageUrls.toString());
		assertEquals("http://geocoaching.example/bilder/gc_profil.png", t.mHeightProfileImage.toString());
		assertTrue(t.mDescription, t.mDescription.startsWith("Vom Parkplatz") && !t.mDescription.contains("Bilder"));
		// no usable difficulty: the harder of ascent (schwer) and descent (mittel)
		t = tours.get(1);
		assertEquals(TourType.TYPE_SKITOUREN.getValue() + "|0|2", t.mType + "|" + t.mDifficulty + "|" + t.mExperience);
		assertNull(t.mHeightProfileImage);
	}

	@Test
	public void alpintourenExportWithGpxTrack() throws Exception
	{
		List<TourDetailed> tours = parse("AT", "http://alpintouren.example/export/touren.xml");
		assertEquals(1, tours.size());
		TourDetailed t = tours.get(0);
		assertEquals("AT001234|270|420|1|2", t.mId + "|" + t.mDuration + "|" + t.mAlt + "|" + t.mDifficulty + "|" + t.mExperience);
		assertEquals(TourType.TYPE_KLETTERSTEIG.getValue(), t.mType);
		assertEquals("[Fels, Steig]", t.mWegBeschaffenheiten.toString());
		assertEquals(6, t.mTrack.getTrackPointCount());
		assertEquals(47.306, t.mLocation.getLatitude(), 1e-9);
		// the GPX waypoint became a navigation POI and left the track
		assertEquals(0, t.mTrack.getWayPointCount());
		assertEquals("Hafelekarspitze", t.getPoi(0).getName());
		assertTrue(t.getPoi(0).getNaviPoint());
		assertTrue(t.mDescription, t.mDescription.contains("Start:Bergstation Seegrube{nl}\n"));
	}

	@Test
	public void gpsToursFeedAndKmlPages() throws Exception
	{
		List<TourDetailed> tours = parse("GT", "http://gpstours.example/feed/touren.xml");
		// the Motorrad entry of the feed is left out
		assertEquals(1, tours.size());
		TourDetailed t = tours.get(0);
		assertEquals("GT000321|165|350|1|2", t.mId + "|" + t.mDuration + "|" + t.mAlt + "|" + t.mDifficulty + "|" + t.mExperience);
		assertEquals(TourType.TYPE_BIKEN.getValue(), t.mType);
		assertEquals("http://gpstours.example/touren/321", t.mWebUrl);
		assertEquals(1, t.getImageCount());
		assertEquals(47.42, t.mLocation.getLatitude(), 1e-9);
		// KML coordinates are lon,lat for the track and for the POIs
		Coordinate poi = t.getPoi(0).getLocation();
		assertEquals("Seehof 47.4301 11.7052", t.getPoi(0).getName() + " " + poi.getLatitude() + " " + poi.getLongitude());
	}

	@Test
	public void fileToursOfAFolder() throws Exception
	{
		// A file: URL to the example folder, resolved from the working directory, so the test must
		// run from the project root.
		List<TourDetailed> tours = parse("FI", "file:" + new File("src/main/resources/onyx/tour/example/tours").getAbsolutePath());
		assertEquals(1, tours.size());
		TourDetailed t = tours.get(0);
		assertEquals("FI000001|FI|60|120", t.mId + "|" + t.mQuelle + "|" + t.mDuration + "|" + t.mAlt);
		assertEquals(39, t.mTrack.getTrackPointCount());
		assertEquals(47.24, t.mLocation.getLatitude(), 1e-9);
		assertEquals("Gasthaus am See 840.0", t.getPoi(0).getName() + " " + t.getPoi(0).getLocation().getAltitude());
	}

	@Test
	public void boundingBoxSearches() throws Exception
	{
		// Nord lies 0.045 degrees north of Mitte and Ost 0.40 degrees east, so only Ost falls
		// beyond the 10 km radius.
		insertTour("BB0000001", "Box Mitte", 48.90, 15.90);
		insertTour("BB0000002", "Box Nord", 48.945, 15.90);
		insertTour("BB0000003", "Box Ost", 48.90, 16.30);
		// Removes rows left by an earlier run so the INSERT with fixed ids cannot clash. TESTBB
		// plus seven underscores matches these 13-character ids.
		sql("DELETE FROM poi WHERE id LIKE 'TESTBB_______'");
		sql("INSERT INTO poi (id,quelle,name,latitude,longitude) VALUES ('TESTBB0000001','TEST','in',48.90,15.90),"
				+ "('TESTBB0000002','TEST','margin',48.955,15.90),('TESTBB0000003','TEST','out',48.97,15.90)");
		try
		{
			// 10 km around the centre: about 0.0926 degrees each way
			List<String> ids = new ArrayList<String>();
			for(Tour t : TourFinderSql.findTour(48.90, 15.90, 10, null, 0, 0, 0, 0, null))
				ids.add(t.mId);
			assertTrue(ids.toString(), ids.contains("BB0000001") && ids.contains("BB0000002"));
			assertFalse(ids.toString(), ids.contains("BB0000003"));

			// the POI box is widened by 0.01 degrees on every side
			List<String> names = new ArrayList<String>();
			// Worked numbers: the box 48.85 to 48.95 widens to 48.84 to 48.96, so margin at 48.955
			// falls inside and out at 48.97 outside.
			for(PointOfInterest p : new PoiFinderSql("").getPois(new Coordinate(48.95, 15.85, 0), new Coordinate(48.85, 15.95, 0), 30))
				names.add(p.getName());
			assertTrue(names.toString(), names.contains("in") && names.contains("margin"));
			assertFalse(names.toString(), names.contains("out"));
		}
		finally
		{
			// Runs even when an assertion fails, so the fixed ids are free for the next run.
			sql("DELETE FROM tour WHERE id LIKE 'BB000000_'");
			sql("DELETE FROM poi WHERE id LIKE 'TESTBB_______'");
		}
	}
}
