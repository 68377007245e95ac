/*
 * Read access to a style's line and fill parts, either of which may be null.
 */
package shared.onyx.map.overlay.style;

public interface IDrawingStyle
{
	public LineStyle getLineStyle();
	public FillStyle getFillStyle();
}
