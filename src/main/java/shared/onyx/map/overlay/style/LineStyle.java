/*
 * Stroke width and color of a drawing style, printable for debugging.
 */
package shared.onyx.map.overlay.style;

import shared.onyx.util.StringHelper;

public class LineStyle
{
	public int mLineWidth;				// In pixels
	public int mLineColor;				// ARGB
	
	public String toString()
	{
		return "#LineStyle("+StringHelper.int2hexColor(mLineColor)+", "+mLineWidth+")";
	}
}
