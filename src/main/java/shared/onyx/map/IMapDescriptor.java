package shared.onyx.map;

import shared.onyx.location.Coordinate;
import shared.onyx.util.ContentId;

/**
 * Describes a map: its content id, OSM properties, and conversion between world coordinates and
 * x/y map points.
 */
public interface IMapDescriptor
{
  ContentId getContentId();

  boolean isOsmMap();
  
  /**
   * isOsmMap must be true for this method to make sense.
   * 
   * @return true if querying of HD data should be done here.
   */
  boolean isOsmHd();

  int getOsmZoomLevel();
  
  int[] toXyPoint(Coordinate coordinate, int[] transformXY); 
  
  Coordinate toCoordinate(int x, int y);

  boolean shouldDisableDemoMode();
  boolean shouldBlockOverviewMapLevels();
  
  boolean is3dAllowed();
  
  double getPixel2MeterFactor();

  boolean containsLocation(Coordinate pos);
}
