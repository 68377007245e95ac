package shared.onyx.track.navigation;

import shared.onyx.location.Coordinate;
import shared.onyx.track.TrackPoint;
import shared.onyx.util.MathUtil;
import shared.onyx.util.VectorNS;

/**
 * Basic information about TrackPoint-Index, min. distance of the position candidates, distance on current trips route
 */
public final class TrackPosition {
	private double trackPointIndex;
	private Coordinate trackPointCoordinate;
	private double distanceOnTrack;
	private int posAngle;
	
	/**
	 * Starts at MAX_VALUE, so the first non-negative distance is always accepted.
	 */
	private double minDistanceToPos = Double.MAX_VALUE;
	private ValueChangeAccumulator trackPointIndexIncreaseDecrease;

	public TrackPosition(final TrackPosition prevPosition) {
		this.trackPointIndexIncreaseDecrease = prevPosition != null ?  
		        new ValueChangeAccumulator(prevPosition.trackPointIndexIncreaseDecrease) : new ValueChangeAccumulator(3);
	}
    /**
     * Update position if distance is smaller than that of previous tries.<br>
     * @param distance Distance of the candidate position
     * @param posIndex trackPointIndex including fraction
     * @param distanceOnTrack distance on trip route from start according to trackPointIndex & fraction 
     * @return <code>true</code> if the position &amp distanceOnTrack was newly set considering the given distance parameter 
     */
	public boolean requestUpdate(double distance, double posIndex, double distanceOnTrack) {
		// Negative distances are ignored. On a tie the earlier candidate is kept, because the
		// comparison is strict.
		if(distance >= 0 && distance < minDistanceToPos) {
			this.trackPointIndex = posIndex;
			this.minDistanceToPos = distance;
			this.distanceOnTrack = distanceOnTrack;
			return true;
		}
		return false;
	}
    
    /**
     * Update position if distance (modified by given Penalty Config) is smaller than that of previous tries.<br>
     * @param distance Distance of the candidate position (without considering any penalties)
     * @param posIndex trackPointIndex including fraction
     * @param distanceOnTrack distance on trip route from start according to trackPointIndex & fraction
     * @return <code>true</code> if the position &amp distanceOnTrack was newly set considering the given distance parameter 
     */
	public boolean requestUpdate(double distance,  double posIndex, double distanceOnTrack, TrackPosition previous, PenaltyConfig penaltyConfig) {
		if(penaltyConfig != null) {
		    double prevIndex = 0;
		    double prevDistanceOnTrack = 0;
		    if (previous != null) {
                prevIndex = previous.getTrackPointIndex();
                prevDistanceOnTrack = previous.getDistanceOnTrack();
            }
		    // Without a previous position, prevIndex is 0, so nothing counts as backwards. A jump
		    // is then measured from the start of the track.
		    final boolean isBackwards = posIndex < prevIndex;
		    final double distanceCurToSavedIndexM = MathUtil.absDouble (distanceOnTrack - prevDistanceOnTrack);
		    final boolean isJump = distanceCurToSavedIndexM > penaltyConfig.getDistanceForJumpM();
			// The penalized distance is what gets stored in minDistanceToPos and used in later
			// comparisons.
			distance = penaltyConfig.applyPenalty(distance, isBackwards, isJump);
		}
		return requestUpdate(distance, posIndex, distanceOnTrack);		
	}
    
    /**
     * Update position if distance is smaller than that of previous tries with trackPointIndex and distanceOnTrack given by <code>previous</code>.<br>
     * @param previous prev trackPointIndex set
     * @param distanceToNewPos distance to new position
     * @return <code>true</code> if the position &amp distanceOnTrack was newly set considering the given distance parameter 
     */
    public boolean requestUpdate(final TrackPosition previous, double distanceToNewPos) {
        if (previous != null) {
            // Only the index and the distance on track are taken over. Angle and coordinate are
            // recomputed in finishUpdate.
            return requestUpdate(distanceToNewPos, previous.trackPointIndex, previous.distanceOnTrack);
        }
        return false;
    }

	/**
	 * Must run after all requestUpdate calls, since the angle, the coordinate and the change type
	 * are derived from the final index.
	 */
	public void finishUpdate(final VectorNS<TrackPoint> points, TrackPosition prevPos) {
		posAngle = TrackNavigationUtil.calculateAngleDegree (trackPointIndex, points.getAllElements(), points.size());
		trackPointCoordinate = TrackNavigationUtil.getCoordinateFromDoubleIndex(trackPointIndex, points);
		if (prevPos != null) {
            trackPointIndexIncreaseDecrease.update(prevPos.getTrackPointIndex(), getTrackPointIndex());
		} else {
		    trackPointIndexIncreaseDecrease.reset();
		}
	}
		
	/**
	 * doubleIndex of coordinate on track (nearest position)
	 * 
	 * @return 
	 */
	public final double getTrackPointIndex() {
		return trackPointIndex;
	}
	

	/**
	 * @return coordinates of track point position
	 */
	public Coordinate getTrackPointCoordinate() {
        return trackPointCoordinate;
    }


    /**
	 * Jogged distance of user on trip
	 * 
	 * @return distance of current fix driven on track
	 */
	public final double getDistanceOnTrack() {
		return distanceOnTrack;
	}

	
	/**
	 * Angle of the track edge at this user position, according to the two track points of this position
	 * 
	 * @return degree value
	 */
	public int getPosAngle() {
		return posAngle;
	}
	
	public IndexChangeType getChange() {
		return trackPointIndexIncreaseDecrease.getChange ();
	}
	
	public void fillFromTrackPosition(TrackPosition p) {
		trackPointIndex = p.getTrackPointIndex();
		minDistanceToPos = p.minDistanceToPos;
		distanceOnTrack	= p.getDistanceOnTrack();
		posAngle = p.getPosAngle();
		trackPointCoordinate = p.getTrackPointCoordinate();
		// A new accumulator is built, so later updates do not affect p's change history.
		trackPointIndexIncreaseDecrease = new ValueChangeAccumulator(p.trackPointIndexIncreaseDecrease);
	}
	
	@Override
	public String toString() {
		return "Index: " + trackPointIndex + " | minDistanceToPos" + minDistanceToPos + " | " +
				trackPointIndexIncreaseDecrease.toString();
	}
	
}
