package shared.onyx.track;

import shared.onyx.location.Coordinate;
import shared.onyx.util.VectorNS;
import shared.onyx.util.VectorNsWithRanges;

/**
 * Read access to a track's smart points with ranges, its waypoints and its navigation state.
 */
public interface ITrack
{
    VectorNsWithRanges<TrackPoint> getSmartTrackPointsWithRanges(Coordinate coordinate);

    /**
     * Returns the waypoints of the track (if any).
     * 
     * @return a vector of {@link TrackPoint} objects.
     */
    VectorNS<TrackPoint> getWayPoints();

    TrackNavigation getTrackNavigation();
}
