/*
 * An AOverlay carrying text, color, size and angle; InMemoryOverlaySource indexes it only at level
 * 0.
 */
package shared.onyx.map.overlay;

public class TextOverlay extends AOverlay
{
	public int mColor;
	public double mTextSize;
	public String mText;
	public double mAngle;
}
