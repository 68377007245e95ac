/*
 * Writes and reads the key=value manifests of a tiled OSM map atlas. writeOsmMf and its private
 * variant describe one zoom level as a square grid of 512-pixel tiles. writeOsmAtlas and
 * convertOSMtoApeMf write the atlas manifest, which lists levels as mapName0, mapName1 and so on,
 * highest zoom first. convertOSMtoApeMf also rearranges level directories on disk and writes each
 * level's map.mf. The encryption entries use the same key names that the image patcher reads from
 * a properties table.
 */
package onyx.io.pk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import onyx.location.BoundingBoxWorld;

import shared.onyx.util.MyHashtable;
import shared.onyx.util.MyHashtableKeepOrder;

public final class MapManifestTemplate {

	private MapManifestTemplate() {
		
	}
	
	/**
	 * Opens the file and hands the stream to loadPropsAndCloseStream, which is responsible for
	 * closing it.
	 */
	public static MyHashtable loadProps(File file) throws Exception {
		return loadPropsAndCloseStream(new FileInputStream(file));
	}

	public static MyHashtable loadPropsAndCloseStream(InputStream istr) throws Exception {
		MyHashtable ret = new MyHashtableKeepOrder();
		ret.load(istr);
		istr.close();
		return ret;
	}

	public static void writeOsmAtlas(File mf, List<NameAndZoom> zoomLevels, BoundingBoxWorld bbox, MyHashtable properties)
			throws Exception {
		String mapName = properties.getString("MapName");
		String mapLongName = properties.getString("MapNickName");

		// highest zoom level first
		Collections.sort(zoomLevels, new Comparator<NameAndZoom>() {
			public int compare(NameAndZoom o1, NameAndZoom o2) {
				return o2.getZoomLevel() - o1.getZoomLevel();
			}
		});

		FileOutputStream fos = new FileOutputStream(mf);
		PrintStream ps = new PrintStream(fos);
		ps.println("Version=10");
		ps.println("MapName=" + mapName);
		ps.println("MapNickName=" + mapLongName);
		// The span of bbox is written first; a BoundingBox property, when present, is written
		// again further down.
		ps.println("BoundingBox=" + bbox.getSpan());
		
		Object id = properties.get(ApemapMapImagePatcher.CONTENT_ID);
		if(id != null) {
			ps.println(ApemapMapImagePatcher.CONTENT_ID+ "=" + id.toString());
		}

		Object kid = properties.get("ContentKeyId");
		if(kid != null) {
			ps.println("ContentKeyId=" + kid.toString());
		}
		
		Object nr = properties.get(ApemapMapImagePatcher.REMOTEKEY_NR);
		if(nr != null) {
			ps.println(ApemapMapImagePatcher.REMOTEKEY_NR + "=" + nr.toString());
		}

		Object m = properties.get(ApemapMapImagePatcher.ENCRYPTION_MODE_ID);
		if(m != null) {
			ps.println(ApemapMapImagePatcher.ENCRYPTION_MODE_ID + "=" + m.toString());
		} else {
			// A missing mode is written as 0, which the patcher handles with its XOR branch.
			ps.println(ApemapMapImagePatcher.ENCRYPTION_MODE_ID + "=0");
		}

		Object bb = properties.get("BoundingBox");
		if(bb != null) {
			ps.println("BoundingBox=" + bb.toString());
		}
		
		ps.println("MapIcon=");
		ps.println("Is3dAllowed=true");

		mapName = mapName.endsWith("_") ? mapName : (mapName + "_");
		
		int i = 0;
		for (NameAndZoom z : zoomLevels) {
			ps.println();
			ps.println("mapName" + i + "=" + z.getName());
			// Entry 0 is the base level at 1:1. Entry i is labelled with factor 2^i by its
			// position, so entries 1 and 2 read Zoom(-) 2x and 4x.
			if (i == 0) {
				ps.println("mapType0=1:1");
			} else {
				ps.println("mapType" + i + "=Zoom(-) " + ((int) Math.pow(2, i)) + "x");
			}
			i++;
		}
		ps.close();
	}

	public static NameAndZoom writeOsmMf(File mf, String name, int zoomLevel, boolean highDefinition, boolean virtual) throws Exception {
		FileOutputStream fos = new FileOutputStream(mf);
		PrintStream ps = new PrintStream(fos);

		// The level is a 2^zoom by 2^zoom grid of 512-pixel tiles: zoom 3 gives 8 columns and a
		// 4096-pixel width, and the int math holds up to zoom 21.
		int columns = 1 << zoomLevel;
		int rows = 1 << zoomLevel;
		int mapWidth = (1 << zoomLevel) * 512;
		int mapHeight = (1 << zoomLevel) * 512;

		String mapName = name + zoomLevel;

		ps.println("Version=10");
		ps.println("TileInfo=OSM,http://default/@Z/@X/@Y.png," + zoomLevel);
		ps.println("MapName=" + mapName);
		ps.println("MapNickName=" + name + zoomLevel);
		ps.println("MapPrefix=map");
		ps.println("MapIcon=mapIcon.png");
		ps.println("Projection=OSM," + zoomLevel+ (highDefinition ? ",H" : ""));
		if(virtual) {
			ps.println("Virtual=true");
		}
		ps.println("MapPath=");
		ps.println("MapWidth=" + mapWidth);
		ps.println("MapHeight=" + mapHeight);
		ps.println("TiledDelimiter=0");
		ps.println("LocationDb=");
		ps.println("RefSection0=0,0,85.0,-179.999, " +mapWidth+ ",0,85.0,179.999, " +mapWidth+ ","+mapHeight+",-85.0,179.999");
		ps.println("TiledColumns=" + columns);
		ps.println("TiledRows=" + rows);
		ps.println("TiledWidth=512");
		ps.println("TiledHeight=512");
		ps.println("XCal=1.0");
		ps.println("YCal=1.0");
		ps.println("scale=50000");
		ps.println("vendor=0");
		// Level manifests leave the key fields empty and the mode at 0.
		ps.println("ContentKeyId=");
		ps.println(ApemapMapImagePatcher.ENCRYPTION_MODE_ID + "=0");
		ps.println(ApemapMapImagePatcher.CONTENT_ID + "=");
		ps.println("LicenseId=");
		ps.println(ApemapMapImagePatcher.REMOTEKEY_NR + "=");
		ps.close();
		// The returned pair lets a caller collect levels for writeOsmAtlas.
		return new NameAndZoom(zoomLevel, mapName);
	}
	
	/**
	 * Expects subdirectories named name plus zoom, e.g. "osm12", or the zoom alone, e.g. "12", and
	 * writes atlas.mf into sourceDir. Does nothing if sourceDir is not a directory, and throws if it
	 * holds no level.
	 */
	public static void convertOSMtoApeMf(String sourceDir, String name, String mapLongName) throws Exception {
		File s = new File(sourceDir);
		File[] fs;
		if (s.isDirectory()) {
			FileOutputStream fos = new FileOutputStream(sourceDir + "/atlas.mf");
			PrintStream ps = new PrintStream(fos);
			ps.println("Version=10");
			ps.println("MapName=" + mapLongName);
			ps.println("MapNickName=" + mapLongName);
			ps.println("MapIcon=");
			ps.println(ApemapMapImagePatcher.ENCRYPTION_MODE_ID + "=0");
			ps.println("Is3dAllowed=true");

			// The listing is taken once, so directories created or moved below are not revisited.
			fs = s.listFiles();
			ArrayList<Integer> zoomLevels = new ArrayList<Integer>();
			for (File f : fs) {
				if (f.isDirectory()) {
					try {
						String fileName = f.getName();
						int z = fileName.indexOf(name);
						// Takes the text after name, or the whole name when name is absent. With
						// name "osm", both "osm12" and "12" give 12. A name that does not parse
						// throws, and that directory is skipped after its stack trace is printed.
						String nr = z != -1 ? fileName.substring(z + name.length()) : fileName;
						z = Integer.parseInt(nr);
						// A level present as both "12" and "osm12" is listed once.
						if (!zoomLevels.contains(z)) {
							zoomLevels.add(z);
						}
						Path p1 = Paths.get(sourceDir + "/" + z);
						Path p2 = Paths.get(sourceDir + "/" + name + z);
						Path p3 = Paths.get(sourceDir + "/" + name + z + "/" + z);

						if (!Files.exists(p2)) {
							Files.createDirectory(p2);
						} 
						// A bare level directory such as 12 is moved into osm12/12, so its tiles
						// end up under the named folder.
						if (Files.exists(p1)) {
							Files.move(p1,p3);
						}

						// Each level folder's map.mf is rewritten for every directory that maps to
						// that level.
						writeOsmMf(p2.toString(), name, z, 0, "");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			// The stream is closed before throwing; the header lines written so far stay in
			// atlas.mf.
			if (zoomLevels.isEmpty()) {
				ps.close();
				throw new Exception("No level directory in " + sourceDir);
			}
			// Highest zoom first, so mapName0 is the most detailed level.
			Collections.sort(zoomLevels, Collections.reverseOrder());
			Integer l = zoomLevels.get(0);
			ps.println("mapName0="+name+l);
			ps.println("mapType0=1:1");
			// remove(Object) takes out the Integer itself rather than an index, leaving the lower
			// levels in descending order.
			zoomLevels.remove(l);
			int i = 1;
			for (int z : zoomLevels) {
				ps.println("");
				ps.println("mapName" + i + "=" + name + z);
				// Factors follow position, so with levels 14, 12, 11 the entries read 1:1, 2x and
				// 4x.
				ps.println("mapType" + i + "=Zoom(-) " + ((int) Math.pow(2, i)) + "x");
				i++;
			}
			ps.close();
		}
	}

	/**
	 * Unlike the public variant, it writes map.mf inside folder, always sets the H flag, fills
	 * ContentKeyId and ContentId from its arguments, and sets the key number to 2.
	 */
	private static void writeOsmMf(String folder, String name, int zoomLevel, int contentKeyId, String contentKey) throws Exception {
		FileOutputStream fos = new FileOutputStream(folder + "/map.mf");
		PrintStream ps = new PrintStream(fos);

		int columns = 1 << zoomLevel;
		int rows = 1 << zoomLevel;
		int mapWidth = (1 << zoomLevel) * 512;
		int mapHeight = (1 << zoomLevel) * 512;

		ps.println("Version=10");
		ps.println("TileInfo=OSM,http://default/@Z/@X/@Y.png," + zoomLevel);
		ps.println("MapName=" + name + zoomLevel);
		ps.println("MapNickName=" + name + zoomLevel);
		ps.println("MapPrefix=map");
		ps.println("MapIcon=mapIcon.png");
		ps.println("Projection=OSM," + zoomLevel + ",H");
		ps.println("MapPath=");
		ps.println("MapWidth=" + mapWidth);
		ps.println("MapHeight=" + mapHeight);
		ps.println("TiledDelimiter=0");
		ps.println("LocationDb=");
		ps.println("RefSection0=0,0,85.0,-179.999, " +mapWidth+ ",0,85.0,179.999, " +mapWidth+ ","+mapHeight+",-85.0,179.999");
		ps.println("TiledColumns=" + columns);
		ps.println("TiledRows=" + rows);
		ps.println("TiledWidth=512");
		ps.println("TiledHeight=512");
		ps.println("XCal=1.0");
		ps.println("YCal=1.0");
		ps.println("scale=50000");
		ps.println("vendor=0");
		ps.println("ContentKeyId=" + contentKeyId);
		ps.println(ApemapMapImagePatcher.ENCRYPTION_MODE_ID + "=0");
		ps.println(ApemapMapImagePatcher.CONTENT_ID + "=" + contentKey);
		ps.println("LicenseId=");
		ps.println(ApemapMapImagePatcher.REMOTEKEY_NR + "=2");
		ps.close();
	}
	
	/**
	 * Pairs a level's map name with its zoom so that atlas entries can be sorted by zoom.
	 */
	public static class NameAndZoom {
		private final int zoomLevel;
		private final String name;
		public NameAndZoom(int zoomLevel, String name) {
			this.zoomLevel = zoomLevel;
			this.name = name;
		}
		public int getZoomLevel() {
			return zoomLevel;
		}
		public String getName() {
			return name;
		}
		
	}
}
