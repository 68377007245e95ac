/*
 * Writes a small OpenStreetMap PBF file with the Osmosis serializer and imports it once with the
 * ImportOsmPois action into a SQLite file. The class-wide temporary folder and the static fields
 * keep this one import for all tests. One test reads the tPointIndex rows directly over JDBC and
 * checks that a second import into the same file is refused. The other test copies the database
 * and queries the copy through SqlMapObjectStore by box, by category and after clustering, so the
 * shared file is never changed by either test.
 */
package onyx.cli.actions.osmpois;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openstreetmap.osmosis.core.container.v0_6.NodeContainer;
import org.openstreetmap.osmosis.core.container.v0_6.WayContainer;
import org.openstreetmap.osmosis.core.domain.v0_6.CommonEntityData;
import org.openstreetmap.osmosis.core.domain.v0_6.Node;
import org.openstreetmap.osmosis.core.domain.v0_6.OsmUser;
import org.openstreetmap.osmosis.core.domain.v0_6.Tag;
import org.openstreetmap.osmosis.core.domain.v0_6.Way;
import org.openstreetmap.osmosis.core.domain.v0_6.WayNode;
import org.openstreetmap.osmosis.osmbinary.file.BlockOutputStream;

import crosby.binary.osmosis.OsmosisSerializer;
import onyx.cli.CliRunner;
import onyx.sql.jdbc.JdbcDatabase;
import shared.onyx.location.BoundingBox;
import shared.onyx.location.Coordinate;
import shared.onyx.mapobject.MapObject;
import shared.onyx.mapobject.Poi;
import shared.onyx.mapobject.importer.OsmCategories;
import shared.onyx.mapobject.store.SqlMapObjectStore;
import shared.onyx.util.VectorNS;

public class ImportOsmPoisTest
{
	/**
	 * This is a ClassRule, not a Rule, so the folder and the imported database last across all
	 * test methods.
	 */
	@ClassRule
	public static TemporaryFolder mTmp = new TemporaryFolder();

	private static File mPbf;
	private static File mDb;
	private static String mOut;

	/** One import for all tests. */
	@BeforeClass
	public static void importPbf() throws Exception
	{
		mPbf = writePbf(mTmp.newFile("src.pbf"));
		mDb = new File(mTmp.getRoot(), "pois.db");
		mOut = CliRunner.run("ImportOsmPois", mPbf.getPath(), mDb.getPath());
	}

	/**
	 * keyValues alternates key and value, so an odd count runs past the end of the array. Every
	 * entity gets version 1, the epoch as its timestamp, no user and changeset 1.
	 */
	private static CommonEntityData data(long id, String... keyValues)
	{
		List<Tag> tags = new ArrayList<Tag>();
		for (int i = 0; i < keyValues.length; i += 2)
			tags.add(new Tag(keyValues[i], keyValues[i + 1]));
		return new CommonEntityData(id, 1, new Date(0), OsmUser.NONE, 1, tags);
	}

	/**
	 * A peak, a hut, a restaurant, a nameless peak (dropped), a plain node, two villages on either
	 * side of the date line, two restaurants 3 m apart whose names are only the inn word, a hut way
	 * over four untagged nodes (its POI sits in the middle of their box) and a hut way whose nodes
	 * are missing (dropped).
	 */
	private static File writePbf(File file) throws Exception
	{
		OsmosisSerializer ser = new OsmosisSerializer(new BlockOutputStream(new FileOutputStream(file)));
		ser.configOmit(true);
		ser.process(new NodeContainer(new Node(data(1, "natural", "peak", "name", "Grossglockner", "ele", "3798"), 47.0745, 12.6941)));
		ser.process(new NodeContainer(new Node(data(2, "tourism", "alpine_hut", "name", "Johann Huette", "website", "http://hut.example"), 47.0803, 12.6997)));
		ser.process(new NodeContainer(new Node(data(3, "amenity", "restaurant", "name", "Gasthof", "cuisine", "regional"), 47.0, 12.8)));
		// A peak without a name is dropped, and the bus stop is not imported. That leaves seven
		// named nodes plus Way Hut, giving the 8 imported POIs checked later.
		ser.process(new NodeContainer(new Node(data(4, "natural", "peak"), 47.1, 12.7)));
		ser.process(new NodeContainer(new Node(data(5, "highway", "bus_stop"), 47.2, 12.9)));
		ser.process(new NodeContainer(new Node(data(6, "place", "village", "name", "East Cape"), -16.1, 179.95)));
		ser.process(new NodeContainer(new Node(data(7, "place", "village", "name", "West Cape"), -16.1, -179.95)));
		ser.process(new NodeContainer(new Node(data(8, "amenity", "restaurant", "name", "Gasthaus"), 50.0, 60.0)));
		ser.process(new NodeContainer(new Node(data(9, "amenity", "restaurant", "name", "gasthaus"), 50.00002, 60.00002)));
		List<WayNode> wayNodes = new ArrayList<WayNode>();
		for (int i = 0; i < 4; i++)
		{
			// Bit 0 of i picks the latitude and bit 1 the longitude. This gives corners 46.0/13.0,
			// 46.2/13.0, 46.0/13.4 and 46.2/13.4, whose box centre 46.1/13.2 is Way Hut's expected
			// position.
			ser.process(new NodeContainer(new Node(data(10 + i), 46.0 + (i & 1) * 0.2, 13.0 + (i >> 1) * 0.4)));
			wayNodes.add(new WayNode(10 + i));
		}
		ser.process(new WayContainer(new Way(data(20, "tourism", "alpine_hut", "name", "Way Hut"), wayNodes)));
		// Nodes 98 and 99 are never written, so this way has no positions.
		ser.process(new WayContainer(new Way(data(21, "tourism", "alpine_hut", "name", "Lost Hut"), Arrays.asList(new WayNode(98), new WayNode(99)))));
		// complete flushes the last block to the stream before release.
		ser.complete();
		ser.release();
		return file;
	}

	/** PBF stores positions in steps of 1e-7 degrees. */
	private static double deg(double value)
	{
		// Rounding to seven decimals lets a position read back from the database compare equal to
		// the literal written in the test.
		return Math.round(value * 1e7) / 1e7;
	}

	private static List<String> rows(File db) throws Exception
	{
		List<String> ret = new ArrayList<String>();
		// Rows are sorted by Name in the database's own order, which puts the lower-case gasthaus
		// after West Cape.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
				ResultSet rs = c.createStatement().executeQuery(
						"SELECT Name, Category, Latitude, Longitude, Altitude, Type, DataSourceId, Properties FROM tPointIndex ORDER BY Name"))
		{
			// Each row becomes one pipe-joined string. A missing Properties value prints as null.
			while (rs.next())
				ret.add(rs.getString(1) + "|" + rs.getInt(2) + "|" + deg(rs.getDouble(3)) + "|" + deg(rs.getDouble(4)) + "|"
						+ rs.getDouble(5) + "|" + rs.getInt(6) + "|" + rs.getString(7) + "|" + rs.getString(8));
		}
		return ret;
	}

	@Test
	public void importsPoisAndKeepsExistingDb() throws Exception
	{
		assertTrue(mOut, mOut.contains("imported pois: 8"));
		// The expected rows show the rules of the import. DataSourceId is the OSM id. The ele tag
		// becomes the altitude. Only the tags other than name and the category tags, such as
		// cuisine and website, go into the Properties JSON.
		List<String> expected = Arrays.asList(
				"East Cape|10103|-16.1|179.95|0.0|1|6|null",
				"Gasthaus|10202|50.0|60.0|0.0|1|8|null",
				"Gasthof|10202|47.0|12.8|0.0|1|3|{\"cuisine\":\"regional\"}",
				"Grossglockner|10001|47.0745|12.6941|3798.0|1|1|null",
				"Johann Huette|10002|47.0803|12.6997|0.0|1|2|{\"website\":\"http://hut.example\"}",
				"Way Hut|10002|46.1|13.2|0.0|1|20|null",
				"West Cape|10103|-16.1|-179.95|0.0|1|7|null",
				"gasthaus|10202|50.00002|60.00002|0.0|1|9|null");
		assertEquals(expected, rows(mDb));

		// A second import into the existing file fails with an error, and the rows stay the same.
		String out = CliRunner.run("ImportOsmPois", mPbf.getPath(), mDb.getPath());
		assertTrue(out, out.contains("ERROR: java.lang.Exception: Destination file does already exist"));
		assertEquals(expected, rows(mDb));
	}

	private static String names(VectorNS<? extends MapObject> objects)
	{
		List<String> ret = new ArrayList<String>();
		for (MapObject m : objects)
			ret.add(m.getName() + (m.getType() == MapObject.MetaType.POICLUSTER ? "(cluster)" : ""));
		Collections.sort(ret);
		return ret.toString();
	}

	/**
	 * Queries through SqlMapObjectStore on a copy of the written file: by cluster addresses and by
	 * bounding box, over the date line (lon start > lon end), by category, and after clustering.
	 */
	@Test
	public void clusterQueriesOnWrittenFile() throws Exception
	{
		File copy = new File(mTmp.getRoot(), "copy.db");
		// Clustering writes to the database, so it runs on a copy and leaves the shared import
		// untouched.
		Files.copy(mDb.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		SqlMapObjectStore store = new SqlMapObjectStore(JdbcDatabase.openOrCreateSqliteDb(copy.getPath()));
		try
		{
			BoundingBox dateLine = new BoundingBox(new Coordinate(-16.1, 180.0, 0f), 0.2);
			// A 0.2 box centred on longitude 180 wraps the date line, so its start longitude is
			// greater than its end.
			assertTrue(dateLine.toString(), dateLine.getLonStart() > dateLine.getLonEnd());
			assertEquals("[East Cape, West Cape]", names(store.getMapObjects(5, dateLine, (VectorNS<Integer>)null)));
			VectorNS<Poi> byBox = new VectorNS<Poi>();
			// addPois is a second query path over the same wrapping box and must find the same two
			// villages.
			store.addPois(byBox, 0, dateLine, null, true, false);
			assertEquals("[East Cape, West Cape]", names(byBox));
			// East Cape lies in the last, partial column of its row, which must not stand for the
			// first column of the next row
			assertEquals("[]", names(store.getMapObjects(5, new BoundingBox(new Coordinate(-12.0, -179.0, 0f), 0.2), (VectorNS<Integer>)null)));

			BoundingBox alps = BoundingBox.withLatStartEndLonStartEnd(46.0, 48.0, 12.0, 14.0);
			VectorNS<Integer> huts = new VectorNS<Integer>();
			// Filtering by the alpine hut category returns the node hut and the hut built from the
			// way, and nothing else.
			huts.addElement(OsmCategories.getInstance().TOURISM_ALPINE_HUT.getCategory());
			assertEquals("[Johann Huette, Way Hut]", names(store.getMapObjects(0, alps, huts)));

			store.performClustering();
			// After clustering, the query with first argument 9 returns Johann Huette as a cluster
			// entry. With first argument 0 the same box still yields all four plain POIs.
			assertEquals("[Gasthof, Grossglockner, Way Hut, Johann Huette(cluster)]",
					names(store.getMapObjects(9, alps, (VectorNS<Integer>)null)));
			assertEquals("[Gasthof, Grossglockner, Johann Huette, Way Hut]",
					names(store.getMapObjects(0, alps, (VectorNS<Integer>)null)));
			// names that are only the inn word are alike, so the second is dropped as a duplicate
			assertEquals("[Gasthaus]", names(store.getMapObjects(0, new BoundingBox(new Coordinate(50.0, 60.0, 0f), 0.2), (VectorNS<Integer>)null)));
		}
		finally
		{
			// The store is closed in finally, so a failed assertion does not leave the copied file
			// open.
			store.close();
		}
	}
}
