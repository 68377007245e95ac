/*
 * Reads all overlays from the given readers once, optionally removes duplicates, and builds one
 * hash table per cluster level that maps each cluster address to the OverlaySet of overlays
 * touching that cell. The constructor fills only the levels inside the ClusterRange, or every
 * level when no parameters or range are given. getOverlays then looks up the cells covering a
 * lat/lon rectangle at one level. Each overlay's points pass through
 * calculateClusterAddressesForPoints, which records every cell the points fall in and interpolates
 * along long segments so crossed cells are not skipped. For polygons it also adds the enclosed
 * cells found by closeHoles, using the two scratch vectors that every overlay shares.
 */
package shared.onyx.map.overlay;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import shared.onyx.location.ClusterAddressCalculator;
import shared.onyx.location.ClusterAddressSet;
import shared.onyx.location.OverlayCoordinate;
import shared.onyx.map.overlay.importexport.IOverlayReader;
import shared.onyx.map.overlay.importexport.OverlayReaderUtil;
import shared.onyx.util.VectorNS;

public class InMemoryOverlaySource implements IOverlaySource
{
	/**
	 * Inclusive range of cluster levels to prebuild; for example a range of 1 to 3 accepts levels
	 * 1, 2 and 3.
	 */
	public static class ClusterRange
	{
		private int startClusterLevel;
		private int endClusterLevel;

		public ClusterRange(int startClusterLevel, int endClusterLevel)
		{
			this.startClusterLevel = startClusterLevel;
			this.endClusterLevel = endClusterLevel;
		}

		public boolean isLevelInRange(int clusterLevel)
		{
			return startClusterLevel <= clusterLevel && clusterLevel <= endClusterLevel;
		}

		public int getStartClusterLevel()
		{
			return startClusterLevel;
		}
	}

	/**
	 * The default constructor leaves distinct false and clusterRange null, which builds every
	 * level and keeps duplicates; distinct compares overlays with equals and hashCode.
	 */
	public static class Parameters
	{
		private boolean distinct;
		private ClusterRange clusterRange;

		public Parameters()
		{
		}

		public Parameters(boolean distinct, ClusterRange clusterRange)
		{
			this.distinct = distinct;
			this.clusterRange = clusterRange;
		}

		public boolean isDistinct()
		{
			return distinct;
		}

		public ClusterRange getClusterRange()
		{
			return clusterRange;
		}
	}

	/**
	 * Indexed by cluster level; a slot stays null for a level outside the range until getOverlays
	 * puts an empty table there.
	 */
	private Hashtable[] mOverlaysByClusterAddress = new Hashtable[ClusterAddressCalculator.ClusterAddressDeltaGradFactors.length];
	private VectorNS<AOverlay> mAllOverlays;
	/**
	 * Scratch buffers: the cell addresses along one polygon's outline, and the enclosed cell
	 * addresses that closeHoles writes out.
	 */
	final VectorNS<Long> addressesOfPolygon = new VectorNS<Long>();
	final VectorNS<Long> addressesOfPolygonHoles = new VectorNS<Long>();

	public InMemoryOverlaySource(IOverlayReader[] readers, Parameters parameters) throws Exception
	{
		VectorNS<AOverlay> overlays;
		overlays = OverlayReaderUtil.getAllOverlaysFromReader(readers,null);

		if (parameters!=null && parameters.distinct)
			overlays = suppressDupplicates(overlays);

		long start = System.currentTimeMillis();
		for (int i=0; i<mOverlaysByClusterAddress.length; ++i)
		{
			// With no range, every level from 0 up to the array length is filled, which costs one
			// full pass over all overlays per level.
			if (parameters == null || parameters.clusterRange == null || parameters.clusterRange.isLevelInRange(i))
				fillClusters(i, overlays);
		}
		long dur = System.currentTimeMillis()-start;

		mAllOverlays = overlays;

	}

	/**
	 * The result is sized for every candidate address, but only the first idx entries are filled
	 * and the rest stay null; for example 2 start values with mAddressRange 1 give an array of 4,
	 * and if only 3 of those cells hold overlays, the last entry is null, so callers must skip
	 * nulls.
	 */
	public OverlaySet [] getOverlays(int clusterlevel,
			double latStart, double latEnd, double lonStart, double lonEnd)
	{
		Hashtable curOverlayHash = mOverlaysByClusterAddress[clusterlevel];
		// A level that was not prebuilt gets an empty table, so queries there return all-null
		// arrays instead of failing; clusterlevel must still be below the array length or indexing
		// throws.
		if (curOverlayHash==null)
		{
			curOverlayHash = new Hashtable();
			mOverlaysByClusterAddress[clusterlevel] = curOverlayHash;
		}

		ClusterAddressSet clusterAddresses = new ClusterAddressSet();
		ClusterAddressCalculator.calculateClusterAddressesForRange(clusterlevel,
				latStart,latEnd,lonStart,lonEnd,clusterAddresses);

		int limit = clusterAddresses.mAddressStartValues.length;
		OverlaySet [] clusterOverlaySets = new OverlaySet[limit*(clusterAddresses.mAddressRange+1)];
		int idx=0;
		for (int i=0; i<limit; ++i)
		{
			long addressStart = clusterAddresses.mAddressStartValues[i];
			long addressEnd = addressStart+clusterAddresses.mAddressRange;

			// Each start value covers mAddressRange+1 consecutive addresses, both ends included.
			for (long clusterAddress=addressStart; clusterAddress<=addressEnd; ++clusterAddress)
			{
				OverlaySet cur = (OverlaySet) curOverlayHash.get(clusterAddress);
				if (cur!=null)
				{
					clusterOverlaySets[idx] = cur;
					++idx;
				}
			}
		}

		return clusterOverlaySets;
	}

	public VectorNS<AOverlay> dbgGetAllOverlays(VectorNS<AOverlay> ret_overlays)
	{
		if (ret_overlays==null)
			ret_overlays = new VectorNS<AOverlay>();

		ret_overlays.insertElements(mAllOverlays);

		return ret_overlays;
	}

	/**
	 * Replaces the table for this level, so calling it twice rebuilds the level from scratch;
	 * TextOverlays are indexed only at level 0, and an overlay with null points aborts with an
	 * exception.
	 */
	protected void fillClusters(int clusterlevel, VectorNS<AOverlay> overlays) throws Exception
	{
		Hashtable curClusterAddressHash = new Hashtable();
		mOverlaysByClusterAddress[clusterlevel] = curClusterAddressHash;

		int limit = overlays.size();
		Object[] allElements = overlays.getAllElements();
		for (int i=0; i<limit; ++i)
		{
			AOverlay ovl = (AOverlay) allElements[i];
			if (clusterlevel>0 && ovl instanceof TextOverlay)
				continue;

			OverlayCoordinate [] points = ovl.getPoints();
			if (points==null)
				throw new Exception("No Points? "+ovl);

			calculateClusterAddressesForPoints(curClusterAddressHash, clusterlevel, ovl, points);
		}
	}


	/**
	 * Same as the vector version, except that TextOverlays are not skipped at levels above 0.
	 */
	protected void fillClusters(int clusterlevel, Enumeration<AOverlay> overlays) throws Exception
	{
		Hashtable curClusterAddressHash = new Hashtable();
		mOverlaysByClusterAddress[clusterlevel] = curClusterAddressHash;

		while (overlays.hasMoreElements())
		{
			AOverlay ovl = overlays.nextElement();
			OverlayCoordinate [] points = ovl.getPoints();
			if (points==null)
				throw new Exception("No Points? "+ovl);

			calculateClusterAddressesForPoints(curClusterAddressHash, clusterlevel, ovl, points);
		}
	}

	private void calculateClusterAddressesForPoints(Hashtable curClusterAddressHash,
														   int clusterlevel, AOverlay ovl, OverlayCoordinate[] points)
	{
		// -1 serves as the none-yet marker, so the first point's cell is recorded.
		long previousClusterAddress=-1;
		boolean closeHoles = ovl instanceof PolygonOverlay;

		// Cleared for each polygon so that closeHoles sees only this overlay's outline.
		if (closeHoles)
			addressesOfPolygon.clear();

		// Interpolation step for this level, in the same units as lat and lon.
		double deltaGrad = ClusterAddressCalculator.ClusterAddressDeltaGradFactors[clusterlevel];

		double prevLat=0.0d;
		double prevLon=0.0d;
		for (int z=0; z<points.length; ++z)
		{
			OverlayCoordinate point = points[z];
			double lat = point.mWorldPos.getLatitude();
			double lon = point.mWorldPos.getLongitude();

			long clusterAddress = ClusterAddressCalculator.calculateClusterAddress(clusterlevel,
					lat, lon);

			// A point in the same cell as the one before it adds nothing, and no interpolation
			// runs toward it either.
			if (clusterAddress!=previousClusterAddress)
			{
				// Only the first point can pass true, which lets addOverlayToCluster skip its
				// contains scan, since earlier points of this overlay cannot have placed it in
				// that cell yet.
				boolean isFirstCallForOverlay = z==0;
				if (closeHoles)
					addressesOfPolygon.add(clusterAddress);

				addOverlayToCluster(curClusterAddressHash, clusterAddress, ovl, isFirstCallForOverlay);

				previousClusterAddress = clusterAddress;

				// now interpolate
				if (z>0)
				{
					double dLat = lat-prevLat;
					double dLon = lon-prevLon;
					// Euclidean segment length in lat/lon units.
					double betr = Math.sqrt(dLat*dLat+dLon*dLon);

					if (betr>deltaGrad)
					{
						double dLatNorm = dLat / betr;
						double dLonNorm= dLon / betr;

						double curLat;
						double curLon;
						double curInter = deltaGrad;
						// Samples start one step past the previous point and stop half a step
						// before the current one, so neither end is sampled again; for example a
						// length of 3 with a step of 1 samples at 1 and 2, and a length of 2.5
						// samples only at 1.
						double limit = betr-deltaGrad/2.0d;
						while (curInter<limit)
						{
							curLat = prevLat+dLatNorm*curInter;
							curLon = prevLon+dLonNorm*curInter;

							clusterAddress =  ClusterAddressCalculator.calculateClusterAddress(clusterlevel,
									curLat, curLon);

							if (clusterAddress!=previousClusterAddress)
							{
								if (closeHoles)
									addressesOfPolygon.add(clusterAddress);

								// Passing false forces the contains check, so the overlay appears
								// at most once in each cell it crosses.
								addOverlayToCluster(curClusterAddressHash, clusterAddress, ovl, false);
							}
							previousClusterAddress = clusterAddress;

							curInter += deltaGrad;
						}
					}
				}
			}

			// Updated for every point, even one in the same cell, so the next segment starts at
			// the true previous point.
			prevLat = lat;
			prevLon = lon;
		}

		if (closeHoles)
		{
			ClusterAddressCalculator.closeHoles(addressesOfPolygon,clusterlevel,addressesOfPolygonHoles);

			// Enclosed cells are added after the outline, again with the contains check.
			for (Long closedHoleAddress : addressesOfPolygonHoles)
				addOverlayToCluster(curClusterAddressHash, closedHoleAddress, ovl, false);
		}
	}

	/**
	 * Creates the OverlaySet for a cell the first time an overlay hits it; otherwise it appends
	 * the overlay unless it is already there, a linear scan that the first-call flag skips.
	 */
	@SuppressWarnings("unchecked")
	private static void addOverlayToCluster(Hashtable curClusterAddressHash, long clusterAddress, AOverlay overlay, boolean isFirstCallForOverlay)
	{
		OverlaySet cluster = (OverlaySet)curClusterAddressHash.get(clusterAddress);
		if (cluster==null)
		{
			cluster = new OverlaySet();
			cluster.mClusterAddress = clusterAddress;
			curClusterAddressHash.put(clusterAddress, cluster);
			cluster.mOverlays.addElement(overlay);
		}
		else
		{
			if (isFirstCallForOverlay || !cluster.mOverlays.contains(overlay))
				cluster.mOverlays.addElement(overlay);
		}
	}

	/**
	 * Returns the source itself when no duplicates are found; otherwise it returns a new vector in
	 * HashSet iteration order, so the original order is lost.
	 */
	private static VectorNS<AOverlay> suppressDupplicates(VectorNS<AOverlay> source)
	{
		Set<AOverlay> set = new HashSet<AOverlay>();
		int dupplicateCount=0;
		for (AOverlay ovl : source)
		{
			if (!set.contains(ovl))
				set.add(ovl);
			else
				dupplicateCount++;
		}

		if (dupplicateCount==0)
			return source;

		VectorNS<AOverlay> ret = new VectorNS<AOverlay>();
		ret.addAll(set);
		return ret;
	}
}
