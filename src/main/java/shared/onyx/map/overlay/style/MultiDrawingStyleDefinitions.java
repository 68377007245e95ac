/*
 * Chains several style definitions: a name lookup returns the first match in array order, and a
 * modify call stops at the first definition that changed the style. Null entries are skipped and a
 * null array acts as empty.
 */
package shared.onyx.map.overlay.style;

public class MultiDrawingStyleDefinitions implements IDrawingStyleDefinitions
{
	private IDrawingStyleDefinitions[] mStyleDefinitions;

	public MultiDrawingStyleDefinitions(IDrawingStyleDefinitions[] styledefinitions) throws Exception
	{
		mStyleDefinitions = styledefinitions;
	}

	public IDrawingStyle getStyleByName(String styleName)
	{
		if (mStyleDefinitions==null)
			return null;
		// Array order is priority, so earlier definitions shadow later ones that use the same
		// name.
		for (int i=0; i<mStyleDefinitions.length; i++)
		{
			IDrawingStyleDefinitions cur = mStyleDefinitions[i];
			if (cur!=null)
			{
				IDrawingStyle style = cur.getStyleByName(styleName);
				if (style!=null)
					return style;
			}
		}
		return null;
	}
	
	/**
	 * Uses the first modification style for which the modify functions return true.
	 */
	public boolean modifyLineStyle(LineStyle lineStyle)
	{
		if (mStyleDefinitions==null)
			return false;
		boolean mofified = false;
		for (int i=0; i<mStyleDefinitions.length; i++)
		{
			IDrawingStyleDefinitions cur = mStyleDefinitions[i];
			// Once one definition reports a change, later ones are not applied even if they would
			// adjust other attributes.
			if (cur!=null && cur.modifyLineStyle(lineStyle))
				return true;
		}
		return false;
	}

	/**
	 * Uses the first modification style for which the modify functions return true.
	 */
	public boolean modifyFillStyle(FillStyle fillStyle)
	{
		if (mStyleDefinitions==null)
			return false;
		boolean mofified = false;
		for (int i=0; i<mStyleDefinitions.length; i++)
		{
			IDrawingStyleDefinitions cur = mStyleDefinitions[i];
			if (cur!=null && cur.modifyFillStyle(fillStyle))
				return true;
		}
		return false;
	}
}
