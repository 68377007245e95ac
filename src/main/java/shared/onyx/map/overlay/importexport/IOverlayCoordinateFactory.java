package shared.onyx.map.overlay.importexport;

import shared.onyx.location.OverlayCoordinate;
import shared.onyx.map.overlay.AOverlay;

/**
 * Interface for classes capable of creating overlay coordinates
 */
public interface IOverlayCoordinateFactory {

	/**
	 * Creates a overlay coordinate.
	 * 
	 * @param ovl Overlay instance possessing the coordinate
	 * @param lastPoint If this is the last point of the overlay then this flag
	 *            is true otherwise false.
	 * @return A new overlay coordinate.
	 */
	public OverlayCoordinate createOverlayCoordinate(AOverlay ovl, int pointIdx, boolean lastPoint, double y, double x, double z);
}
