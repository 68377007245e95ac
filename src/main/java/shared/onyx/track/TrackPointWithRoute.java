/*
 * Marks track points copied from a route so they can be merged into another track and later
 * removed again. addRouteToTrack copies every route point, stamped with a single shared timestamp,
 * to the start or end of the target, and optionally copies its waypoints. deleteRouteFromTrack
 * removes the last contiguous run of points tagged with that route from the points and from the
 * waypoints.
 */
package shared.onyx.track;

import shared.onyx.util.VectorNS;

public class TrackPointWithRoute extends TrackPoint {
	/**
	 * The source route, compared by identity when removing.
	 */
	public Track mRoute;
	
	public TrackPointWithRoute(Track track,TrackPoint tp) {
		super(tp, null, null);
		// The superclass constructor receives a null meta string, so the source's meta info object
		// is reassigned here and shared.
		mMetaInfo = tp.mMetaInfo;
		mRoute = track;
	}
	
	public static void addRouteToTrack(Track targetTrack, Track routeTrack, boolean appendAtEnd, boolean addWaypoints) {
		
		int limit = routeTrack.getTrackPointCount();
		long dummyTimeStamp;
		
		// Every copied point gets one timestamp: the target's last point when appending, its first
		// point when prepending, or the current time when the target is empty.
		if (targetTrack.getTrackPointCount() > 0) {
			dummyTimeStamp = targetTrack.getTrackPoint(
									appendAtEnd ? targetTrack.getTrackPointCount()-1 : 0).mTimeStamp; 
		}
		else {
			dummyTimeStamp = System.currentTimeMillis() / 1000; //mTimeStamp is in [sec]
		}
		
		for (int i=0; i< limit; i++) {
			TrackPointWithRoute tp = new TrackPointWithRoute(
									routeTrack, routeTrack.getTrackPoint(i));
			tp.mTimeStamp = dummyTimeStamp;
			if (appendAtEnd) {
				targetTrack.addTrackPointNativ(tp);
			}
			else {
				targetTrack.insertTrackPointNativ(tp, 0);
			}
		}
		
		
		if (addWaypoints) {
			int wayPoints = routeTrack.getWayPointCount();
			for (int i=0; i< wayPoints; i++) {
				TrackPointWithRoute tp = new TrackPointWithRoute(
						routeTrack, routeTrack.getWayPoint(i));
				targetTrack.mTrackData.mWaypoints.add(tp);
			}
		}

	}
	
	@Override
	public int hashCode() {
		
		return 0;
	}
	
	/**
	 * Scans from the end for the last contiguous run of this route's points and removes only that
	 * run, returning its length. For example, [A,R,R,B,R] removes index 4 and returns 1.
	 */
	private static int  removeAllRoutePoints(VectorNS<TrackPoint> points, Track route) {
		int limit = points.size();
		if (limit == 0) return 0;

		int rangeEnd = -1; 
		int rangeStart = 0; 
		for (int i=limit-1; i>=0 ; i--) {
			TrackPoint elem = (TrackPoint)points.elementAt(i);
			if (elem instanceof TrackPointWithRoute &&
											((TrackPointWithRoute)elem).mRoute == route) {
				if (rangeEnd<0) rangeEnd = i;
			}
			else {
				if (rangeEnd >= 0) {
					rangeStart = i + 1;
					break;
				}
			}
		}
		if (rangeEnd >= 0) {
			points.removeElementRangeAt(rangeStart,rangeEnd-rangeStart+1);
			return rangeEnd-rangeStart+1;
		}
		return 0;
	}
	
	public static int deleteRouteFromTrack(Track targetTrack, Track route) {
		// An empty point list returns 0 without looking at the waypoints.
		if (targetTrack.mTrackData.mPoints.size() == 0) {
			return 0;
		}
		int ret = removeAllRoutePoints(targetTrack.mTrackData.mPoints, route);
		ret += removeAllRoutePoints(targetTrack.mTrackData.mWaypoints, route);
		return ret;
	}
	
}
