/*
 * Fill color of a drawing style, printed in hex for debugging.
 */
package shared.onyx.map.overlay.style;

import shared.onyx.util.StringHelper;

public class FillStyle
{
	public int mFillColor;

	public String toString()
	{
		return "#FillStyle("+StringHelper.int2hexColor(mFillColor)+")";
	}
}
