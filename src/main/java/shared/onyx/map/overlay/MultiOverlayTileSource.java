/*
 * Combines several tile sources into one: drawTile lets each inner source draw the same tile in
 * list order onto one graphics, so later sources paint over earlier ones. Tile width and height
 * come only from the first source, or are 0 when there is none.
 */
package shared.onyx.map.overlay;

import shared.onyx.draw.IGraphics;
import shared.onyx.util.VectorNS;

public class MultiOverlayTileSource implements IOverlayTileSource
{
	private VectorNS<IOverlayTileSource> innerSources;

	public MultiOverlayTileSource(VectorNS<IOverlayTileSource> innerSources)
	{
		this.innerSources = innerSources;
	}

	public void drawTile(IGraphics destGraphics, int col, int row, int zoomIdx, boolean hd)
	{
		for (IOverlayTileSource cur : innerSources)
			cur.drawTile(destGraphics, col, row, zoomIdx, hd);
	}

	public int getTileWidth()
	{
		if (innerSources.size()>0)
			return innerSources.elementAt(0).getTileWidth();
		return 0;
	}

	public int getTileHeight()
	{
		if (innerSources.size()>0)
			return innerSources.elementAt(0).getTileHeight();
		return 0;
	}

	public int getMostDetailedOsmZoom()
	{
		// The result is the largest zoom among the sources, but never below 1, even with an empty
		// list.
		int zoom = 1;
		for (IOverlayTileSource cur : innerSources)
		{
			int curZoom = cur.getMostDetailedOsmZoom();
			if (curZoom>zoom)
				zoom = curZoom;
		}

		return zoom;
	}
}
