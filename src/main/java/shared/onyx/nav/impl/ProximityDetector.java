/*
 * Decides from successive distance samples whether the user is steadily approaching a Poi and is
 * within the trigger distance. The public method turns the current position into a distance and
 * passes it to a private stateful step. For an ordinary Poi the distance is straight-line; for a
 * TrackPoi ahead of the user it is measured along the track. The private step counts approaching
 * moves and estimates speed. A detector keeps its state across calls, so it should serve one
 * destination with samples in time order.
 */
package shared.onyx.nav.impl;

import shared.onyx.location.Coordinate;
import shared.onyx.mapobject.Poi;
import shared.onyx.nav.NavProximityInfo;
import shared.onyx.track.LocationSourceSlot;
import shared.onyx.track.TrackPoi;
import shared.onyx.track.navigation.NearestTrackPositionInfo;
import shared.onyx.track.navigation.TrackNavigationUtil;

public class ProximityDetector {

  public static final int DefaultDeltaDistanceMetersForTrigger = 10;
  /**
   * A move counts only when the distance changed by more than 10 meters. Three net approaching
   * moves are needed before approach is reported.
   */
  public static final int DefaultMinApproachingCount = 3;
  
  private int mDeltaDistanceMetersForTrigger;
  private int mMinApproachingCount;
  
  private AlgorithmicDistance mDistanceThreshold;

  private int mApproachingCount;
  /**
   * Negative until the first sample arrives; after that, both values are updated only on moves
   * larger than the delta threshold.
   */
  private double mPreviousDistanceMeters = -1;
  private long mPreviousTimeStamp = -1;
  private double mApproachingSpeed;
  
  // only used when checking a TrackPoi
  private NearestTrackPositionInfo mDestPoiTrackPosition;

  
  public ProximityDetector(int deltaDistanceThresholdMeters, int minApproachingCount,
                           AlgorithmicDistance distanceThreshold) {
    mDeltaDistanceMetersForTrigger = deltaDistanceThresholdMeters;
    mMinApproachingCount = minApproachingCount;
    
    mDistanceThreshold = distanceThreshold;
  }

  public ProximityDetector(AlgorithmicDistance distanceThreshold) {
    this(DefaultDeltaDistanceMetersForTrigger, DefaultMinApproachingCount, distanceThreshold);
  }
      
  /**
   * feed and return info
   */
  public NavProximityInfo updateAndCheckIfApproaching(long timeStamp, Coordinate currentPos, Poi destPos) {
    // special handling for TrackPoi's
    // the distance to check here is not the direct one, but the
    // distance to go to the dest Poi, along the track
    if (destPos instanceof TrackPoi) {
      TrackPoi tp = (TrackPoi) destPos;
      // Caches the Poi's position on the track; if that cannot be found, the method gives up and
      // returns null.
      if (requestCalcPositionOnTrackForDestPoi(tp)) {

        NearestTrackPositionInfo currentPositionOnTrack = 
            tp.getTrack().getTrackNavigation().calcCurrentNearestTrackPosition(currentPos, LocationSourceSlot.Gps);
        
        // can only work when user is on track and Poi is not behind
        if (currentPositionOnTrack != null) {
          double currentIndexOnTrack = currentPositionOnTrack.getPos().getTrackPointIndex();
          // Continues only while the user's track index is before the Poi's, meaning the Poi is
          // still ahead.
          if (currentIndexOnTrack < mDestPoiTrackPosition.getPos().getTrackPointIndex()) {
            double distance = Math.abs(currentPositionOnTrack.getPos().getDistanceOnTrack() -
                                       mDestPoiTrackPosition.getPos().getDistanceOnTrack());
            // isBackwards is passed on so travel against the track direction is never reported as
            // approaching.
            return updateAndCheckIfApproaching(timeStamp, distance, currentPositionOnTrack.isBackwards());

          }
        }
      }
      // TODO: not that good to give up, if direct distance to TrackPoi is very short
      return null;
    } else {
      // Straight-line distance; for an ordinary Poi the direction is never treated as backwards.
      Coordinate destPosCoord = destPos.getPosition().getCoordinate();
      double distance = destPosCoord.distance(currentPos);
      return updateAndCheckIfApproaching(timeStamp, distance, false);
    }
  }
  
  private boolean requestCalcPositionOnTrackForDestPoi(TrackPoi tp) {
    // Recomputes when there is no cached position or when the Poi's coordinate is a different
    // object by reference, even if its value is equal.
    if (mDestPoiTrackPosition == null || 
        mDestPoiTrackPosition.getGivenCoordinate() != tp.getPosition().getCoordinate()) {
      mDestPoiTrackPosition = TrackNavigationUtil.getNearestPointDoubleIndex(
          tp.getPosition().getCoordinate(), tp.getTrack().getSmartTrackPointsWithRanges(tp.getPosition().getCoordinate()));
    }
    
    return mDestPoiTrackPosition != null;
  }
  

  private NavProximityInfo updateAndCheckIfApproaching(long timeStamp, double distance, boolean isBackwards) {
    boolean currentlyApproaching = true;
    
    if (mPreviousDistanceMeters >= 0) {
      double distanceChange = mPreviousDistanceMeters - distance;
      double absDistanceChange = distanceChange < 0 ? -1 * distanceChange : distanceChange; 
      // Changes of 10 meters or less leave the stored sample unchanged, so slow movement adds up
      // until it passes the threshold.
      if (absDistanceChange > mDeltaDistanceMetersForTrigger) {
        if (distanceChange > 0) {
          // The count stops rising at the minimum, so a few moves away are enough to drop below it
          // again.
          if (this.mApproachingCount < mMinApproachingCount) {
            mApproachingCount++;
          }
          // Speed in m/s from meters per millisecond times 1000; e.g. 20 m in 4000 ms gives 5 m/s.
          mApproachingSpeed = 1000d * absDistanceChange / (timeStamp - mPreviousTimeStamp);
        } else {
          if (this.mApproachingCount > 0) {
            mApproachingCount--;
          }
          // A move away reports "not approaching" at once, even when the count is still at the
          // minimum.
          currentlyApproaching = false;
        }

        // update previous values
        mPreviousDistanceMeters = distance;
        mPreviousTimeStamp = timeStamp;
      }
      
    } else {
      // The first sample only sets the baseline; the count stays at zero, so approach is not
      // reported yet.
      mPreviousDistanceMeters = distance;
      mPreviousTimeStamp = timeStamp;
    }

    // Samples below the threshold leave currentlyApproaching true, so approach holds as long as
    // the count stays at the minimum.
    boolean isApproaching = currentlyApproaching && (mApproachingCount >= mMinApproachingCount) && isBackwards == false;
    
    boolean isWithinReach = isApproaching;
    // With no threshold, approaching alone counts as within reach. Otherwise the distance must be
    // below the speed-adjusted threshold; e.g. 100 m and 10 s at 5 m/s give 100 m.
    if (isApproaching && mDistanceThreshold != null) {
      int checkDistance = mDistanceThreshold.getDistanceInMeters(mApproachingSpeed);
      isWithinReach = distance < checkDistance;
    }
  
    return new NavProximityInfo(isWithinReach, distance, mApproachingSpeed, isApproaching);
  }

}
