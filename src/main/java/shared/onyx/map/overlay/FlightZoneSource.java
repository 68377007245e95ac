/*
 * Finds the flight zones that contain a position. It queries an overlay source at the start level
 * of a shared cluster range, keeps the zones whose polygon contains the point, and orders them by
 * lower altitude. A debug method lists the source's overlays, optionally filtered by a substring
 * of their info text.
 */
package shared.onyx.map.overlay;

import shared.onyx.geometry.Point2d;
import shared.onyx.location.Coordinate;
import shared.onyx.util.IComparator;
import shared.onyx.util.VectorNS;

public class FlightZoneSource
{
  private IOverlaySource overlaySource;
  public static InMemoryOverlaySource.Parameters Params = new InMemoryOverlaySource.Parameters(true,
      new InMemoryOverlaySource.ClusterRange(3,3));
  
  public FlightZoneSource(final IOverlaySource overlaySource) {
    this.overlaySource = overlaySource;
  }
  
  public void getFlightZones(final Coordinate pos, final VectorNS<FlightZoneOverlay> flightZones) {
    final int clusterLevel = Params.getClusterRange().getStartClusterLevel();
    
    flightZones.clear();
    // Min and max latitude are equal, as are min and max longitude, so the query box is the single
    // point pos.
    OverlaySet[] overlays = overlaySource.getOverlays(clusterLevel, 
        pos.getLatitude(), pos.getLatitude(), pos.getLongitude(), pos.getLongitude()); 
    
    if(overlays == null) {
      // Oh, well...nothing today.
      return;
    }
    
    // Keep only the zones that contain the position.
    Point2d curPt = new Point2d(pos.getLongitude(), pos.getLatitude());
    // Null sets in the returned array are skipped.
    for(OverlaySet curSet : overlays) {
      if(curSet == null) {
        continue;
      }
      
      for(AOverlay ovl : curSet.mOverlays) {
        if(ovl instanceof FlightZoneOverlay) {
          FlightZoneOverlay flightZone = (FlightZoneOverlay)ovl;
          if(flightZone.containsPoint(curPt)) {
            flightZones.add(flightZone);
          }
        }
      }
    }
    
    // Sorted ascending by lower limit in meters, so the lowest zone comes first.
    flightZones.sort(new IComparator() {
      @Override
      public int compare(Object o1, Object o2)
      {
        FlightZoneOverlay f1 = (FlightZoneOverlay)o1;
        FlightZoneOverlay f2 = (FlightZoneOverlay)o2;
        return f1.getAltitudeLow() - f2.getAltitudeLow();
      }
    });
  }

  public VectorNS<FlightZoneOverlay> dbgGetAllOverlays(final String filter) throws Exception {
    VectorNS<AOverlay> ovls = overlaySource.dbgGetAllOverlays(null);
    VectorNS<FlightZoneOverlay> ret = new VectorNS<FlightZoneOverlay>();
    for(AOverlay cur : ovls) {
      // The cast requires the source to hold only flight zones; any other overlay type throws
      // ClassCastException.
      FlightZoneOverlay curFlightZone = (FlightZoneOverlay)cur;
      if(filter != null) {
        if(!curFlightZone.getInfo().contains(filter)) {
          continue;
        }
      }
      ret.add(curFlightZone);
    }
    
    return ret;
  }
}
