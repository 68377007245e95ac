/*
 * Picks an overlay reader by the lower-cased file suffix and hands it style definitions found
 * beside the file. createOverlayReader first resolves styles through
 * tryCreateStyleDefintionsForFile and falls back to an empty DrawingStyleDefinitions. It then asks
 * findFactory for the first table entry whose suffix matches and lets that entry build the reader.
 * The factories table is static and shared, and its order decides which entry wins when suffixes
 * overlap. A file whose suffix matches no entry yields null rather than an exception.
 */
package shared.onyx.map.overlay.importexport;

import shared.onyx.io.FileIo;
import shared.onyx.location.ICoordinateConverter;
import shared.onyx.map.overlay.style.DrawingStyleDefinitions;
import shared.onyx.map.overlay.style.IDrawingStyleDefinitions;

public class OverlayReaderFactory {
	
	/**
	 * Each entry pairs a suffix with a reader constructor; the OpenAir and Arinc entries do not
	 * pass the coordinate converter on to their readers.
	 */
	private static SingleOverlayReaderFactory[] factories = new SingleOverlayReaderFactory[] {
		new SingleOverlayReaderFactory(".ovl") {
			public IOverlayReader createReader(IDrawingStyleDefinitions styles, String ovlFile, ICoordinateConverter coordinateConverter) throws Exception  {
				return new OvlLoader(styles, ovlFile, coordinateConverter);
			}
		},
		new SingleOverlayReaderFactory(".oeamtc.xml") {
			public IOverlayReader createReader(IDrawingStyleDefinitions styles, String xmlFile, ICoordinateConverter coordinateConverter) throws Exception  {
				return new OeamtcLoader(styles, xmlFile, coordinateConverter);
			}
		},
		new SingleOverlayReaderFactory(".shp") {
			public IOverlayReader createReader(IDrawingStyleDefinitions styles, String shpFile, ICoordinateConverter coordinateConverter) throws Exception  {
				return new ShpLoader(styles, shpFile, coordinateConverter);
			}
		},
		new SingleOverlayReaderFactory(".openair") {
			public IOverlayReader createReader(IDrawingStyleDefinitions styles, String openairFile, ICoordinateConverter coordinateConverter) throws Exception  {
				return new OpenAirLoader(styles, openairFile);
			}
		},
		new SingleOverlayReaderFactory(".arinc") {
			public IOverlayReader createReader(IDrawingStyleDefinitions styles, String arincFile, ICoordinateConverter coordinateConverter) throws Exception  {
				return new ArincLoader(styles, arincFile);
			}
		},
	};
		

	/**
	 * Returns null when no entry matches, e.g. "map.gpx"; exceptions from style loading or from
	 * the reader constructor propagate to the caller.
	 */
	public static IOverlayReader createOverlayReader(String file, ICoordinateConverter coordinateConverter, boolean noModifiers) throws Exception {
		IDrawingStyleDefinitions drawingStyleDefintions = tryCreateStyleDefintionsForFile(file, noModifiers);
		if(drawingStyleDefintions == null) {
			drawingStyleDefintions = new DrawingStyleDefinitions();
		}
		
		SingleOverlayReaderFactory factory = findFactory(file);
		if(factory != null) {
			return factory.createReader(drawingStyleDefintions, file, coordinateConverter);
		}
		
		return null;
	}

	/**
	 * Lower-cases first, so "Route.OVL" counts. The ".pk" suffix is accepted here without a
	 * factory entry, so createOverlayReader returns null for such a file.
	 */
	public static boolean isKnownOverlayFile(String filename ) {
		filename = filename.toLowerCase();
		if (filename.endsWith(".pk")) {
			return true;
		}
		return findFactory(filename) != null;
	}
	
	/**
	 * Tries four candidates in order and stops at the first that yields definitions: the file's
	 * own .style.mf, its .style.kml, then default.style.mf and default.style.kml in the same
	 * directory. Returns null when none yields definitions.
	 */
	private static IDrawingStyleDefinitions tryCreateStyleDefintionsForFile(String file, boolean noModifiers) throws Exception {
		String fileNoExt = FileIo.removeExt(file);
		
		IDrawingStyleDefinitions styleDefintions = tryCreateStyleDefintionsInternal(fileNoExt+".style.mf", noModifiers); // File.bmp -> File.style.mf
		if(styleDefintions == null) {
			styleDefintions = tryCreateStyleDefintionsInternal(fileNoExt+".style.kml", noModifiers);
		}														
		if(styleDefintions == null) {
			String dir = FileIo.getDirectoryFromPath(file);
			styleDefintions = tryCreateStyleDefintionsInternal(FileIo.combinePath(dir, "default.style.mf"), noModifiers);
			if(styleDefintions == null) {
				styleDefintions = tryCreateStyleDefintionsInternal(FileIo.combinePath(dir, "default.style.kml"), noModifiers);
			}
		}
		return styleDefintions;
	}
	
	/**
	 * Yields definitions only when the path exists and ends in .mf, case-insensitively; every
	 * other case returns null.
	 */
	private static IDrawingStyleDefinitions tryCreateStyleDefintionsInternal(String file, boolean noModifiers) throws Exception {
		if(FileIo.existsDirect(file)) {
			String lowerFile = file.toLowerCase();
			if(lowerFile.endsWith(".mf")) {
				return new DrawingStyleDefinitions(file, noModifiers);
			}
		}
		return null;
	}
	
	
	private static SingleOverlayReaderFactory findFactory(String file) {
		for (SingleOverlayReaderFactory factory : factories) {
			if (factory.doesMatch(file.toLowerCase())) {
				return factory;
			}
		}
		return null;
	}
	/**
	 * doesMatch compares the suffix against the name as given, so callers must pass an already
	 * lower-cased name, as findFactory does.
	 */
	abstract static class SingleOverlayReaderFactory {

		private String ext;
		private Class cls;
		public SingleOverlayReaderFactory(String ext) {
			this.ext = ext;
		}

		public abstract IOverlayReader createReader(IDrawingStyleDefinitions styles, String ovlFile,ICoordinateConverter coordinateConverter) throws Exception ;
		
		public boolean doesMatch(String file) {
			return file.endsWith(ext);
		}
	}
}
