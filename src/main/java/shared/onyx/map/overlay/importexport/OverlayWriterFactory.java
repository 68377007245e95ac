/*
 * Returns an OvlWriter for names ending in .ovl in any letter case, and null for every other
 * suffix.
 */
package shared.onyx.map.overlay.importexport;

public class OverlayWriterFactory {

	public static IOverlayWriter createOverlayWriter(String file) throws Exception {
		String lowerFile = file.toLowerCase();
		if(lowerFile.endsWith(".ovl")) {
			return new OvlWriter(file);
		}
		return null;
	}
}
