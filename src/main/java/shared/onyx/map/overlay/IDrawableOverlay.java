/*
 * Overlay that draws itself at a zoom level, tests visibility within a bounding box, and exposes
 * its map descriptor.
 */
package shared.onyx.map.overlay;

import shared.onyx.draw.IGraphics;
import shared.onyx.location.BoundingBox;
import shared.onyx.map.IMapDescriptor;

public interface IDrawableOverlay
{
  void drawToGraphics(IGraphics g, int zoom, int overlayAllignmentFactor);
  boolean isVisible(BoundingBox boundingBox);
  
  IMapDescriptor getMapDescriptor();
}
