/*
 * Named drawing style whose optional fill and line parts are public fields, with a readable text
 * form for debugging.
 */
package shared.onyx.map.overlay.style;

public class DrawingStyle implements IDrawingStyle
{
	public String mName;
	public FillStyle mFillStyle;
	public LineStyle mLineStyle;
	
	public DrawingStyle(String name)
	{
		mName = name;
	}
	
	public FillStyle getFillStyle()
	{
		return mFillStyle;
	}

	public LineStyle getLineStyle()
	{
		return mLineStyle;
	}

	/**
	 * True only when neither part is set; a style with just one part is not empty.
	 */
	public boolean isEmpty()
	{
		return mFillStyle==null && mLineStyle==null;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("DrawingStyle(\"");
		sb.append(mName);
		sb.append("\"");
		// Absent parts are left out, so a name-only style prints as DrawingStyle("name").
		if (mFillStyle!=null)
		{
			sb.append(", ");
			sb.append(mFillStyle.toString());
		}
		if (mLineStyle!=null)
		{
			sb.append(", ");
			sb.append(mLineStyle.toString());
		}
		sb.append(")");
		return sb.toString();
	}
}
