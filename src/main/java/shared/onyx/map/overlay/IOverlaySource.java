/*
 * Supplies overlay sets for a cluster level and a latitude/longitude box, plus a debug method that
 * lists overlays.
 */
package shared.onyx.map.overlay;

import shared.onyx.util.VectorNS;

/**
 * Provides overlays to the application.
 */
public interface IOverlaySource {
  public OverlaySet[] getOverlays(int clusterLevel, double minLat, double maxLat, 
      double minLon, double maxLon);
  
  public VectorNS<AOverlay> dbgGetAllOverlays(VectorNS<AOverlay> recycledSet) throws Exception;
}
