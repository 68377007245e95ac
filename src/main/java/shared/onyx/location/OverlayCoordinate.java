package shared.onyx.location;

import shared.onyx.geometry.Point2d;

/**
 * Pairs a world position with an optional position in an overlay image; mImagePos stays null for
 * overlays not placed on a local map.
 */
public class OverlayCoordinate {
  public OverlayCoordinate(Coordinate worldPos) {
    mWorldPos = worldPos;
  }
  
  /**
   * Prints the world position, then " / x,y" only when an image position exists.
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(mWorldPos);
    if(mImagePos != null) {
      sb.append(" / ");
      sb.append(mImagePos.x).append(",");
      sb.append(mImagePos.y);
    }
    
    return sb.toString();
  }
  
  public double getWorldLatOrY() {
    return mWorldPos.getLatitude();
  }
  
  public double getWorldLonOrX() {
    return mWorldPos.getLongitude();
  }
  
  public Point2d getPoint() {
    return mImagePos;
  }
  
  // Stores the 'real' world(wgs84) position.
  public Coordinate mWorldPos;
  
  // For overlays positioned on the local map: The point in the overlay image.
  // Otherwise null.
  public Point2d mImagePos;
}
