package shared.onyx.track.navigation;

import shared.onyx.location.Coordinate;

/**
 * Information about current position on track
 * @see TrackNavigationUtil
 */
public final class NearestTrackPositionInfo {
	/** The position of the request as given by user/GPS */
	private Coordinate givenCoordinate;
	/** Existance guaranteed: The position of the request without any additional penalties */
	private TrackPosition posNoPenalties;
	/** Optional, <code>null</code> if no penalty new result requested */
	private TrackPosition posAllPenalties;
	/** Optional, <code>null</code> if no penalty new result requested */
	private TrackPosition posNoBackPenalties;
	/** <code>true</code> if moving backwards or standing still after moving backwards */
	private boolean backwards;
	
	/**
	 * @param givenCoordinate given coordinate
	 * @param posNoPenalties @see {@link TrackNavigationUtil#getNearestPointDoubleIndex(Coordinate, VectorNsWithRanges)}
	 * @param posAllPenalties @see {@link TrackNavigationUtil#getNearestPointDoubleIndexWithPenalty(Coordinate, VectorNsWithRanges, NearestTrackPositionInfo)}
	 * @param posNoBackPenalties @see {@link TrackNavigationUtil#getNearestPointDoubleIndexWithPenalty(Coordinate, VectorNsWithRanges, NearestTrackPositionInfo)}
	 * @param prev previous result
	 */
	public NearestTrackPositionInfo(Coordinate givenCoordinate, TrackPosition posNoPenalties, 
	        TrackPosition posAllPenalties, TrackPosition posNoBackPenalties, NearestTrackPositionInfo prev) {
		this.givenCoordinate = givenCoordinate;
		this.posNoPenalties = posNoPenalties;
		this.posAllPenalties = posAllPenalties;
		this.posNoBackPenalties = posNoBackPenalties;
		// && binds tighter than ||. A clear backward change sets the flag. A standstill inherits
		// the previous result's flag, so stopping after reversing still counts as backwards.
		this.backwards = isBackwardsInternal() || isStandstill() && prev != null && prev.isBackwards();
	}
	
	/**
	 * Copy data from other position
	 * @param pos other position
	 */
	public void fillFromOtherNearestTrackPosition(NearestTrackPositionInfo pos){
		// The backwards flag is copied too, so it matches the copied positions.
		this.givenCoordinate = pos.givenCoordinate;
		this.posNoPenalties = pos.posNoPenalties;
		this.posAllPenalties = pos.posAllPenalties;
		this.posNoBackPenalties = pos.posNoBackPenalties;
		this.backwards = pos.backwards;
	}

    
    /**
     * @return the coordinate of the request as given by user/GPS
     */
    public Coordinate getGivenCoordinate() {
        return givenCoordinate;
    }       

    
      /**
     * @return Position information of position of the request without any additional penalties
     */
    public TrackPosition getPosNoPenalties() {
        return posNoPenalties;
    }  

    
    /**
     * @return the posAllPenalties
     */
    public final TrackPosition getPosAllPenalties() {
        return posAllPenalties;
    }

    /**
     * @return return posAllPenalties if not <code>null</code>, otherwise posNoPenalties (with no penalties)
     */
    public TrackPosition getPos() {
        // posAllPenalties is null when the result came from the unpenalized search.
        if (posAllPenalties != null) {
            return posAllPenalties;
        } else {
            return posNoPenalties;
        }
    }


    /**
     * @return <code>true</code> if user drives backwards or standstill after
     *         driving backwards
     */
    public boolean isBackwards() {
        return backwards;
    }

    /**
     * For fallback if posAllPenalties exists driving forwards, otherwise compare
     * posNoBackPenalties or posNoPentalties if all not available
     * @return <code>true</code> if user drives backwards
     */
    private boolean isBackwardsInternal() {

        // A forward move of the fully penalized position overrides the other positions. Otherwise
        // the decision falls back to them.
        if ((posAllPenalties != null) && (posAllPenalties.getChange() == IndexChangeType.INCREASING)) {
            return false;
        }

        // posNoPenalties must be non-null when posNoBackPenalties is null. The constructor calls
        // this, so it would throw there.
        TrackPosition pos = posNoBackPenalties != null ? posNoBackPenalties : posNoPenalties;

        return pos.getChange() == IndexChangeType.DECREASING;

    }
    
    /**
     * First check posAllPenalties for driving forwards, then comparison
     * with posNoBackPenalties or posNoPenalties if all not available
     *
     * @return true if vehicle stands still; a standstill means a neither a
     *         clear movement forward nor backwards
     */
    private boolean isStandstill() {
        if ((posAllPenalties != null) && (posAllPenalties.getChange() == IndexChangeType.INCREASING)) {
            return false;
        }

        TrackPosition pos = posNoBackPenalties != null ? posNoBackPenalties : posNoPenalties;
        // Both STANDSTILL and NOTHING count as standing still.
        return (pos.getChange() != IndexChangeType.DECREASING) && (pos.getChange() != IndexChangeType.INCREASING);
    }
    
    
    /**
     * @return the posNoBackPenalties
     */
    public final TrackPosition getPosNoBackPenalties() {
        return posNoBackPenalties;
    }      
}
