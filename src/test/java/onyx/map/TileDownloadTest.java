/*
 * Runs the tile download commands against a local tile server process started once per class, then
 * checks which tile files land on disk. The first test derives the expected tile set of a track
 * described in a project .mf file. It runs osmdownload, joins the result with osm_concat, and
 * repeats the download through legacy download_osm and MapTools -osm_load into separate folders.
 * The second test runs KompassToOSM twice: once moving flat files into a tree, once filling gaps
 * with the server acting as HTTP proxy.
 */
package onyx.map;

import static onyx.cli.CliRunner.runMain;
import static onyx.cli.CliRunner.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import onyx.cli.CliRunner;
import onyx.cli.actions.legacy.tools.KompassToOSM;
import onyx.cli.actions.legacy.tools.MapTools;

/**
 * Tile downloads (osmdownload, legacy download_osm, MapTools -osm_load, KompassToOSM) against the
 * tile server stand-in on 127.0.0.1.
 */
public class TileDownloadTest
{
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * Shared by all tests; its port is in MapTestSupport.sPort.
	 */
	private static Process sServer;
	private static File sLog;

	@BeforeClass
	public static void startServer() throws Exception
	{
		sLog = File.createTempFile("tileserver", ".log");
		sServer = MapTestSupport.startTileServer(sLog);
	}

	@AfterClass
	public static void stopServer()
	{
		sServer.destroy();
		sLog.delete();
	}

	/**
	 * Lists z/x/y file paths three levels deep; plain files at the top level, such as an atlas,
	 * are skipped.
	 */
	private static TreeSet<String> tiles(File dir)
	{
		TreeSet<String> ret = new TreeSet<String>();
		for(File z : dir.listFiles())
			if(z.isDirectory())
				for(File x : z.listFiles())
					for(File y : x.listFiles())
						ret.add(z.getName() + "/" + x.getName() + "/" + y.getName());
		return ret;
	}

	/**
	 * The track is a right triangle over tiles 545..547 / 360..362 at zoom 10 whose hypotenuse
	 * leaves out the tiles with x+y > 907 (zoom 11: tiles 1091..1094 / 721..724, x+y > 1815).
	 */
	@Test
	public void osmDownloadFetchesTheTilesOfTheTrackThenOsmConcatJoinsThem() throws Exception
	{
		write(new File(mTmp.getRoot(), "box.trk"), "--start--\n46.896238,11.812500\n46.896238,12.375000\n46.510491,11.812500\n");
		// urlTpl points at the local server's port, so every tile request reaches it.
		String mf = "urlTpl=http://127.0.0.1:" + MapTestSupport.sPort + "/{z}/{x}/{y}.png\nboundingBox0=box.trk\nzoomStart=10\nzoomEnd=11\nmapName=Alps\n";
		File project = write(new File(mTmp.getRoot(), "a.mf"), mf + "dstTpl=a/alps{zoom}/{zoom}/{x}/{y}.png\nwriteAtlas=true\n");

		String out = CliRunner.run("osmdownload", project.getPath());
		TreeSet<String> expected = new TreeSet<String>();
		// Zoom 10 keeps the pairs whose x+y is 905 to 907, which is 1+2+3 = 6 tiles. Zoom 11 keeps
		// the sums 1812 to 1815, which is 1+2+3+4 = 10. That makes 16 in all, matching "ok: 16".
		for(int x = 545; x <= 547; x++)
			for(int y = 360; y <= 362; y++)
				if(x + y <= 907)
					expected.add("alps10/" + x + "/" + y + ".png");
		for(int x = 1091; x <= 1094; x++)
			for(int y = 721; y <= 724; y++)
				if(x + y <= 1815)
					expected.add("alps11/" + x + "/" + y + ".png");
		TreeSet<String> got = new TreeSet<String>();
		for(String level : new String[] { "alps10", "alps11" })
			for(String t : tiles(new File(mTmp.getRoot(), "a/" + level)))
				got.add("alps" + t);
		assertEquals(out, expected, got);
		assertTrue(out, out.contains("progress: 100% err: 0ok: 16"));

		out = CliRunner.run("osm_concat", new File(mTmp.getRoot(), "a").getPath(), new File(mTmp.getRoot(), "a2").getPath());
		// Zoom-9 tile 272/180 is the parent of 545/360, each index halved.
		assertTrue(out, new File(mTmp.getRoot(), "a2/Alps_alps9/9/272/180.npg").exists());
		assertTrue(out, new File(mTmp.getRoot(), "a2/Alps_alps10/10/545/360.npg").exists());

		write(new File(mTmp.getRoot(), "b.mf"), mf + "dstTpl=b/{zoom}/{x}/{y}.png\n");
		out = CliRunner.run("legacy", "download_osm", new File(mTmp.getRoot(), "b.mf").getPath());
		assertEquals(out, 16, tiles(new File(mTmp.getRoot(), "b")).size());

		write(new File(mTmp.getRoot(), "c.mf"), mf + "dstTpl=c/{zoom}/{x}/{y}.png\n");
		out = runMain(MapTools.class, null, null, "-osm_load", "-d", new File(mTmp.getRoot(), "c.mf").getPath());
		assertEquals(out, 16, tiles(new File(mTmp.getRoot(), "c")).size());
	}

	@Test
	public void kompassToOsmMovesTilesAndFillsGapsThroughTheProxy() throws Exception
	{
		File dir = mTmp.newFolder("kompass");
		write(new File(dir, "12_100_5.jpg"), "tile");
		String out = runMain(KompassToOSM.class, null, mTmp.getRoot(), "-d", dir.getPath());
		assertTrue(out, new File(mTmp.getRoot(), "osm/12/100/5.jpg").exists());

		write(new File(dir, "12/100/5.jpg"), "tile");
		write(new File(dir, "12/100/8.jpg"), "tile");
		List<String> proxy = Arrays.asList("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + MapTestSupport.sPort);
		// With -c, the present tiles 5 and 8 of column 100 leave a gap at 6 and 7, which must be
		// fetched through the proxy.
		out = runMain(KompassToOSM.class, proxy, mTmp.getRoot(), "-d", dir.getPath(), "-c");
		assertTrue(out, out.contains("check zoomdir count = 2"));
		assertEquals(out, new TreeSet<String>(Arrays.asList("12/100/5.jpg", "12/100/6.jpg", "12/100/7.jpg", "12/100/8.jpg")), tiles(dir));
	}
}
