package shared.onyx.map.overlay;

import shared.onyx.location.OverlayCoordinate;
import shared.onyx.util.CollectionHelper;

public abstract class AOverlay {

  // Nullable.
  public IDrawableOverlay mDrawable;
  // Can be null
  public String mId;
  // can be null
  public String mName;
  // can be null
  public String mInfo;
  // The style reference can be null if someone creates
  // an overlay programatically.
  public String mStyleReference;
  
  // The points of this overlay
  // The project overlay has every coordinate twice,
  // once for the 'world' position, once for the position in an overlay image.
  public OverlayCoordinate[] mPoints;

  public OverlayCoordinate[] getPoints() {
    return mPoints;
  }

  /**
   * Inserts pt before existingNode; a null or unfound node inserts at the front. It always builds
   * a new array, so mPoints must not be null.
   */
  public void insertPoint(OverlayCoordinate existingNode, OverlayCoordinate pt) {
    int idx = 0;
    if(existingNode != null) {
      idx = CollectionHelper.indexOf(mPoints, existingNode);
    }

    if(idx < 0) {
      idx = 0;
    }

    OverlayCoordinate[] newPts = new OverlayCoordinate[mPoints.length+1];
    if(idx > 0) {
      System.arraycopy(mPoints, 0, newPts, 0, idx);
    }
    newPts[idx] = pt;
    System.arraycopy(mPoints, idx, newPts, idx+1, mPoints.length-idx);
    mPoints = newPts;
  }

  /**
   * Replaces existingNode with pt in a fresh copy of the array. A null node replaces the first
   * point, and an unfound node changes nothing.
   */
  public void replacePoint(OverlayCoordinate existingNode, OverlayCoordinate pt) {
    int idx = 0;
    if(existingNode != null) {
      idx = CollectionHelper.indexOf(mPoints, existingNode);
    }

    if(idx < 0) {
      return;
    }

    OverlayCoordinate[] newPts = new OverlayCoordinate[mPoints.length];
    System.arraycopy(mPoints, 0, newPts, 0, mPoints.length);
    newPts[idx] = pt;

    mPoints = newPts;
  }
  
  @Override
  public String toString() {
    return getClass().getName()+": "+mName;
  }
}
