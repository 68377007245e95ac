/*
 * Writes one input file for each overlay reader: ovl, OEAMTC XML, a shapefile with .epsg side
 * file, OpenAir and ARINC. legacy convertoverlay then converts the folder into a single .ovl. The
 * test reads that file back with OverlayReaderFactory and compares every shape as a sorted string
 * of a type letter and latitude,longitude pairs. arinc and writeShapefile build the fixed-width
 * and binary inputs by hand.
 */
package onyx.map;

import static onyx.cli.CliRunner.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import onyx.cli.CliRunner;
import shared.onyx.location.OverlayCoordinate;
import shared.onyx.map.overlay.AOverlay;
import shared.onyx.map.overlay.LineOverlay;
import shared.onyx.map.overlay.PolygonOverlay;
import shared.onyx.map.overlay.importexport.IOverlayReader;
import shared.onyx.map.overlay.importexport.OverlayReaderFactory;

/**
 * legacy convertoverlay on one file of each reader; the shapefile is in EPSG:3857 (.epsg side
 * file) and comes out in WGS84.
 */
public class OverlayConvertTest
{
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * WGS84 equatorial radius in metres, used for the spherical Mercator projection of EPSG:3857.
	 */
	private static final double R = 6378137.0;

	@Test
	public void convertOverlayWritesTheShapesOfEveryReader() throws Exception
	{
		File src = mTmp.newFolder("src");
		write(new File(src, "a.ovl"), "[Overlay]\nSymbols=1\n\n[Symbol 1]\nTyp=3\nCol=1\nSize=102\nPunkte=2\n"
				+ "XKoord0=11.0\nYKoord0=47.0\nXKoord1=11.1\nYKoord1=47.1\n");
		write(new File(src, "b.oeamtc.xml"), "<?xml version=\"1.0\"?><Objects>"
				+ "<UserObject ID=\"7\"><Name>Route</Name><Type>road</Type><Point lat=\"47.2\" lon=\"11.2\"/></UserObject>"
				+ "<UserObject ID=\"7\"><Name>Route</Name><Type>road</Type><Point lat=\"47.3\" lon=\"11.3\"/></UserObject></Objects>");
		writeShapefile(new File(src, "c"), new double[][] { { 11.4, 47.4 }, { 11.5, 47.4 }, { 11.4, 47.5 }, { 11.4, 47.4 } });
		write(new File(src, "c.epsg"), "3857\n");
		write(new File(src, "d.openair"), "AC D\nAN Test zone\nAL 2500msl\nAH FL 100\n"
				+ "DP 47:30:00 N 11:30:00 E\nDP 47:30:00 N 11:40:00 E\nDP 47:40:00 N 11:30:00 E\n");
		write(new File(src, "e.arinc"), "HDR1\nHDR2\n" + arinc("G ", "N47450000E011450000") + arinc("G ", "N47450000E011510000")
				+ arinc("GE", "N47510000E011450000"));
		File dst = new File(mTmp.getRoot(), "all.ovl");

		String out = CliRunner.run("legacy", "convertoverlay", src.getPath(), dst.getPath(), "defaultcolor=255");
		// Five overlays, one per input file.
		assertTrue(out, out.contains("overlays: 5"));
		assertTrue(out, new String(Files.readAllBytes(dst.toPath())).contains("Col=255"));

		List<String> shapes = new ArrayList<String>();
		IOverlayReader reader = OverlayReaderFactory.createOverlayReader(dst.toURI().toString(), null, false);
		for(AOverlay ovl = reader.readNext(); ovl != null; ovl = reader.readNext())
		{
			StringBuilder sb = new StringBuilder(ovl instanceof PolygonOverlay ? "P" : ovl instanceof LineOverlay ? "L" : "?");
			for(OverlayCoordinate c : ovl.mPoints)
				sb.append(String.format(Locale.ROOT, " %.6f,%.6f", c.mWorldPos.getLatitude(), c.mWorldPos.getLongitude()));
			shapes.add(sb.toString());
		}
		// Sorting makes the check independent of the order in which the readers' shapes come out.
		Collections.sort(shapes);
		// OpenAir points given in degrees, minutes and seconds come out in decimal, e.g. 11:40:00
		// E as 11.666667. The ARINC point N47450000E011450000 appears as 47.750000,11.750000.
		assertEquals(Arrays.asList(
				"L 47.000000,11.000000 47.100000,11.100000",
				"L 47.200000,11.200000 47.300000,11.300000",
				"P 47.400000,11.400000 47.400000,11.500000 47.500000,11.400000 47.400000,11.400000",
				"P 47.500000,11.500000 47.500000,11.666667 47.666667,11.500000",
				"P 47.750000,11.750000 47.750000,11.850000 47.850000,11.750000"), shapes);
	}

	private static String arinc(String type, String latLon)
	{
		// A blank-padded fixed-width line of 124 characters, with fields placed at columns 0, 16,
		// 30 and 81.
		char[] line = new char[124];
		Arrays.fill(line, ' ');
		"SEURU".getChars(0, 5, line, 0);
		line[16] = 'C';
		(type + latLon).getChars(0, 21, line, 30);
		"GND  MUNLTDMTest area".getChars(0, 21, line, 81);
		return new String(line) + "\n";
	}

	/**
	 * One polygon record in EPSG:3857 (.shp) with one text attribute (.dbf).
	 */
	private static void writeShapefile(File base, double[][] lonLat) throws Exception
	{
		// Content length of one polygon record: 44 bytes for type, box and counts, 4 for the
		// single part index and 16 per point. Four points give 112 bytes and a 220-byte file.
		int content = 44 + 4 + 16 * lonLat.length;
		ByteBuffer shp = ByteBuffer.allocate(108 + content);
		shp.order(ByteOrder.BIG_ENDIAN).putInt(9994).position(24);
		// The header fields mix byte orders as the shapefile format requires. File code and file
		// length are big-endian, the length counted in 16-bit words (110 here). Version 1000 and
		// shape type 5 (polygon) are little-endian.
		shp.putInt((108 + content) / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(5).position(100);
		// The record header at byte 100 is big-endian. The record content switches back to
		// little-endian, and position 144 skips the bounding box, which stays zero.
		shp.order(ByteOrder.BIG_ENDIAN).putInt(1).putInt(content / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(5).position(144);
		// One part, the point count, and the index 0 at which that part starts.
		shp.putInt(1).putInt(lonLat.length).putInt(0);
		for(double[] p : lonLat)
			shp.putDouble(Math.toRadians(p[0]) * R).putDouble(R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(p[1]) / 2)));
		Files.write(new File(base.getPath() + ".shp").toPath(), shp.array());

		// 77 bytes: a 32-byte dBase header, one 32-byte field descriptor, the 0x0D terminator, one
		// 11-byte record and the 0x1A end mark.
		ByteBuffer dbf = ByteBuffer.allocate(77).order(ByteOrder.LITTLE_ENDIAN);
		dbf.put((byte) 3).position(4);
		// Record count 1, header length 65 (32+32+1) and record length 11 (the deletion flag plus
		// the 10-character field).
		dbf.putInt(1).putShort((short) 65).putShort((short) 11).position(32);
		dbf.put("NAME".getBytes()).position(43);
		dbf.put((byte) 'C').position(48);
		dbf.put((byte) 10).position(64);
		// 0x20 marks the record as not deleted; the field text follows, padded to 10 characters.
		dbf.put((byte) 0x0D).put((byte) 0x20).put("zone      ".getBytes()).put((byte) 0x1A);
		Files.write(new File(base.getPath() + ".dbf").toPath(), dbf.array());
	}
}
