/*
 * Holds the overlays of one cluster cell under mClusterAddress, plus static helpers that work on
 * such sets. visitPoints passes each visited point and its successor to a visitor and can share a
 * set of already visited overlays across many cells. clip and clipMulti keep the overlays that
 * have at least one vertex inside a lat/lon box, and getBoundries returns the min and max lat and
 * lon of a collection, indexed by the four constants.
 */
package shared.onyx.map.overlay;

import java.util.HashSet;

import shared.onyx.location.OverlayCoordinate;
import shared.onyx.util.VectorNS;

public class OverlaySet
{
	public static interface IOvlPointVisiter
	{
		public void onPointVisited(OverlaySet ovlSet, AOverlay ovl, int pointIdx, OverlayCoordinate start, OverlayCoordinate end);
	}

	/**
	 * Stays -1 until the builder assigns the cell address.
	 */
	public long mClusterAddress=-1;
	public VectorNS<AOverlay> mOverlays = new VectorNS<AOverlay>(4);

	public static final int LatMinIdx = 0;
	public static final int LatMaxIdx = 1;
	public static final int LonMinIdx = 2;
	public static final int LonMaxIdx = 3;

	public static void visitPoints(boolean endPointsOnly, VectorNS<OverlaySet> ovlSets, IOvlPointVisiter visiter, HashSet<AOverlay> alreadyVisitedOverlays)
	{
		for (int i=0; i<ovlSets.size(); ++i)
			visitPoints(endPointsOnly, ovlSets.elementAt(i), visiter, alreadyVisitedOverlays);
	}

	public static void visitPoints(boolean endPointsOnly, OverlaySet ovlSet, IOvlPointVisiter visiter, HashSet<AOverlay> alreadyVisitedOverlays)
	{
		int limit = ovlSet.mOverlays.size();
		for (int i=0; i<limit; ++i)
		{
			AOverlay ovl = ovlSet.mOverlays.elementAt(i);
			// A shared set makes an overlay that sits in several cells get visited once in total;
			// passing null visits it once per set.
			if (alreadyVisitedOverlays!=null)
			{
				if (alreadyVisitedOverlays.contains(ovl))
					continue;
				alreadyVisitedOverlays.add(ovl);
			}

			OverlayCoordinate [] pts = ovl.mPoints;
			// Only the first point, paired with its successor, and the last point, paired with
			// null, are visited; for 3 points the calls are (0, p0, p1) and (2, p2, null), a
			// single point gives (0, p0, null), and no points gives no calls.
			if (endPointsOnly)
			{
				int pointCount = pts.length;
				if (pointCount==1)
					visiter.onPointVisited(ovlSet, ovl, 0, pts[0], null);
				else if (pointCount>1)
				{
					visiter.onPointVisited(ovlSet, ovl, 0, pts[0], pts[1]);
					visiter.onPointVisited(ovlSet, ovl, pointCount-1, pts[pointCount-1], null);
				}
			}
			else
			{
				// Every segment is visited, then the last point with null; for 3 points the calls
				// are (0, p0, p1), (1, p1, p2) and (2, p2, null), and an empty array makes limit2
				// -1, so nothing is visited.
				int limit2 = pts.length-1;
				for (int z=0; z<limit2; ++z)
					visiter.onPointVisited(ovlSet, ovl, z, pts[z], pts[z+1]);
				if (limit2>=0)
					visiter.onPointVisited(ovlSet, ovl, limit2, pts[limit2], null);
			}
		}
	}

	/**
	 * The returned set keeps the same address and the same overlay objects; an overlay is kept if
	 * any vertex lies inside the box with bounds included, so one whose segment crosses the box
	 * with no vertex inside is dropped.
	 */
	public OverlaySet clip(double latStart, double latEnd, double lonStart, double lonEnd)
	{
		OverlaySet ret = new OverlaySet();
		ret.mClusterAddress = mClusterAddress;

		int limit = mOverlays.size();
		for (int i=0; i<limit; ++i)
		{
			AOverlay ovl = mOverlays.elementAt(i);
			if (isWithinBoundries(ovl, latStart, latEnd, lonStart, lonEnd))
				ret.mOverlays.addElement(ovl);
		}

		return ret;
	}

	public static OverlaySet[] clipMulti(OverlaySet [] overlaySets, double latStart, double latEnd, double lonStart, double lonEnd)
	{
		OverlaySet [] ret = new OverlaySet[overlaySets.length];

		for (int i=0; i<overlaySets.length; ++i)
		{
			// Null entries stay null, so results line up with the input, including the trailing
			// nulls from getOverlays.
			if (overlaySets[i]!=null)
				ret[i] = overlaySets[i].clip(latStart,latEnd,lonStart,lonEnd);
		}

		return ret;
	}

	/**
	 * Empty input leaves each minimum at Double.MAX_VALUE and each maximum at its negative, so min
	 * exceeds max; the coordinates come from getWorldLatOrY and getWorldLonOrX, not from
	 * mWorldPos.
	 */
	public static double[] getBoundries(VectorNS overlays)
	{
		double [] ret = new double[4];
		ret[LatMinIdx] = Double.MAX_VALUE;
		ret[LatMaxIdx] = -Double.MAX_VALUE;
		ret[LonMinIdx] = Double.MAX_VALUE;
		ret[LonMaxIdx] = -Double.MAX_VALUE;

		int limit = overlays.size();
		Object [] allOvls = overlays.getAllElements();
		for (int i=0; i<limit; ++i)
		{
			AOverlay ovl = (AOverlay) allOvls[i];
			for (int z=0; z<ovl.mPoints.length; ++z)
			{
				OverlayCoordinate coord = ovl.mPoints[z];
				double lat = coord.getWorldLatOrY();
				double lon = coord.getWorldLonOrX();
				if (lat<ret[LatMinIdx])
					ret[LatMinIdx] = lat;
				if (lat>ret[LatMaxIdx])
					ret[LatMaxIdx] = lat;

				if (lon<ret[LonMinIdx])
					ret[LonMinIdx] = lon;
				if (lon>ret[LonMaxIdx])
					ret[LonMaxIdx] = lon;
			}
		}

		return ret;
	}

	private static boolean isWithinBoundries(AOverlay ovl, double latStart, double latEnd,
												   double lonStart, double lonEnd)
	{
		for (int i=0; i<ovl.mPoints.length; ++i)
		{
			OverlayCoordinate coord = ovl.mPoints[i];
			double lat = coord.mWorldPos.getLatitude();
			double lon = coord.mWorldPos.getLongitude();
			if (lat>=latStart
				&& lat<=latEnd
				&& lon>=lonStart
				&& lon<=lonEnd
				)
				return true;
		}

		return false;
	}
}
