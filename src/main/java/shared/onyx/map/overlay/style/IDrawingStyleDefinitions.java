/*
 * Named style lookup plus in-place adjustment of styles; AlphaNotSet marks an unset alpha
 * override.
 */
package shared.onyx.map.overlay.style;

public interface IDrawingStyleDefinitions
{
	public static final int AlphaNotSet = -1;
	
	public IDrawingStyle getStyleByName(String styleName);

	boolean modifyLineStyle(LineStyle lineStyle);
	boolean modifyFillStyle(FillStyle fillStyle);
}
