/*
 * Builds a packaged map file from a source map directory. The constructor normalises paths,
 * decodes HTML entities in names and parses the optional settings. process then rewrites the
 * directory's atlas.mf with those overrides, packs the directory through Pk2FileWrite, and writes
 * the original manifest back afterwards. Image entries can be limited to tiles that fall inside
 * the supplied BoundingBoxWorld areas, and image data can be passed through ApemapMapImagePatcher.
 * prepareTours is a separate step that lists the .pk files under the tours subdirectory in
 * tour.mf, inside the same source directory that process packs.
 */
package onyx.io.pk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

import onyx.location.BoundingBoxWorld;

import shared.onyx.io.pk.Pk2Header;
import shared.onyx.util.MyHashtable;
import shared.onyx.util.ParameterHash;

public class PkMapCreator {
	/**
	 * Shown in the constructor's error for an unknown key, as an example of the accepted
	 * semicolon-separated key=value settings.
	 */
	public static String PropertiesSample = "\"zoomoffset=1;maxdigitalzoom=4;mapdescription=my description\";productid=P01;maptype=free_px";
	/**
	 * Keys written into atlas.mf by process. MAP_INFO receives the maptype setting, and MAP_NAME
	 * is set to the nick name as well.
	 */
	public static final String MAP_NAME = "MapName";
	public static final String VERSION = "Version";
	public static final String MAP_NICK_NAME = "MapNickName";
	public static final String MAP_INFO = "MapInfo";
	public static final String BOUNDING_BOX = "BoundingBox";
	public static final String MAP_DESCRIPTION = "MapDescription";
	public static final String PRODUCT_ID = "ProductId";
	public static final String MAX_DIGITAL_ZOOM = "MaxDigitalZoom";
	public static final String MAP_RELATED_NAME = "MapRelatedName";

	private String mSourceMapDir;
	private String mSourceTourDir;
	private String mTargetMapFile;
	private String mTargetMapNickName;
	private String mTargetRelMapName;
	private BoundingBoxWorld[] mBoundingBoxes;

	private int mZoomOffset;
	private int mMaxDigitalZoom;
	private String mMapDescription;
	private String mProductId;
	private String mMapType;
	private byte[] mIcon;
	private String mInfo;
	private String mUrl;
	/**
	 * Zero selects Pk2FileWrite's default constructor; any other value is passed on as the block
	 * length.
	 */
	private long mBlockLength;


	/**
	 * boxes may be null, which turns tile filtering off. sourceMapDir and targetMapFile must not
	 * be null, because their backslashes are replaced with forward slashes straight away.
	 */
	public PkMapCreator(	String sourceMapDir, String targetMapFile, String targetMapNickName, String targetRelMapName, String additionalPropertiesStr,
							String info, String url, byte[] icon, long blockLength,
							BoundingBoxWorld... boxes) throws Exception {
		mSourceMapDir = sourceMapDir.replace('\\', '/');
		mTargetMapFile = targetMapFile.replace('\\', '/');
		mTargetMapNickName = (targetMapNickName != null)? decodeHtml(targetMapNickName) : targetMapNickName;
		mTargetRelMapName = (targetRelMapName != null)? decodeHtml(targetRelMapName) : targetRelMapName;
		mBoundingBoxes = boxes;
		mInfo = info;
		mUrl = url;
		mIcon = icon;
		mBlockLength = blockLength;

		if(additionalPropertiesStr != null){

			// Entities are decoded before parsing, so a value wrapped in &quot; reaches
			// ParameterHash as a quoted string.
			ParameterHash additionalProperties = new ParameterHash(decodeHtml(additionalPropertiesStr));

			Enumeration<Object> propsKeys = additionalProperties.keys();
			while(propsKeys.hasMoreElements()){
				String propName =  (String) propsKeys.nextElement();
				// Keys match case-insensitively, so ZoomOffset and zoomoffset both set
				// mZoomOffset. The original key is still used for the lookup.
				String propNameLower = propName.toLowerCase();

				if(propNameLower.equals("zoomoffset")){
					mZoomOffset = additionalProperties.getIntThrow(propName);

				} else if(propNameLower.equals("maxdigitalzoom")){
					mMaxDigitalZoom = additionalProperties.getIntThrow(propName);

				} else if(propNameLower.equals("mapdescription")) {
					mMapDescription = additionalProperties.getThrow(propName);

				} else if(propNameLower.equals("productid")) {
					mProductId = additionalProperties.getThrow(propName);

				} else if(propNameLower.equals("maptype")) {
					mMapType = additionalProperties.getThrow(propName);

				} else {
					// Any unrecognised key aborts construction, so a misspelt setting fails at
					// once instead of being dropped.
					throw new Exception("Property not supported \""+propName+"\"! Allowed properties " + PropertiesSample);
				}
			}
		}
	}

	/**
	 * Only acts when a tours subdirectory exists. tour.mf is recreated from scratch and gets one
	 * bare file name per line for each entry ending in .pk, in the order File.list returns them,
	 * which is not guaranteed to be sorted.
	 */
	public void prepareTours() throws Exception {
		String tourPath = mSourceMapDir + "/tours";
		File tourDir = new File(tourPath);
		if(tourDir.exists()){
			File mfFile = new File(mSourceMapDir + "/tour.mf");
			if(mfFile.exists()){
				mfFile.delete();
			}
			mfFile.createNewFile();
			PrintStream out = new PrintStream(new FileOutputStream(mfFile));
			try {
				for(String tour : tourDir.list()){
					if(tour.endsWith(".pk")){
						out.println(tour);
					}
				}
			} finally {
				out.close();
			}
		}
	}


	public void process() throws Exception {
		process(true);
	}

	/**
	 * Does nothing when atlas.mf is absent. The manifest is loaded twice: the first copy receives
	 * the overrides and is packed, and the second is never modified and is written back in the
	 * finally block. That way the source manifest ends as it was, even when packing throws.
	 */
	public void process(boolean encypt) throws Exception {
		long size = 0;

		//-- hier file einlesen
		String atlasPath = mSourceMapDir + "/atlas.mf";
		File atlasFile = new File(atlasPath);
		if(atlasFile.exists()){
			MyHashtable propertiesAtlas = MapManifestTemplate.loadProps(atlasFile);
			MyHashtable propertiesAtlasBase = MapManifestTemplate.loadProps(atlasFile);

			// Non-image entries always match. Image entries match only if some box contains their
			// tile path, so an empty box array excludes every image while a null array keeps them
			// all.
			Pk2FileWrite.FilenameMatcher matcher = new Pk2FileWrite.FilenameMatcher(){
				public boolean match(String name) {
					if(mBoundingBoxes != null && ApemapMapImagePatcher.isImage(name)){
						for(BoundingBoxWorld box:mBoundingBoxes){
							if(box.contains(name)) {
								return true;
							}
						}
						return false;
					}
					return true;
				}
			};



			//-- write the new manifest data
			if(atlasFile.exists()) atlasFile.delete();
			atlasFile.createNewFile();

			if(mTargetRelMapName != null){
				propertiesAtlas.put(MAP_RELATED_NAME, mTargetRelMapName);
			}

			if(mTargetMapNickName != null){
				propertiesAtlas.put(MAP_NICK_NAME, mTargetMapNickName);
				propertiesAtlas.put(MAP_NAME, mTargetMapNickName);
			}

			// The manifest gets a single box spanning all the given boxes, not the individual
			// areas.
			if(mBoundingBoxes != null){
				propertiesAtlas.put(BOUNDING_BOX, BoundingBoxWorld.span(mBoundingBoxes));
			}
			// Zero is the value when the setting was not given, and it leaves any existing
			// MaxDigitalZoom in the manifest unchanged.
			if(mMaxDigitalZoom  > 0){
				propertiesAtlas.put(MAX_DIGITAL_ZOOM, ""+mMaxDigitalZoom);
			}

			if(mMapDescription  != null){
				propertiesAtlas.put(MAP_DESCRIPTION, mMapDescription);
			}

			if(mProductId  != null){
				propertiesAtlas.put(PRODUCT_ID, mProductId);
			}

			if(mMapType  != null){
				propertiesAtlas.put(MAP_INFO, mMapType);
			}

			try {
				// Keys starting with alias are dropped only from the packed manifest; the restored
				// copy still has them.
				propertiesAtlas.removeKeysStartingWith("alias");

				// Saved before packing, so the rewritten manifest is on disk when createPackage
				// reads the source directory.
				saveProps(propertiesAtlas, atlasFile);

				Pk2FileWrite file = (mBlockLength== 0?new Pk2FileWrite():new Pk2FileWrite(mBlockLength));

				file.setFilenameMatcher(matcher);

				if(encypt){
					// The patcher is given the already-overridden properties, so it sees the new
					// bounding box and the other changed values.
					file.setFiledataPatcher( new ApemapMapImagePatcher(propertiesAtlas) );
				}

				Properties p = System.getProperties();
				// The header magic combines a fixed prefix, the current time in milliseconds, the
				// user.name system property and the OS version, so it changes from one build to
				// the next.
				String magic = "ape@map@" + System.currentTimeMillis() + "@" + p.getProperty("user.name") + "@" + p.getProperty("os.version");
				file.setHeader( new Pk2Header("v3", magic, mInfo, mUrl, mIcon) );



				file.createPackage(mSourceMapDir, mTargetMapFile);

			} finally {
				//-- write the old manifest data
				saveProps(propertiesAtlasBase, atlasFile);
			}
		}
	}

	/**
	 * Writes in ISO-8859-1. The writer is closed only when save returns normally.
	 */
	private static void saveProps(MyHashtable props, File f) throws Exception {
		OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(f), "ISO-8859-1");
		props.save(writer);
		writer.close();
	}


	/**
	 * Prints the first and last 16 bytes as signed decimal values. data must hold at least 16
	 * bytes, or the indexing throws ArrayIndexOutOfBoundsException.
	 */
	void printByteArray(byte[] data) {
		System.out.println();
		System.out.print(" SRART / END ");
		for(int i=0; i< 16; i++){
			System.out.print(data[i]);
			System.out.print(',');
		}
		System.out.print(" ### ");
		for(int i=data.length-16; i< data.length; i++){
			System.out.print(data[i]);
			System.out.print(',');
		}
	}


	/**
	 * Only the listed entities are replaced, and any others pass through unchanged. Because &amp;
	 * is handled after &quot;, the input &amp;quot; becomes &quot; rather than a quote mark.
	 */
	private static String decodeHtml(String htmlStr) {
		htmlStr = htmlStr.replace("&quot;", "\"");
		htmlStr = htmlStr.replace("&amp;", "&");
		htmlStr = htmlStr.replace("&lt;", "<");
		htmlStr = htmlStr.replace("&gt;", ">");

		htmlStr = htmlStr.replace("&Auml;", "\u00c3\u0192\u00e2\u20ac\u017e");  // A mit zwei Punkten
		htmlStr = htmlStr.replace("&auml;", "\u00c3\u0192\u00c2\u00a4");  // a mit zwei Punkten
		htmlStr = htmlStr.replace("&Ouml;", "\u00c3\u0192\u00e2\u20ac\u201c");  // O mit zwei Punkten
		htmlStr = htmlStr.replace("&ouml;", "\u00c3\u0192\u00c2\u00b6");  // o mit zwei Punkten
		htmlStr = htmlStr.replace("&Uuml;", "\u00c3\u0192\u00c5\u201c");  // U mit zwei Punkten
		htmlStr = htmlStr.replace("&uuml;", "\u00c3\u0192\u00c2\u00bc");  // u mit zwei Punkten
		htmlStr = htmlStr.replace("&szlig;", "\u00c3\u0192\u00c5\u00b8"); // sz-Ligatur
		return htmlStr;
	}

	/**
	 * Joins the two parts with one underscore by trimming a single trailing underscore from part1
	 * and a single leading one from part2. For example, "map_" and "_v2" give "map_v2", but "a__"
	 * and "b" give "a__b".
	 */
	private static String combineWithUnderscore(String part1, String part2) {
		if(part1.endsWith("_")) {
			part1 = part1.substring(0, part1.length()-1);
		}
		if(part2.startsWith("_")) {
			part2 = part2.substring(1);
		}
		return part1 + "_" + part2;
	}

}
