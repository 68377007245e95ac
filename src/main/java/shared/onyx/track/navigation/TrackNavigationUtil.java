package shared.onyx.track.navigation;

import shared.onyx.geometry.Point2d;
import shared.onyx.location.Coordinate;
import shared.onyx.map.MapUtil;
import shared.onyx.track.TrackPoint;
import shared.onyx.util.IndexRange;
import shared.onyx.util.VectorNS;
import shared.onyx.util.VectorNsWithRanges;

/**
 * Methods to calculate on-track information used for navigation.
 * Interpolation of nearest track point for given user position (has to be a point on the current track route)
 */
public final class TrackNavigationUtil {

	/**
	 * Search on all segments (also subsegments in case of electronic tours) 
	 * and determine the nearest point of given coordinate fix to calculated 
	 * position on the currently loaded track route. <p>
	 * Interpolate the <code>index + fraction</code> of the nearest point of 
	 * given coordinate on track.
	 * 
	 * @param c coordinate of a GPS position
	 * @return nearest point on current track route to given fix, <code>null</code>
	 * if the track has less than two points
	 */
	public static NearestTrackPositionInfo getNearestPointDoubleIndex(Coordinate c, VectorNsWithRanges<TrackPoint> points) {
		return calcNearestPointDoubleIndex(c, points, null, false);
	}
	
	/**
	 * Search on all segments (also subsegments in case of electronic tours) 
	 * and determine the nearest point of given coordinate fix to calculated 
	 * position on the currently loaded track route. <p>
	 * Interpolate the <code>index + fraction</code> of the nearest point of the given coordinate on next point of old position on track.
	 * 
	 * @param c coordinate of a GPS position
	 * @param previousResult previous result, can be <code>null</code>.
	 * @return nearest point on current track route to given fix, <code>null</code>
	 * if the track has less than two points
	 */
	public static NearestTrackPositionInfo getNearestPointDoubleIndexWithPenalty(Coordinate c, VectorNsWithRanges<TrackPoint> points, NearestTrackPositionInfo previousResult) {
		return calcNearestPointDoubleIndex(c, points, previousResult, true);
	}
	
	/**
	 * Search on all segments (also subsegments in case of electronic tours) 
	 * and determine the nearest point of given coordinate fix to calculated 
	 * position on the currently loaded track route. <p>
	 * Interpolate the <code>index + fraction</code> of the nearest point of the given coordinate on found track point.
	 * 
	 * @param givenCoordinate
	 * @param previousResult previous result, can be <code>null</code>.
	 * @param usePenalties use penalty or not for selecting track position
	 * @return nearest point on current track route to given fix, <code>null</code>
	 * if the track has less than two points
	 */

	private static NearestTrackPositionInfo calcNearestPointDoubleIndex(Coordinate givenCoordinate, VectorNsWithRanges<TrackPoint> points, NearestTrackPositionInfo previousResult, boolean usePenalties) {
		final int size = points.data.size();
		final Object[] ps = points.data.getAllElements();

		// The jump threshold is the average length covered by this many track points.
		final int pointsForJump = 4;
		final Point2d startPoint = new Point2d();
		final Point2d endPoint = new Point2d();
		final Point2d coordinatePoint = new Point2d(givenCoordinate.getLongitude(), givenCoordinate.getLatitude());
		
		// Details of actual distance detection (closest track segment) - will be set in
		// distancePointLineSegmentSquare
		final Point2d.DistanceDetails details = new Point2d.DistanceDetails();
		
		if(size > 1) {
			final TrackPoint lastPoint = points.data.elementAt(size - 1);
			// Example: a last-point mTrackAltLength of 10000 with 500 points gives 10000 * 4 / 500
			// = 80.
			final double distanceForJumpM = lastPoint.mTrackAltLength * pointsForJump / size;
			final double scaleFactorM2Deg = calcTrackScaleFactor(points.data);
			
			final PenaltyConfig allPenalties = PenaltyConfig.All.scaleAndAdaptPenaltyConfig(scaleFactorM2Deg, distanceForJumpM);
			final PenaltyConfig noBackPenalties = PenaltyConfig.NoBackward.scaleAndAdaptPenaltyConfig(scaleFactorM2Deg, distanceForJumpM);
			
			//read position from last result if not null
			TrackPosition previousPosAllPenalties = null;
			TrackPosition previousPosNoBackPenalties = null;
            TrackPosition previousPosNoPenalties = null;
			
            if (previousResult != null) {
                previousPosAllPenalties = previousResult.getPosAllPenalties();
                previousPosNoBackPenalties = previousResult.getPosNoBackPenalties();
                previousPosNoPenalties = previousResult.getPosNoPenalties();
            }

			//Variable to be filled with TrackPosition
            final TrackPosition posAllPenalties = usePenalties ? new TrackPosition(previousPosAllPenalties) : null;
			final TrackPosition posNoBackPenalties = usePenalties ? new TrackPosition(previousPosNoBackPenalties) : null;
			final TrackPosition posNoPenalties = new TrackPosition(previousPosNoPenalties);
			for(IndexRange range : points.ranges) {
				//skip invalid values
				int startIdx = range.startIdx<=0? 1 : range.startIdx;
				int endIdx = range.endIdx; 
				for(int i=startIdx; i<=endIdx; i++) {
					TrackPoint currentPoint = (TrackPoint) ps[i];
					TrackPoint prevPoint = (TrackPoint) ps[i - 1];
					startPoint.x = prevPoint.getLongitude();
					startPoint.y = prevPoint.getLatitude();
					endPoint.x = currentPoint.getLongitude();
					endPoint.y = currentPoint.getLatitude();
	                //distance in degrees from the given coordinate to the segment
	                double distanceDeg = Math.sqrt(Point2d.distancePointLineSegmentSquare(startPoint, endPoint, coordinatePoint, details));
	                // The fraction along the segment is added to its start index. Example:
	                // fraction 0.25 on the segment from point 6 to point 7 gives 6.25.
	                final double indexWithFraction = details.fraction + i - 1.0;
                    final double indexWithFractionTrackAltLength = getTrackAltLengthFromDoubleIndex(indexWithFraction, points.data);
                    // Every candidate is offered to every position, and each keeps its own minimum
                    // under its own penalty rules.
                    if (usePenalties) {
	                    posAllPenalties.requestUpdate(distanceDeg, indexWithFraction, indexWithFractionTrackAltLength, previousResult != null ? previousResult.getPosAllPenalties() : null, allPenalties);
	                    posNoBackPenalties.requestUpdate(distanceDeg, indexWithFraction, indexWithFractionTrackAltLength, previousResult != null ? previousResult.getPosNoBackPenalties() : null, noBackPenalties);
	                }
					posNoPenalties.requestUpdate(distanceDeg, indexWithFraction, indexWithFractionTrackAltLength);
				}
			}
			// offer the previous position, weighted by its distance to the given coordinate
			if(usePenalties && previousResult != null && previousResult.getPosAllPenalties() != null) {
				Coordinate prevC = getCoordinateFromDoubleIndex(previousResult.getPosAllPenalties().getTrackPointIndex(), points.data);
				if(prevC != null) {
					double dist = Math.sqrt(prevC.calDoubleDiv(givenCoordinate));
					posAllPenalties.requestUpdate(previousResult.getPosAllPenalties(), dist);
				}
			}
			// Each position is finished against its own counterpart in the previous result. With a
			// null previous result, the change history is reset.
			return new NearestTrackPositionInfo(givenCoordinate, tryFinishUpdate(posNoPenalties, points, previousResult != null ? previousResult.getPosNoPenalties() : null),
			        tryFinishUpdate(posAllPenalties, points, previousResult != null ? previousResult.getPosAllPenalties() : null),
			        tryFinishUpdate(posNoBackPenalties, points, previousResult != null ? previousResult.getPosNoBackPenalties() : null), previousResult);
			
		}
		else {
			// With fewer than two points there is no segment to match against.
			return null;
		}
				
	}
    
	
	/**
	 * @param pos 
	 * @param points
	 * @param prevPos
	 * @return pos
	 */
	private static TrackPosition tryFinishUpdate(TrackPosition pos, VectorNsWithRanges<TrackPoint> points, TrackPosition prevPos) {
        if (pos != null) {
            pos.finishUpdate(points.data, prevPos);
        }
        return pos;
    }
    

	/**
	 * Calculate the displayed position on tour, e.g. a dot on the <i>start</i> point of track,(corner-)points after
	 * <i>start</i>, point <i>halfway</i> and <i>end</i> point of the track itself.
	 * 
	 * @param index
	 *            index between given by user (rage from first to last point)
	 * @param points
	 * @param resultE 
	 * @return display-position as defined by <code>index</code> in range between corner-points of given tour <code>points</code>
	 */
	public static Point2d getPixelPosFromDoubleIndex(double index, VectorNS<TrackPoint> points, Point2d resultE) {
		// A given resultE is filled in and returned, so no new Point2d is allocated.
		final Point2d result = resultE != null ? resultE : new Point2d();
		final double indexDecimals = index - (long) index;
		final TrackPoint p1 = points.elementAt((int) index);

		// An index outside [0, size-1] returns null and leaves resultE untouched.
		if((index < 0) || (index > (points.size() - 1))) {
			return null;
		} else if(index >= (points.size() - 1)) {
		    //- Handle end of track, there is no point at index+1
		    result.x =  p1.mPixelPosX;
		    result.y =  p1.mPixelPosY;
		} else {
			final TrackPoint p2 = points.elementAt((int) index + 1);
			//interpolate the visual position of index on track
			final double xDiff = p2.mPixelPosX - p1.mPixelPosX;
			final double yDiff = p2.mPixelPosY - p1.mPixelPosY;
			// The interpolated pixel offsets are truncated toward zero to whole pixels.
			result.x = p1.mPixelPosX + (int) (xDiff * indexDecimals);
			result.y = p1.mPixelPosY + (int) (yDiff * indexDecimals);
		}
		return result;
	}

	/**
	 * Provides the coordinates of the track at the given (track-)point-<code>index</code>.
	 * 
	 * @param index
	 *            double index (floor: integer - index of correspondent track point; fraction: how much
	 *            ahead to given track point)
	 * @param points 
	 * @return coordinates at the given track-point-index, <code>null</code> if <code>index</code> < 0 or <code>index</code> > <code>points.size() - 1</code>
	 */
	
	public static Coordinate getCoordinateFromDoubleIndex(double index, VectorNS<TrackPoint> points) {
		final double indexDecimals = index - (long) index;
		final int size = points.size();
		if((index < 0) || (index > (size - 1))) {
			return null;
		}
		else {
			final TrackPoint p1 = points.elementAt((int) index);
			// Handle end of track, there is no point at index+1
			if(index == size - 1) {
				// The Coordinate arguments are in the order latitude, longitude, altitude.
				return new Coordinate (p1.getLatitude(), p1.getLongitude(), p1.getAltitude());
			}
			else {
				final TrackPoint p2 = points.elementAt((int) index + 1);
				//interpolate the coordinates of the correspondent track point index
				final double latDiff = p2.getLatitude() - p1.getLatitude();
				final double lonDiff = p2.getLongitude() - p1.getLongitude();
				final float altDiff = p2.getAltitude() - p1.getAltitude();
				return new Coordinate(p1.getLatitude() + (latDiff * indexDecimals),
					p1.getLongitude() + (lonDiff * indexDecimals),
					p1.getAltitude() + (float) (altDiff * indexDecimals));
			}
		}
	}
	
	/**
	 * Interpolate the <code>mTrackAltLength</code> between both track points according the double index.
	 * 
	 * @param index
	 *            trackPoint index incl. interpolation idx (eg 3.67)
	 * @return The index-interpolated trackAltLength, or -1 if <code>index</code> ranges not in [0, track-size - 1]
	 */
	public static double getTrackAltLengthFromDoubleIndex(double index, VectorNS<TrackPoint> points) {
		final double indexDecimals = index - (long) index;
		final TrackPoint p1 = points.elementAt((int) index);
		if((index < 0) || (index > (points.size() - 1))) {
			return -1;
		}
		else if(index >= (points.size() - 1)) {
			//- Handle end of track, there is no point at index+1
			return p1.mTrackAltLength;
		}
		else {
			final TrackPoint p2 = points.elementAt((int) index + 1);
		    	
			//interpolate the track length of index on track
			final double trackAltDiff = p2.mTrackAltLength - p1.mTrackAltLength;
			// Example: index 3.25 with lengths 1200 at point 3 and 1300 at point 4 gives 1225.
			return p1.mTrackAltLength + (trackAltDiff * indexDecimals);
		}
	}

	/**
	 * Accumulate the pixel distances of the points starting at <code>startIdx</code> until
	 * <code>pathLengthPx</code> is exceeded. Then calculate the fractional index at which
	 * the path length is reached.
	 * 
	 * @param startIdx
	 *            start index position
	 * @param points 
	 * @param pathLengthPx
	 *            path length in pixel
	 * @return the double index where the path length is reached, or the last index if the track is too short
	 */
	public static double calcEndIndexPreTrackPathPixel(double startIdx, VectorNS<TrackPoint> points, int pathLengthPx) {
		Point2d displayPointBegin = TrackNavigationUtil.getPixelPosFromDoubleIndex(startIdx, points, null);
		int currentIdx = (int) startIdx + 1;
		int size = points.size();
		Point2d endPoint = new Point2d();
		Point2d startPoint = displayPointBegin;
		double distanceInPixelWithTooMuch = 0;
		double distanceBetweenP1toP2 = 0;
		// The loop stops after the first point whose accumulated pixel distance reaches
		// pathLengthPx, so the total can overshoot.
		while(currentIdx < size && distanceInPixelWithTooMuch < pathLengthPx) {
			TrackPoint currentPoint = points.elementAt(currentIdx);
			endPoint.x =  currentPoint.mPixelPosX;
			endPoint.y =  currentPoint.mPixelPosY;
			distanceBetweenP1toP2 = Math.sqrt(startPoint.distanceSquare(endPoint));
			distanceInPixelWithTooMuch += distanceBetweenP1toP2;
			startPoint.x = endPoint.x;
			startPoint.y = endPoint.y;
			currentIdx++;
		}
		// The track ended before the length was reached, so the last index is returned.
		if(currentIdx >= size && (distanceInPixelWithTooMuch < pathLengthPx || distanceBetweenP1toP2 == 0)) {
			return size - 1;
		}
		else {
			double distanceTooFar = distanceInPixelWithTooMuch - pathLengthPx;
			double tooFarDecimal = distanceTooFar / distanceBetweenP1toP2;
			// The overshoot is backed off as a fraction of the last segment. Example: length 100,
			// total 120 after a 40 px segment ending at point 7 gives currentIdx 8 and 8 - 1 -
			// 20/40 = 6.5.
			return currentIdx - 1 - tooFarDecimal;
		}
	}
	
	/**
	 * Calculates the angle of the track edge at the position provided by <code>nearestPointIndex</code>
	 * from the pixel positions of its two track points.
	 * 
	 * @param nearestPointIndex
	 *            doubleIndex between given by user (rage from first to last point)
	 * @param ps
	 * @param size
	 * 
	 * @return degree angle as calculated by <code>MapUtil.getAngle</code>
	 */	
	public static int calculateAngleDegree (double nearestPointIndex, final Object[] ps, int size) {
		int nearestPointIndexInt = (int) nearestPointIndex;
	    int POS_HINTER_ENDE = size - 1;
	    // At the last point there is no following edge, so the edge ending there is used instead.
	    // This requires size >= 2.
	    if(nearestPointIndexInt == POS_HINTER_ENDE) {
	        // index correction, there is no point at index+1
	    	nearestPointIndexInt--;
	    }
	    TrackPoint startNearestPointEdge = (TrackPoint) ps[nearestPointIndexInt];
	    TrackPoint endNearestPointEdge = (TrackPoint) ps[nearestPointIndexInt + 1];
	    
		return MapUtil.getAngle(startNearestPointEdge.mPixelPosX, startNearestPointEdge.mPixelPosY,
				                endNearestPointEdge.mPixelPosX, endNearestPointEdge.mPixelPosY);
	}
    
	
    /**
     * Calculates the factor to convert a distance in meter into a lon/lat degree distance,
     * measured between the first point and the point in the middle of the track.
     * @return the factor to convert a meter distance into a degree distance or 1 if the points array is empty
     *         or both points have the same position
     */
	private static double calcTrackScaleFactor(VectorNS<TrackPoint> points) {
		if(points.size()==0) {
			return 1.0;
		}
		// The first point and the middle point (index 4 of 9) give the sample distance.
		Coordinate p1 = (Coordinate) points.elementAt(0);
    	Coordinate p2 = (Coordinate) points.elementAt(points.size()/2);
    	double distM = p1.distance(p2);
    	if(distM==0) {
    		return 1.0;
    	}
    	double distDegree = Math.sqrt(p1.calDoubleDiv(p2));
    	// Example: 0.01 degrees over 1000 m gives 0.00001 per meter, so a 22 m penalty becomes
    	// 0.00022 degrees.
    	return distDegree / distM;
	}
	
	
}
