/*
 * Draws overlay tiles at tile coordinates and a zoom level, and reports tile size and its most
 * detailed OSM zoom.
 */
package shared.onyx.map.overlay;

import shared.onyx.draw.IGraphics;

public interface IOverlayTileSource
{
  void drawTile(IGraphics g, int tileX, int tileY, int zoom, boolean secondaryTile);
  int getTileWidth();
  int getTileHeight();
  
  public int getMostDetailedOsmZoom();
}
