/*
 * Loads one gzip-compressed elevation tile, a 501x501 grid of little-endian signed 16-bit heights,
 * and turns it into vertices for a triangle mesh. The constructor derives the tile's north-west
 * corner from the two numbers in the file name. It then reads the data through getData and
 * converts every sample to a Cartesian point via SphericalCoordinateUtil. Vertices are stored row
 * by row, three floats each. The shared static index buffer addresses them by that same 501-wide
 * layout, so both must keep it.
 */
package onyx.shadow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.vecmath.Point3d;

import shared.onyx.location.Coordinate;

/**
 * Represents one altitude tile as a grid of 501x501 altitude values.
 * The increment per step is ca. 1 arcsec =~ 111km/3600 ~= 31m 
 * 
 * This tile contains data with altitude information covering region between
 * longitude < x < longitude + RASTER_SIZE * RESOLUTION
 * latitude - RASTER_SIZE * RESOLUTION < y < latitude
 */
public class AltitudeTile {
	private static final int RASTER_SIZE = 500;
	private static final int RASTER_SIZE_OVL = 501;
	/**
	 * 501*501*2 = 502002 bytes; getData rejects a decompressed file of any other length.
	 */
	private static final int TILE_SIZE = RASTER_SIZE_OVL * RASTER_SIZE_OVL * 2;  // A tile is 501x501 grid of data positions, each consists of 2 bytes
	public static final double RESOLUTION = 1/3600.0; // One arcsec
	private static final Pattern filePattern = Pattern.compile("elevation_([0-9]+)_([0-9]+).npg");
	
	private File dataFile;
	private byte[] data;
	private Coordinate topLeft;
	private Coordinate bottomRight;
	private double x;
	private double y;
	private float[] carthesiancoordinates;
	/**
	 * Built once when the class loads and shared by all tiles, since it depends only on the grid
	 * size and not on any tile's data.
	 */
	private static int[] carthesiancoordinatesTrianglesIndexBuffer = createdIndexBufferForTriangles();
	
	public AltitudeTile(File dataFile) throws Exception {
		if (!dataFile.exists()) {
			throw new Exception("Files does not exist! '" + dataFile + "'");
		}
		String name = dataFile.getName();
		Matcher m = filePattern.matcher(name);
		if (!m.matches()) {
			throw new Exception("Unexpected file name '" + name + "'!");
		}

		// The file name numbers count 500-sample steps, so each unit is 500/3600 degree; e.g.
		// elevation_1440_360 gives lon 200, normalized to -160, and 50, which normalizeLat turns
		// into lat 40.
		x = normalizeLon((Integer.valueOf(m.group(1))) * RESOLUTION * RASTER_SIZE);
		y = normalizeLat((Integer.valueOf(m.group(2))) * RESOLUTION * RASTER_SIZE);
		topLeft = new Coordinate(y, x, 0.0f);
		System.out.println("x: " + x + " y:" + y);
		this.dataFile = dataFile;	
		// Called from the constructor, so creating a tile reads and decompresses the whole file
		// and fills the vertex array.
		this.calculatedMinMaxHeight();
	}
	
	private static double normalizeLon(double lon) {
		return lon > 180 ? lon - 360 : lon;
	}
	
	private double normalizeLat(double lat) {
		return 90 - lat;
	}
	
	public byte[] getData() throws Exception {
		// Loaded on the first call and cached; later calls return the same array without reading
		// the file again.
		if (data == null) {
			InputStream istr = null;
			try {
				istr = new FileInputStream(dataFile);
				GZIPInputStream in = new GZIPInputStream(istr);
				ByteArrayOutputStream ostr = new ByteArrayOutputStream();
				copyStreamContent(in, ostr);
				data = ostr.toByteArray();
				if (data.length != TILE_SIZE) {
					throw new Exception("Invalid tilesize: " + data.length + " expected: " + TILE_SIZE);
				}
			} finally {
				if (istr != null) {
					try {
						istr.close();
					} catch (IOException e) {
						// Ignore
					}
				}
			}
		}
		return data;
	}
	
	public Coordinate getTopLeft() {
		return topLeft;
	}
	private void calculatedMinMaxHeight() throws Exception {
		byte[] data = getData();
		int minHeight = Integer.MAX_VALUE;
		int maxHeight = Integer.MIN_VALUE;
		int minHeightIdx = -1;
		int maxHeightIdx = -1;
		carthesiancoordinates = new float[RASTER_SIZE_OVL*RASTER_SIZE_OVL*3];
		int alt0 = extractValue(data, 0);
		System.out.println("P0: " + alt0);
		int coordIdx = 0;
		// i stays a byte offset, advancing two bytes per sample, and fromIndex turns it back into
		// a grid position; coordIdx advances three floats per sample, so sample n's vertex starts
		// at 3n.
		for (int i = 0; i < data.length;i+=2) {
			int alt = extractValue(data, i);
			// Strict comparisons keep the first sample that reaches the minimum or maximum.
			if (alt < minHeight) {
				minHeight = alt;
				minHeightIdx = i;
			}
			if (alt > maxHeight) {
				maxHeight = alt;
				maxHeightIdx = i;
			}
			Coordinate pos = fromIndex(i, alt);
			Point3d carthesianPos = SphericalCoordinateUtil.toCarthesian(pos);
			carthesiancoordinates[coordIdx+0] = (float)carthesianPos.getX();
			carthesiancoordinates[coordIdx+1] = (float)carthesianPos.getY();
			carthesiancoordinates[coordIdx+2] = (float)carthesianPos.getZ();
			coordIdx+=3;
		}
		Coordinate minHeightPos = fromIndex(minHeightIdx, minHeight);
		Coordinate maxHeightPos = fromIndex(maxHeightIdx, maxHeight);
		System.out.println("Min: " + toString(minHeightPos));
		System.out.println("Max: " + toString(maxHeightPos));
	}
	
	private Coordinate fromIndex(int idx, float alt) {
		// idx is a byte offset, so idx/2 is the sample number in row-major order; e.g. idx 1004 is
		// sample 502, column 1, row 1, one arcsec east and one arcsec south of the top-left
		// corner.
		double x = ((idx / 2) % RASTER_SIZE_OVL) * RESOLUTION;
		double y = ((idx / 2) / RASTER_SIZE_OVL) * RESOLUTION;
		return new Coordinate(this.y - y, this.x + x, alt);
	}
	
	private String toString(Coordinate pos) {
		return "" + pos.getLatitude() + ", " + pos.getLongitude() + ":" + pos.getAltitude();
	}
	
	private static int extractValue(byte[] data, int pos) {
		// The high byte at pos+1 keeps its sign while the low byte is masked to 0..255, giving
		// -32768..32767; e.g. bytes 0x10, 0x02 give 2*256+16 = 528.
		return (data[pos + 1] << 8) | (data[pos] & 0xff);
	}
	
	
	/**
	 * Ground consists of squares, each split into 2 triangles.
	 * Each index points to the x,y,z float triplet of a vertex.
	 * 
	 * @return the triangle index buffer
	 */
	static int[] createdIndexBufferForTriangles() {
		int squareCount = (RASTER_SIZE*RASTER_SIZE);
		int triangleCount = 2 * squareCount;
		// 500*500 squares, two triangles each, three indices per triangle: 1,500,000 ints.
		int[] indexBuffer = new int[3*triangleCount];
		int indexBufferOffset = 0;
		for (int row = 1; row < RASTER_SIZE_OVL;  row++) {
			int tlIdx;
			int trIdx;
			int brIdx;
			int blIdx; 
			for (int col = 1; col < RASTER_SIZE_OVL; col++) {
				// Indices are float offsets (multiples of 3) into the vertex array; for row 1, col
				// 1 the corners are tl 0, tr 3, bl 1503, br 1506, giving triangles (0,1506,1503)
				// and (0,3,1506).
				tlIdx = toIndex(row-1, col-1);
				trIdx = toIndex(row-1, col+0);
				brIdx = toIndex(row+0, col+0);
				blIdx = toIndex(row+0, col-1);
				indexBuffer[indexBufferOffset+0] = tlIdx;
				indexBuffer[indexBufferOffset+1] = brIdx;
				indexBuffer[indexBufferOffset+2] = blIdx;
				indexBuffer[indexBufferOffset+3] = tlIdx;
				indexBuffer[indexBufferOffset+4] = trIdx;
				indexBuffer[indexBufferOffset+5] = brIdx;
				indexBufferOffset += 6;
			}
		}
		return indexBuffer;
	}
	
	private static int toIndex(int row, int col) {
		int vertexSize = 3;
		return row*RASTER_SIZE_OVL*vertexSize + col * vertexSize;
	}
	
	
	private static long copyStreamContent(InputStream srcStream, OutputStream dstStream) throws Exception {
		byte[] data = new byte[4096];
		long totalRead = 0;
		int zeroCount = 0;
		while (true) {
			// Reads 4096-byte chunks until read signals end of stream with a negative count.
			int l = srcStream.read(data);
			if (l < 0) {
				return totalRead;
			}
			dstStream.write(data, 0, l);
		}
	}
}
