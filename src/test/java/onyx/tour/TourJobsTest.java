/*
 * Runs each tour job of legacy through CliRunner with -srv and proxy JVM options. Its database
 * work goes to the local MariaDB, and its HTTP requests reach the web stub process started once
 * for the class. Tests seed the rows they need with sql and insertTour, and check the outcome
 * through query and the files written under a temporary storage folder. They delete their own
 * rows, several in a finally block, so a failed assertion leaves no data behind. importtours is
 * covered for the GC, GT, FI and AT sources, along with verifytours, listtouren, setfreietouren,
 * wiki and unpacktour.
 */
package onyx.tour;

import static onyx.tour.TourTestSupport.SRV;
import static onyx.tour.TourTestSupport.insertTour;
import static onyx.tour.TourTestSupport.proxy;
import static onyx.tour.TourTestSupport.query;
import static onyx.cli.CliRunner.read;
import static onyx.tour.TourTestSupport.sql;
import static onyx.tour.TourTestSupport.storage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import onyx.cli.CliRunner;
import onyx.cli.actions.legacy.exec.TourGrouper;
import onyx.db.DbConnection;
import shared.onyx.location.Coordinate;

/**
 * The tour jobs of `legacy`, each started as its users start it, against the MariaDB of
 * .ci/db-setup.sh and the web stand-in stubs/TourWebStub.java (reached through http.proxyHost).
 */
public class TourJobsTest
{
	/**
	 * A class-level folder for the stub log, which must outlive the per-test folders.
	 */
	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private static Process sStub;

	@BeforeClass
	public static void startStub() throws Exception
	{
		sStub = TourTestSupport.startWebStub(sTmp.newFile("stub.log"));
	}

	@AfterClass
	public static void stopStub()
	{
		sStub.destroy();
	}

	/**
	 * Builds "legacy", the given arguments, then "-srv SRV"; e.g. legacy("listtouren") runs legacy
	 * listtouren -srv SRV.
	 */
	private static String legacy(String... args) throws Exception
	{
		String[] all = new String[args.length + 3];
		all[0] = "legacy";
		System.arraycopy(args, 0, all, 1, args.length);
		all[args.length + 1] = "-srv";
		all[args.length + 2] = SRV;
		return CliRunner.runWith(proxy(), null, all);
	}

	@Test
	public void importtoursGcBothStoragesAndNewOnly() throws Exception
	{
		// Removing rows left by earlier runs lets the first import report exactly two added tours.
		sql("DELETE FROM tour WHERE id IN ('GC004711','GC004712')");
		sql("DELETE FROM poi WHERE id LIKE 'TESTGC4711_%'");
		// no description, one image in poi.dir; the second name needs XML escaping
		sql("INSERT INTO poi (id,quelle,name,latitude,longitude,altitude,url,imagecount) VALUES "
				+ "('TESTGC4711_0000001','TEST','Almhuette',47.2251,11.4151,1300,'',1),"
				+ "('TESTGC4711_0000002','TEST','Stall & Tenne',47.2246,11.4274,1300,'',0)");
		try
		{
			// Gives the first POI the stored image its imagecount of 1 refers to.
			poiImage(mTmp.getRoot());
			String url = "http://geocoaching.example/rss/touren.xml";
			String out = legacy("importtours", "GC", url, storage(mTmp.getRoot(), "apemap").getPath());
			assertTrue(out, out.contains("Tours added     2"));
			assertEquals(Arrays.asList("Patscherkofel Rundweg|210|850"),
					query("SELECT CONCAT(name,'|',dauerm,'|',hoehem) FROM tour WHERE id='GC004711'"));
			// The package folder splits the id: GC004711 goes to GC/0047/11.
			assertTrue(new File(mTmp.getRoot(), "out/packet/apemap/GC/0047/11/GC004711.pk").isFile());

			// newonly=1 on an unchanged feed must neither add nor update any tour.
			out = legacy("importtours", "GC", url, storage(mTmp.getRoot(), "apemap").getPath(), "newonly=1");
			assertTrue(out, out.contains("Tours added     0") && out.contains("Tours updated   0"));

			File dir = mTmp.newFolder("file");
			poiImage(dir);
			// The "file" storage writes a folder per tour with a tour.xml, not a package.
			legacy("importtours", "GC", url, storage(dir, "file").getPath());
			String xml = read(new File(dir, "out/GC004711/tour.xml"));
			assertTrue(xml, xml.contains("<duration>210</duration>") && xml.contains("<name>Almhuette</name>"));
			assertTrue(xml, xml.contains("<image  url=\"poi_image0_0.png\"/>"));
			assertTrue(xml, xml.contains("<name>Stall &amp; Tenne</name>"));
			assertTrue(new File(dir, "out/GC004711/poi_image0_0.png").isFile());
			assertTrue(new File(dir, "out/GC004711/image0.png").isFile());
			// the made-up SRTM tile fills in the altitudes the feed leaves out
			assertTrue(read(new File(dir, "out/GC004711/tour.trk")).contains("(47.23,11.41,1000.0)"));
		}
		finally
		{
			sql("DELETE FROM poi WHERE id LIKE 'TESTGC4711_%'");
		}
	}

	private static void poiImage(File storageDir) throws Exception
	{
		// Copies a PNG from the stub's file tree to poi/<folder of the POI id>/image0.png under
		// the given storage root.
		File image = new File(storageDir, "poi/" + TourProviderBase.getFolderPoi("TESTGC4711_0000001") + "/image0.png");
		image.getParentFile().mkdirs();
		Files.copy(new File("stubs/tourweb/upload.wikimedia.org/wikipedia/commons/hausberg.png").toPath(), image.toPath());
	}

	@Test
	public void importtoursGtAndNewOnly() throws Exception
	{
		sql("DELETE FROM tour WHERE id IN ('GT000321','GT000322')");
		String url = "http://gpstours.example/feed/touren.xml";
		String props = storage(mTmp.getRoot(), "apemap").getPath();
		legacy("importtours", "GT", url, props);
		// Only GT000321 is stored, carrying the change date from the feed; GT000322 is not.
		assertEquals(Arrays.asList("GT000321|2011-05-07"),
				query("SELECT CONCAT(id,'|',DATE(changed)) FROM tour WHERE id IN ('GT000321','GT000322')"));
		assertTrue(new File(mTmp.getRoot(), "out/packet/apemap/GT/0003/21/GT000321.pk").isFile());

		String out = legacy("importtours", "GT", url, props, "newonly=1");
		// On the second run no ids are left to import.
		assertTrue(out, out.contains("mIdsToImport: 0"));
	}

	@Test
	public void importtoursFiFromExampleFolder() throws Exception
	{
		sql("DELETE FROM tour WHERE id='FI000001'");
		// A file: URL to the example tours folder in the resources.
		String src = "file:" + new File("src/main/resources/onyx/tour/example/tours").getAbsolutePath();
		legacy("importtours", "FI", src, storage(mTmp.getRoot(), "apemap").getPath());
		assertEquals(Arrays.asList("Lanser See Runde"), query("SELECT name FROM tour WHERE id='FI000001'"));
		// '#' and '/' of the formatted description reach the row
		String description = query("SELECT description FROM tour WHERE id='FI000001'").get(0);
		assertTrue(description, description.contains("<font color=#0686FF>Einkehr:</font>"));
		assertTrue(new File(mTmp.getRoot(), "out/packet/apemap/FI/0000/01/FI000001.pk").isFile());
	}

	@Test
	public void verifytoursReportsAndDeletesToursWithoutFiles() throws Exception
	{
		insertTour("VT0000001", "Verify Tour", 47.5, 12.5);
		File props = storage(mTmp.getRoot(), "apemap");
		// the packages of every other stored tour are present, so only the test's tour is missing
		List<String> others = query("SELECT id FROM tour WHERE id<>'VT0000001' AND LENGTH(id)>=5");
		for(String id : others)
		{
			File pk = new File(mTmp.getRoot(), "out/packet/apemap/" + TourProviderBase.getFolderTour(id) + "/" + id + ".pk");
			pk.getParentFile().mkdirs();
			pk.createNewFile();
		}

		String out = legacy("verifytours", props.getPath());
		assertTrue(out, out.contains("ERR VT0000001 missing: "));
		// Without "delete" the job only reports, and the row stays.
		assertEquals(1, query("SELECT id FROM tour WHERE id='VT0000001'").size());

		legacy("verifytours", props.getPath(), "delete");
		assertEquals(0, query("SELECT id FROM tour WHERE id='VT0000001'").size());
		// The delete removes only the missing tour, so the count of the others is unchanged.
		assertEquals(others.size(), query("SELECT id FROM tour WHERE LENGTH(id)>=5").size());
	}

	@Test
	public void listtourenPrintsStoredTours() throws Exception
	{
		insertTour("LT0000001", "Listed Tour", 47.5, 12.6);
		String out = legacy("listtouren");
		// The fields print as aligned label and value lines.
		assertTrue(out, out.contains("tour: Id:              LT0000001\nQuelle:          TE\nName:            Listed Tour"));
		sql("DELETE FROM tour WHERE id='LT0000001'");
	}

	@Test
	public void setfreietourenPicksToursRoundRobinOverClusters() throws Exception
	{
		// three 5 km clusters holding 4, 2 and 1 tours
		double[][] pos = { { 48.50, 9.00 }, { 48.501, 9.001 }, { 48.502, 9.002 }, { 48.503, 9.003 }, { 48.70, 9.00 },
				{ 48.701, 9.001 }, { 48.90, 9.00 } };
		for(int i = 0; i < pos.length; i++)
			insertTour("FT000000" + i, "Free Tour " + i, pos[i][0], pos[i][1]);
		try
		{
			// simu must leave the freietour flags as they were.
			String before = query("SELECT GROUP_CONCAT(id ORDER BY id) FROM tour WHERE freietour=1").toString();
			String out = legacy("setfreietouren", "simu");
			assertTrue(out, out.contains("SIMU"));
			assertEquals(before, query("SELECT GROUP_CONCAT(id ORDER BY id) FROM tour WHERE freietour=1").toString());

			out = legacy("setfreietouren", "save");
			// The quota is the number after "Touren-Frei     :" in the output; picked counts the
			// tour blocks that follow.
			int quota = Integer.parseInt(out.replaceAll("(?s).*Touren-Frei     : (\\d+).*", "$1"));
			int picked = out.split("\ntour: ").length - 1;
			// At least one tour is expected even if the quota is 0.
			assertEquals(Math.max(1, quota), picked);
			assertEquals(picked, query("SELECT id FROM tour WHERE freietour=1").size());

			// round robin: a cluster with tours left is at most one free tour behind any other
			DbConnection.setup("onyx", "onyx", "localhost", "apemap");
			Map<String, String> free = new HashMap<String, String>();
			for(String row : query("SELECT CONCAT(id,'|',freietour) FROM tour"))
				free.put(row.substring(0, row.lastIndexOf('|')), row.substring(row.lastIndexOf('|') + 1));
			Hashtable<String, TourGrouper.TourCluster> clusters = new TourGrouper(new Coordinate(54.3455703096197, 4.1748046886608, 0),
					new Coordinate(46.2, 16.4, 0), 5).process(TourFinderSql.findTour(true, 0, 0, 0, null, 0, 0, 0, 0, null));
			int max = 0;
			Map<String, Integer> count = new HashMap<String, Integer>();
			for(TourGrouper.TourCluster c : clusters.values())
			{
				int n = 0;
				for(Tour t : c.mTouren)
					n += "1".equals(free.get(t.mId)) ? 1 : 0;
				count.put(c.mAddress, n);
				max = Math.max(max, n);
			}
			for(TourGrouper.TourCluster c : clusters.values())
				if(count.get(c.mAddress) < c.mTouren.size())
					assertTrue(c.mAddress, count.get(c.mAddress) >= max - 1);
		}
		finally
		{
			// The _ of LIKE matches one character, so this removes FT0000000 to FT0000006.
			sql("DELETE FROM tour WHERE id LIKE 'FT000000_'");
		}
	}

	@Test
	public void wikiStoresImagesOfWikiPois() throws Exception
	{
		String id = "WIKI4722500_01141500";
		sql("DELETE FROM poi WHERE id=?", id);
		sql("INSERT INTO poi (id,quelle,name,latitude,longitude,url) VALUES (?,'WIKI','Hausberg',47.225,11.415,?)", id,
				"http://de.wikipedia.org/wiki/Hausberg");
		try
		{
			legacy("wiki", mTmp.getRoot().getPath());
			// The image lands under the folder getFolderPoi gives for the id, and the row's
			// imagecount becomes 1.
			assertTrue(new File(mTmp.getRoot(), TourProviderBase.getFolderPoi(id) + "/image0.png").isFile());
			assertEquals(Arrays.asList("1"), query("SELECT imagecount FROM poi WHERE id=?", id));
		}
		finally
		{
			sql("DELETE FROM poi WHERE id=?", id);
		}
	}

	@Test
	public void importtoursAtThenUnpacktour() throws Exception
	{
		legacy("importtours", "AT", "http://alpintouren.example/export/touren.xml", storage(mTmp.getRoot(), "apemap").getPath());
		assertEquals(Arrays.asList("Nordkette Klettersteig|270"), query("SELECT CONCAT(name,'|',dauerm) FROM tour WHERE id='AT001234'"));
		File pk = new File(mTmp.getRoot(), "out/packet/apemap/AT/0012/34/AT001234.pk");
		File dst = mTmp.newFolder("unpacked");
		String out = legacy("unpacktour", "file://" + pk.getAbsolutePath(), "file://" + dst.getAbsolutePath());
		assertTrue(out, out.contains("<b>Nordkette Klettersteig</b>") && out.contains("Wegbeschreibung:") && out.contains("Hafelekarspitze"));
		assertTrue(new File(dst, "tour.jpg").isFile());
		assertFalse(out, out.contains("ERROR"));
	}
}
