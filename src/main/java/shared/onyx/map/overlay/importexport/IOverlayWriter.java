package shared.onyx.map.overlay.importexport;

import shared.onyx.map.overlay.AOverlay;

/**
 * Interface for writers capable of persisting overlays.
 */
public interface IOverlayWriter {

	/**
	 * Writes an olverlay to a underlying stream.
	 * 
	 * @param ovl Overlay to write
	 * @throws Exception
	 */
	public void writeOverlay(AOverlay ovl) throws Exception;

	/**
	 * Flushes and closes the writer and the underlying stream.
	 * 
	 * @throws Exception
	 */
	public void close() throws Exception;

	/**
	 * Sets a default color. Some writers interpret a default color used for
	 * overlays without color. 
	 * 
	 * @param color Color to set as default
	 */
	public void setDefaultColor(int color);
}
