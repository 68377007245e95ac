package shared.onyx.map.overlay.importexport;

import shared.onyx.map.overlay.AOverlay;

/**
 * Call readNext repeatedly until it returns null. Set the factories before reading so they apply
 * to every overlay created.
 */
public interface IOverlayReader {

	/**
	 * Reads next overlay.
	 * 
	 * @return Next overlay. <code>null</code> if EOF is found.
	 * @throws Exception
	 */
	public AOverlay readNext() throws Exception;

	/**
	 * Closes reader and the underlying stream
	 * 
	 * @throws Exception
	 */
	public void close() throws Exception;

	/**
	 * Sets a overlay factory for an over lay type.
	 * 
	 * @param overlayType Type to set the factory for
	 * @param factory Factory to set
	 * @throws Exception
	 */
	public void setOverlayFactory(Class overlayType, IOverlayFactory factory) throws Exception;

	/**
	 * Sets the factory used to create overlay coordinates.
	 * 
	 * @param factory Factory to set
	 */
	public void setOverlayCoordinateFactory(IOverlayCoordinateFactory factory);
}
