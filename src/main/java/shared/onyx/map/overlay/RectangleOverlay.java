/*
 * An AArea subtype adding integer width and height fields.
 */
package shared.onyx.map.overlay;

public class RectangleOverlay extends AArea
{
	public int mWidth;
	public int mHeight;
}
