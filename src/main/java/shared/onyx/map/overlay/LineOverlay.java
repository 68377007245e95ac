/*
 * An AOverlay subtype that adds a LineStyle to its points.
 */
package shared.onyx.map.overlay;

import shared.onyx.map.overlay.style.LineStyle;

public class LineOverlay extends AOverlay
{
	public LineStyle mLineStyle;
}
