/*
 * Fixed result of one proximity check: distance to the target, estimated approach speed, whether
 * the user is approaching, and whether the target is close enough.
 */
package shared.onyx.nav;

public class NavProximityInfo {
  private boolean mIsClose;
  private double mDistance;
  private double mSpeedMeterPerSecond;
  private boolean mIsApproaching;

  /**
   * shouldDisplay is stored as isClose; ProximityDetector passes its within-reach result here.
   */
  public NavProximityInfo(boolean shouldDisplay, double distance, double speedMetersPerSeconds, boolean isApproaching) {
    mIsClose = shouldDisplay;
    mDistance = distance;
    mSpeedMeterPerSecond = speedMetersPerSeconds;
    mIsApproaching = isApproaching;
  }
  
  public boolean isClose() {
    return mIsClose;
  }
  
  public double getDistance() {
    return mDistance;
  }

  public double getSpeedMetersSecond() {
    return mSpeedMeterPerSecond;
  }

  public boolean isApproaching() {
    return mIsApproaching;
  }
}
