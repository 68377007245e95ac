/*
 * Caches, for each location source slot, the nearest position on the track to a given coordinate,
 * and recomputes it only when the coordinate changes. The public entry point calls the private
 * update, which fetches candidate points from the track with their ranges and passes them, along
 * with the slot's previous result, to TrackNavigationUtil. The previous result acts as context for
 * the penalties, and it is also used to reconcile the two position views when the direction
 * switches from backwards to forwards. Any exception is logged and turned into a null result.
 */
package shared.onyx.track;

import shared.onyx.location.Coordinate;
import shared.onyx.log.OnyxLogger;
import shared.onyx.track.navigation.IndexChangeType;
import shared.onyx.track.navigation.NearestTrackPositionInfo;
import shared.onyx.track.navigation.TrackNavigationUtil;
import shared.onyx.util.VectorNsWithRanges;

public class TrackNavigation {
	
	private ITrack mTrack;
	/**
	 * Holds one cached result per slot, indexed by slot.getIndex(). The array is sized from
	 * LocationSourceSlot.count(), so every slot has its own entry.
	 */
	private NearestTrackPositionInfo[] mLastTrackPosition;	

	TrackNavigation(ITrack track) {
		mTrack = track;
		mLastTrackPosition = new NearestTrackPositionInfo[LocationSourceSlot.count()];
	}
	
	private NearestTrackPositionInfo updateNearestTrackPosition(Coordinate pos, LocationSourceSlot slot) {
		// Recomputes when the slot has no result yet or when pos.hasDiv reports a difference from
		// the coordinate the cached result was made for. Otherwise the cached object itself is
		// returned unchanged.
		if (mLastTrackPosition[slot.getIndex()] == null ||
			pos.hasDiv(mLastTrackPosition[slot.getIndex()].getGivenCoordinate())) {
			
			VectorNsWithRanges<TrackPoint> points = mTrack.getSmartTrackPointsWithRanges(pos);
			
			//Backward switch protection:
			NearestTrackPositionInfo prevTrackPosition = (mLastTrackPosition[slot.getIndex()] != null) ?
																mLastTrackPosition[slot.getIndex()]: null;
			
			NearestTrackPositionInfo currentTrackPosition =	TrackNavigationUtil
															.getNearestPointDoubleIndexWithPenalty(
																					pos,
																					points,
																					prevTrackPosition);
			
			// After a switch from backwards to forwards, the two position variants are made equal.
			// If the all-penalties position is increasing it is copied into the no-back-penalties
			// one, otherwise the copy goes the other way.
			if ((prevTrackPosition != null) && (currentTrackPosition != null)) {
				if (prevTrackPosition.isBackwards() && !currentTrackPosition.isBackwards()) {
					if (currentTrackPosition.getPosAllPenalties().getChange() == IndexChangeType.INCREASING) {
						currentTrackPosition.getPosNoBackPenalties().fillFromTrackPosition(
															currentTrackPosition.getPosAllPenalties());
					}
					else {
						currentTrackPosition.getPosAllPenalties().fillFromTrackPosition(
															currentTrackPosition.getPosNoBackPenalties());
					}
				}
			}
			// A null result is cached too, which leaves the slot empty, so the next call
			// recomputes regardless of the coordinate.
			mLastTrackPosition[slot.getIndex()] = currentTrackPosition;
		}
		return mLastTrackPosition[slot.getIndex()];
	}
	
	public NearestTrackPositionInfo calcCurrentNearestTrackPosition(Coordinate c, LocationSourceSlot desiredSlot) {
		try {
			return updateNearestTrackPosition(c, desiredSlot);
			
		} catch (Exception e) {
			OnyxLogger.error("calcCurrentNearestTrackPosition '"+e.getMessage()+"'", e);
			return null;
		}
	}
	
	@SuppressWarnings("unused")
	private void transferNearestTrackPosition(LocationSourceSlot sourceSlot, LocationSourceSlot destinationSlot) {
		if (sourceSlot == destinationSlot) return;
		NearestTrackPositionInfo gpsPos = mLastTrackPosition[sourceSlot.getIndex()];
		NearestTrackPositionInfo mapPos = mLastTrackPosition[destinationSlot.getIndex()];
		
		if ((gpsPos != null)  && (mapPos != null)) {
			mapPos.fillFromOtherNearestTrackPosition(gpsPos);
		}
	}
}
