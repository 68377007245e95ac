package shared.onyx.map.overlay.importexport;

import shared.onyx.map.overlay.AOverlay;

/**
 * Interface for classes capable of creating overlays
 */
public interface IOverlayFactory {

	/**
	 * Creates a overlay.
	 * 
	 * @param caller {@link Object} that called the factory method
	 * @return A new AOverlay instance.
	 */
	public AOverlay createOverlay(Object caller);
}
