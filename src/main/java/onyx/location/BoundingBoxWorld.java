/*
 * Represents a geographic rectangle in degrees, optionally backed by a polygon of track points,
 * and tests whether slippy-map tile paths ending in z/x/y touch it. Boxes come from coordinate
 * strings, raw values, .trk files, or an accumulated tile range: addSpan records tiles, and
 * getSpan then turns the highest-zoom range into corner coordinates on the same instance. contains
 * filters tiles, span merges several boxes into one, and toString gives the comma-separated form
 * that the single-string constructor reads.
 */
package onyx.location;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import shared.onyx.util.CollectionHelper;
import shared.onyx.util.VectorNS;

public class BoundingBoxWorld {
	/**
	 * Scale from degrees to the integer units used for polygon points and tile rectangles; 47.5
	 * degrees becomes 47500000.
	 */
	public static int NORMAL = 1000000;
	public double mTopLeft_lat;
	public double mTopLeft_lon;
	public double mBottomRight_lat;
	public double mBottomRight_lon;

	/**
	 * Tile range at the highest zoom seen by addSpan. The zero maximums and MAX_VALUE minimums
	 * mean that no tile has been recorded yet.
	 */
	private int z_max = 0;
	private int x_max = 0;
	private int x_min = Integer.MAX_VALUE;
	private int y_max = 0;
	private int y_min = Integer.MAX_VALUE;

	/**
	 * Only set by the track-point constructor. When it is present, contains tests against it
	 * instead of the rectangle.
	 */
	private Polygon mPolygon;

	/**
	 * Expects lon,lat,lon,lat for the top-left corner and then the bottom-right. Any other number
	 * of parts leaves all corners at zero, and each part may be decimal or
	 * degrees:minutes:seconds.
	 */
	public BoundingBoxWorld(String topLeft_longitude_latitude_bottomRight_longitude_latitude) {
		String[] lat_lon = topLeft_longitude_latitude_bottomRight_longitude_latitude.split(",");
		if(lat_lon.length == 4){
			mTopLeft_lon = convert(lat_lon[0]);
			mTopLeft_lat = convert(lat_lon[1]);
			mBottomRight_lon = convert(lat_lon[2]);
			mBottomRight_lat = convert(lat_lon[3]);
		}
	}

	/**
	 * Each argument is lon,lat; an argument that does not split into exactly two parts leaves that
	 * corner at zero.
	 */
	public BoundingBoxWorld(String topLeft_longitude_latitude, String bottomRight_longitude_latitude) {
		String[] lat_lon = topLeft_longitude_latitude.split(",");
		if(lat_lon.length == 2){
			mTopLeft_lon = convert(lat_lon[0]);
			mTopLeft_lat = convert(lat_lon[1]);
		}

		lat_lon = bottomRight_longitude_latitude.split(",");
		if(lat_lon.length == 2){
			mBottomRight_lon = convert(lat_lon[0]);
			mBottomRight_lat = convert(lat_lon[1]);
		}
	}

	/**
	 * Unlike the string constructors, each line is read as lat,lon, and any further
	 * comma-separated fields are ignored. The corners start at opposite extremes so that the first
	 * point sets all of them; with no usable lines they stay at those extremes.
	 */
	public BoundingBoxWorld(ArrayList<String> latitude_longitude){
		mPolygon = new Polygon();
		mBottomRight_lat = Double.MAX_VALUE;
		mTopLeft_lon = Double.MAX_VALUE;
		mTopLeft_lat = -Double.MAX_VALUE;
		mBottomRight_lon = -Double.MAX_VALUE;

		for(String str:latitude_longitude){
			String[] lat_lon = str.split(",");
			if(lat_lon.length >= 2){
				double lat = convert(lat_lon[0]);
				double lon = convert(lat_lon[1]);
				// Points are scaled by NORMAL and truncated toward zero, so precision finer than a
				// millionth of a degree is lost.
				int lat_y = (int) (lat * NORMAL);
				int lon_x = (int) (lon * NORMAL);
				mPolygon.addPoint(lon_x, lat_y);

				update(lon, lat);
			}
		}
	}

	/**
	 * Top-left keeps the largest latitude and smallest longitude, and bottom-right keeps the
	 * smallest latitude and largest longitude.
	 */
	private void update(double lon, double lat){
		if(lat < mBottomRight_lat) mBottomRight_lat = lat;
		if(lat > mTopLeft_lat) mTopLeft_lat = lat;

		if(lon > mBottomRight_lon) mBottomRight_lon = lon;
		if(lon < mTopLeft_lon) mTopLeft_lon = lon;
	}

	public BoundingBoxWorld(double lonTopLeft, double latTopLeft, double lonButtonRight, double latButtonRight) {
		mTopLeft_lat = latTopLeft;
		mTopLeft_lon = lonTopLeft;
		mBottomRight_lat = latButtonRight;
		mBottomRight_lon = lonButtonRight;
	}

	public BoundingBoxWorld() {
	}

	/**
	 * Copy Constructor
	 * @param other
	 */
	private BoundingBoxWorld(BoundingBoxWorld other) {
		mTopLeft_lat = other.mTopLeft_lat;
		mTopLeft_lon = other.mTopLeft_lon;
		mBottomRight_lat = other.mBottomRight_lat;
		mBottomRight_lon = other.mBottomRight_lon;
	}

	/**
	 * Tile coordinates are the last three numbers left after splitting the path on letters,
	 * slashes and dots, so "tiles/12/2200/1343.png" yields z=12, x=2200, y=1343. A path without
	 * three numbers, or any parse failure, gives false.
	 */
	public boolean contains(String osmTilePath){
		boolean ret = false;
		osmTilePath = osmTilePath.replace("\\", "/");
		String[] tokens = osmTilePath.split("[a-zA-Z/.]+");
		try {
			if(tokens.length >= 3){
				int z = Integer.parseInt(tokens[tokens.length-3]);
				int x = Integer.parseInt(tokens[tokens.length-2]);
				int y = Integer.parseInt(tokens[tokens.length-1]);

				// Corners of the tile: row y gives its north edge and y+1 its south edge, while
				// column x gives its west edge and x+1 its east edge.
				double topLat1 = tile2lat(y, z);
				double topLon1 = tile2lon(x, z);
				double topLat2 = tile2lat(y, z);
				double topLon2 = tile2lon(x+1, z);
				double buttonLat1 = tile2lat(y+1, z);
				double buttonLon1 = tile2lon(x+1, z);
				double buttonLat2 = tile2lat(y+1, z);
				double buttonLon2 = tile2lon(x, z);

				if(mPolygon == null){
					// Without a polygon, the tile counts as contained if any of its corners lies
					// in this box or, failing that, if any corner of this box lies in the tile.
					ret = contains(topLon1, topLat1) || contains(buttonLon1, buttonLat1) || contains(topLon2, topLat2) || contains(buttonLon2, buttonLat2);

					if(!ret){
						ret = contains(mTopLeft_lon, mTopLeft_lat, topLon1, topLat1, buttonLon1, buttonLat1) ||
								contains(mBottomRight_lon, mBottomRight_lat, topLon1, topLat1, buttonLon1, buttonLat1) ||
								contains(mBottomRight_lon, mTopLeft_lat, topLon1, topLat1, buttonLon1, buttonLat1) ||
								contains(mTopLeft_lon, mBottomRight_lat, topLon1, topLat1, buttonLon1, buttonLat1);
					}

				} else {
					// With a polygon, the tile corners are scaled to the same integer units, and
					// the polygon is tested for overlap with the rectangle that encloses them.
					Rectangle r = new Rectangle(new Point((int) (topLon1 * NORMAL),(int) (topLat1 * NORMAL)));
					r.add((int) (topLon2 * NORMAL),(int) (topLat2 * NORMAL));
					r.add((int) (buttonLon1 * NORMAL),(int) (buttonLat1 * NORMAL));
					r.add((int) (buttonLon2 * NORMAL),(int) (buttonLat2 * NORMAL));

					ret = mPolygon.intersects(r);
				}
			}
		} catch (Exception e) {}
		return ret;
	}

	final boolean contains(double lon, double lat){
		return contains(lon, lat, mTopLeft_lon, mTopLeft_lat, mBottomRight_lon, mBottomRight_lat);
	}

	/**
	 * Accepts either latitude order by checking which corner is higher. Longitude must run upward
	 * from topLeft_lon to bottomRight_lon, and points on an edge count as inside.
	 */
	final boolean contains(double lon, double lat, double topLeft_lon, double topLeft_lat, double bottomRight_lon, double bottomRight_lat){
		if(topLeft_lat > bottomRight_lat){
			return (topLeft_lon <= lon && lon <= bottomRight_lon) && (bottomRight_lat <= lat && lat <= topLeft_lat);
		} else {
			return (topLeft_lon <= lon && lon <= bottomRight_lon) && (topLeft_lat <= lat && lat <= bottomRight_lat);
		}
	}

	/**
	 * Gets a bounding box that spans all BoundingBoxWorld
	 *
	 * @param boxesE
	 * @return spanned BoundingBoxWorld
	 */
	public static BoundingBoxWorld span(BoundingBoxWorld... boxesE) {
		// Null entries are dropped, and null is returned when none remain. The first box is also
		// visited in the loop, so it is merged with its own copy. The result takes the largest top
		// latitude and the smallest bottom latitude.
		VectorNS<BoundingBoxWorld> boxes = CollectionHelper.removeNullValues(boxesE);
		BoundingBoxWorld spanBox = null;
		if(boxes.size() > 0){
			spanBox = new BoundingBoxWorld(boxes.get(0));
			for(BoundingBoxWorld box: boxes){
				spanBox = new BoundingBoxWorld(	Math.min(spanBox.mTopLeft_lon, box.mTopLeft_lon), 		Math.max(spanBox.mTopLeft_lat, box.mTopLeft_lat),
												Math.max(spanBox.mBottomRight_lon, box.mBottomRight_lon),	Math.min(spanBox.mBottomRight_lat, box.mBottomRight_lat));
			}
		}
		return spanBox;
	}

	/**
	 * Only the highest zoom level counts: a tile at a new higher zoom discards the range collected
	 * so far, and tiles at lower zooms are ignored. For 10/5/7 followed by 12/20/30, the range
	 * becomes x 20..20 and y 30..30 at zoom 12. Paths that cannot be parsed are skipped.
	 */
	public void addSpan(String osmTilePath){
		osmTilePath = osmTilePath.replace("\\", "/");
		String[] tokens = osmTilePath.split("[a-zA-Z/.]+");
		try {
			if(tokens.length >= 3){
				int z = Integer.parseInt(tokens[tokens.length-3]);
				int x = Integer.parseInt(tokens[tokens.length-2]);
				int y = Integer.parseInt(tokens[tokens.length-1]);

				if(z > z_max){
					z_max = z;
					y_max = 0;
					x_max = 0;
					y_min = Integer.MAX_VALUE;
					x_min = Integer.MAX_VALUE;
				}

				if(z == z_max){
					if(x > x_max) x_max = x;
					if(y > y_max) y_max = y;
					if(x < x_min) x_min = x;
					if(y < y_min) y_min = y;
				}
			}
		} catch (Exception e) {
		}
	}

	public BoundingBoxWorld getSpan(){
		// Returns null only while no tile has been recorded. A single tile 0/0/0 still counts,
		// because it moves x_min and y_min off MAX_VALUE.
		if(z_max == 0 && x_max == 0 && x_min == Integer.MAX_VALUE &&  y_max == 0 && y_min == Integer.MAX_VALUE){
			return null;
		} else {
			// Overwrites this box's corners. It uses x_max+1 and y_max+1 so that the far edges of
			// the outermost tiles are included.
			mTopLeft_lon = tile2lon(x_min, z_max);
			mTopLeft_lat = tile2lat(y_min, z_max);
			mBottomRight_lat = tile2lat(y_max+1, z_max);
			mBottomRight_lon = tile2lon(x_max+1, z_max);
		}
		return this;
	}

	/**
	 * Converts a Web Mercator tile column to the longitude of its west edge; at z=1, x=1 gives 0
	 * and x=2 gives 180.
	 */
	private static double tile2lon(int x, int z) {
		return x / Math.pow(2.0, z) * 360.0 - 180;
	}

	/**
	 * Converts a tile row to the latitude of its north edge in Web Mercator; y=0 gives about
	 * 85.0511 and y=2^z about -85.0511.
	 */
	private static double tile2lat(int y, int z) {
		double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	/**
	 * Strips parentheses, adds up the colon-separated degrees, minutes and seconds, and applies
	 * the sign of the degrees to the total, so "(-12:30:0)" gives -12.5. The arithmetic is done in
	 * float, and a non-numeric part throws NumberFormatException.
	 */
	private static double convert(String coordinate_str){
		float sign = 1;
		String[] parts = coordinate_str.replaceAll("\\(", "").replaceAll("\\)", "").split(":");
		float dd = Float.valueOf( parts[0] );
		if(dd<0.0f){dd *= -1; sign = -1; }
		float mm = 0;
		float ss = 0;
		if(parts.length >= 2){
			mm = Float.valueOf( parts[1] );
		}
		if(parts.length >= 3){
			ss = Float.valueOf( parts[2] );
		}
		return sign * (dd + (mm/60.0f) + (ss/3600.0f));
	}

	@Override
	public String toString(){
		// Output is lon,lat,lon,lat, the format the single-string constructor reads.
		return ""+mTopLeft_lon+","+mTopLeft_lat+","+mBottomRight_lon+","+mBottomRight_lat;
	}

	/**
	 * Requires a path that ends in .trk and exists; otherwise it throws before reading anything.
	 */
	public static BoundingBoxWorld fromTrack(String filePath) throws Exception {
		if(!filePath.endsWith(".trk")){
			throw new Exception("Track file expected *.trk!");
		}
		File file = new File(filePath);
		if(!file.exists()){
			throw new Exception("File does not exist '"+filePath+"'!");
		}
		ArrayList<String> list = loadTrack(file);
		return new BoundingBoxWorld(list);
	}

	/**
	 * Points are the lines after the first line starting with --start--, with the marker line
	 * itself left out; a file without the marker gives an empty list. The file is read in the
	 * platform default charset, and null is returned if it does not exist.
	 */
	private static ArrayList<String> loadTrack(File file) throws Exception {
    	ArrayList<String> list = null;
        InputStream fis = null;
        if(file.exists()){
            try{
            	boolean hasPoints = false;
                fis = new FileInputStream(file);
                BufferedReader rd = new BufferedReader(new InputStreamReader(fis));
                list = new ArrayList<String>();
                String line;
                while((line = rd.readLine()) != null){
                	if(hasPoints)list.add(line);
                	if(line.startsWith("--start--")){
                		hasPoints = true;
                	}
                }
            } finally {
                if (fis != null) {
                	fis.close();
                }
            }
        }
		return list;
	}

}
