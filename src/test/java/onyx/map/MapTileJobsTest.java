/*
 * Runs the tile-tree commands osm_compress, osm_concat, legacy concat, osm_pk and inspect_pk, plus
 * the MapTools and PkToHTML main classes. They work on tiles written into a temporary folder, and
 * the test checks the files they write. Input tiles come from MapTestSupport.tile, whose seeded
 * noise makes output sizes and bytes repeatable. The concat test compares three entry points on
 * one source tree. The pk test feeds the package it builds into inspect_pk and PkToHTML.
 */
package onyx.map;

import static onyx.cli.CliRunner.runMain;
import static onyx.map.MapTestSupport.tile;
import static onyx.cli.CliRunner.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import onyx.cli.CliRunner;
import onyx.cli.actions.legacy.tools.MapTools;
import onyx.cli.actions.legacy.tools.PkToHTML;
import shared.onyx.io.FileDB;
import shared.onyx.io.FileInputStream;

/**
 * osm_compress, osm_concat, osm_pk, inspect_pk and the MapTools programs on small tile trees.
 */
public class MapTileJobsTest
{
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void osmCompressWritesJpegWithTheQualityOfEachZoom() throws Exception
	{
		File src = mTmp.newFolder("src");
		tile(new File(src, "12/1/1.png"), 1);
		// Both zooms get the same seed, so only the quality chosen per zoom can make their outputs
		// differ in size.
		tile(new File(src, "13/1/1.png"), 1);
		// A fully transparent tile, which the job is expected to leave out of the output.
		ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB), "png", new File(src, "12/1/2.png"));

		String out = CliRunner.run("osm_compress", src.getPath(), "-q=12=30,x=95", "-t", "2");
		// The output tree is written beside the source, named after it with "_dest".
		File dst = new File(mTmp.getRoot(), "src_dest");
		File z12 = new File(dst, "12/1/1.png");
		File z13 = new File(dst, "13/1/1.png");
		// 0xff is the first byte of a JPEG stream, so the tile is JPEG although it keeps its .png
		// name.
		assertEquals(out, (byte) 0xff, Files.readAllBytes(z12.toPath())[0]);
		assertTrue(out, z12.length() < z13.length());
		assertFalse(out, new File(dst, "12/1/2.png").exists());
	}

	@Test
	public void osmConcatJoinsFourTilesAndEncryptsTheirHeads() throws Exception
	{
		File src = mTmp.newFolder("src");
		write(new File(src, "atlas.mf"), "MapName=alps\nEncryptionMode=4\nContentId=0A0B0C0D\nRemotekeynr=3\n");
		for(int x = 2; x <= 3; x++)
			for(int y = 4; y <= 5; y++)
				tile(new File(src, "alps_13/13/" + x + "/" + y + ".png"), x * 10 + y);
		// enough small tiles that the worker threads share the one patcher at the same time
		for(int x = 0; x < 32; x++)
			for(int y = 0; y < 32; y++)
			{
				File f = new File(src, "alps_13/13/" + x + "/" + y + ".png");
				BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
				// One white pixel at (x, y) keeps each of the 1024 tiles distinct. The exists
				// check keeps the four noise tiles above from being overwritten.
				img.setRGB(x, y, 0xffffff);
				f.getParentFile().mkdirs();
				if(!f.exists())
					ImageIO.write(img, "png", f);
			}
		String tile = "alps_12/12/1/2";

		String out = CliRunner.run("osm_concat", src.getPath(), new File(mTmp.getRoot(), "a").getPath());
		byte[] encrypted = Files.readAllBytes(new File(mTmp.getRoot(), "a/" + tile + ".npg").toPath());
		String atlas = new String(Files.readAllBytes(new File(mTmp.getRoot(), "a/atlas.mf").toPath()));
		assertTrue(out + atlas, atlas.contains("ContentId=0A0B0C0D") && atlas.contains("EncryptionMode=4") && atlas.contains("mapName0=alps_12"));

		out += CliRunner.run("legacy", "concat", src.getPath(), new File(mTmp.getRoot(), "b").getPath());
		File plain = new File(mTmp.getRoot(), "b/" + tile + ".png");
		// A width of 512 means the four 256-pixel tiles were joined two by two.
		assertEquals(out, 512, ImageIO.read(plain).getWidth());
		byte[] png = Files.readAllBytes(plain.toPath());
		assertEquals(png.length, encrypted.length);
		// Same length, different first 512 bytes and an identical rest: only the head of the file
		// is encrypted.
		assertFalse(Arrays.equals(Arrays.copyOf(png, 512), Arrays.copyOf(encrypted, 512)));
		assertArrayEquals(Arrays.copyOfRange(png, 512, png.length), Arrays.copyOfRange(encrypted, 512, png.length));

		out = runMain(MapTools.class, null, null, "-osm_concat", "-s", src.getPath(), "-t", new File(mTmp.getRoot(), "c").getPath());
		// The MapTools path must give byte-identical output. This is checked for the joined tile
		// and for all 16 by 16 zoom-12 tiles the 32 by 32 grid halves to, so the output must not
		// depend on how the threads interleave.
		assertArrayEquals(out, encrypted, Files.readAllBytes(new File(mTmp.getRoot(), "c/" + tile + ".npg").toPath()));
		for(int x = 0; x < 16; x++)
			for(int y = 0; y < 16; y++)
			{
				String t = "alps_12/12/" + x + "/" + y + ".npg";
				assertArrayEquals(t, Files.readAllBytes(new File(mTmp.getRoot(), "a/" + t).toPath()),
						Files.readAllBytes(new File(mTmp.getRoot(), "c/" + t).toPath()));
			}
	}

	@Test
	public void osmPkPacksTheTilesOfTheTrackInBlocks() throws Exception
	{
		File map = mTmp.newFolder("map");
		write(new File(map, "atlas.mf"), "MapName=berlin\nmapName0=berlin_12\n");
		write(new File(map, "berlin_12/map.mf"), "MapName=berlin_12\n");
		File inside = tile(new File(map, "berlin_12/12/2200/1343.png"), 1);
		tile(new File(map, "berlin_12/12/2202/1343.png"), 2);
		// A triangle of three track points that covers tile 2200/1343 but not 2202/1343.
		File trk = write(new File(mTmp.getRoot(), "box.trk"), "--start--\n52.50,13.38\n52.52,13.40\n52.50,13.42\n");
		File pkDir = mTmp.newFolder("www");
		File pk = new File(pkDir, "berlin.pk2");

		String out = CliRunner.run("osm_pk", map.getPath(), pk.getPath(), "-b", trk.getPath(), "-bl", "60000", "-i", "Berlin map", "-u", "maps.example", "-mn", "Berlin");
		String url = pk.toURI().toURL().toString();
		// Reads one tile back out of the package through its file URL.
		FileInputStream in = FileDB.getFile(url + "/berlin_12/12/2200/1343.png", null, 2);
		assertArrayEquals(out, Files.readAllBytes(inside.toPath()), in.readFully());
		in.close();
		assertNull(out, FileDB.getFile(url + "/berlin_12/12/2202/1343.png", null, 2));
		// With -bl 60000 the test expects part of the tiles in a second block file, berlin_2.pk2,
		// beside the package.
		assertTrue(out, new File(pkDir, "berlin_2.pk2").exists());
		// without the extension, the blocks go beside the main file instead of over it
		File noExt = new File(mTmp.newFolder("noext"), "berlin");
		out = CliRunner.run("osm_pk", map.getPath(), noExt.getPath(), "-b", trk.getPath(), "-bl", "60000", "-i", "Berlin map", "-u", "maps.example", "-mn", "Berlin");
		// The content is the same, so the length must equal that of the package named with .pk2.
		assertEquals(out, pk.length(), noExt.length());
		assertTrue(out, new File(noExt.getParentFile(), "berlin_2.pk2").exists());

		out = CliRunner.run("inspect_pk", pk.getPath());
		// MapName comes from -mn, and the bounding box starts at 13.38, the smallest longitude of
		// the track.
		assertTrue(out, out.contains("MapName=Berlin") && out.contains("BoundingBox=13.38") && out.contains("MapName=berlin_12"));

		out = runMain(PkToHTML.class, null, null, "-s", pkDir.getPath(), "-u", "maps.example", "-pc");
		// The page is read as ISO-8859-1 and must list the -i text and the block file.
		String html = new String(Files.readAllBytes(new File(pkDir, "pkmaps_pc.html").toPath()), "ISO-8859-1");
		assertTrue(out + html, html.contains("Berlin map") && html.contains("berlin_2.pk2"));

		out = runMain(MapTools.class, null, null, "-osm_pk", "-s", map.getPath(), "-n", "again");
		// Expected in the parent of the map folder, under the -n name.
		assertTrue(out, new File(mTmp.getRoot(), "again.pk2").length() > 0);
	}

	@Test
	public void mapToolsWithoutArgumentsShowsEachToolsUsage() throws Exception
	{
		String out = runMain(MapTools.class, null, null);
		for(String tool : new String[] { "-osm_load", "-osm_concat", "-osm_pk", "-pk_html" })
			assertTrue(out, out.contains(tool));
	}
}
