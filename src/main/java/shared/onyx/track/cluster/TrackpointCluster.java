package shared.onyx.track.cluster;

import java.util.Collection;
import java.util.Hashtable;

import shared.onyx.geometry.Point2d;
import shared.onyx.location.ClusterAddressSet;
import shared.onyx.track.TrackPoint;
import shared.onyx.util.IndexRange;
import shared.onyx.util.VectorNS;

/**
 * Splits up a track's trackpoints into segments (each segment corresponding to a field) via hashing.
 * 
 */
public final class TrackpointCluster {
	
	/**
	 * One segment per cluster address that any track point or interpolated line sample falls into.
	 * Each segment holds index ranges into the track's point vector.
	 */
	private Hashtable<Long,TrackpointClusterSegment>	trackPointClusterSegments		= new Hashtable<Long, TrackpointClusterSegment>();
	/**
	 * Clusters are 0.01 degrees square and a row spans 360 degrees, so one row of addresses is
	 * (long)(360/0.01) addresses wide, about 36000.
	 */
	private TrackpointClusterAddressCalculator			clusterAddressCalculator		= new TrackpointClusterAddressCalculator(0.01,360.0);
	
	/**
	 * Create a fully initialised TrackpointCluster instance.
	 * @param points The vector with the points belonging to the track.
	 * */
	public TrackpointCluster(VectorNS<TrackPoint> points) {
		// The index is built once here, so points added to the vector later are not reflected.
		fill(points);
	}
	
	/**
	 * Get the merged index ranges of the track points lying in the 3x3 clusters around the given location.
	 * If the location's own cluster holds no track points, the nearest cluster holding track points is used as center.
	 * @param pLatGrad double Latitude
	 * @param pLonGrad double Longitude
	 * @param ranges IN(OUT) If specified, the ranges found are added to this vector. May be null.
	 * @return VectorNS&lt;IndexRange&gt;
	 * */
	public VectorNS<IndexRange> getNearestRanges(double pLatGrad, double pLonGrad, VectorNS<IndexRange> ranges) {
		// x is longitude and y is latitude, the same order fill() uses. Swapping them would look
		// up the wrong clusters.
		Point2d xyCurPos = new Point2d(pLonGrad,pLatGrad);
		long clusterAddressOfCurPosition = clusterAddressCalculator.calculateClusterAddress(xyCurPos);
		ClusterAddressSet clusterList;
		if (trackPointClusterSegments.get(clusterAddressOfCurPosition)!=null) {
			// Own cluster is populated, so the 3x3 block is centred on the position itself.
			clusterList = clusterAddressCalculator.calculateClusterAddressesNxN(3,clusterAddressOfCurPosition);
		}
		else {
			// Use the cluster with the shortest distance to the current position as center.
			long shortestDistance = Long.MAX_VALUE;
			// With no segments at all the loop never runs, the block is built around -1, and no
			// lookup below finds anything.
			long clusterAddr = -1;
			for (TrackpointClusterSegment tpc : trackPointClusterSegments.values()) {
				// Squared grid distance, used only for comparison. On a tie the first segment met
				// in Hashtable iteration order wins, and that order is unspecified.
				long dist = clusterAddressCalculator.distance(clusterAddressOfCurPosition, tpc.getClusterAddress());
				if (dist<shortestDistance) {
					shortestDistance = dist;
					clusterAddr = tpc.getClusterAddress();
				}
			}
			clusterList = clusterAddressCalculator.calculateClusterAddressesNxN(3,clusterAddr);
		}
		// Callers may pass null. Otherwise found ranges are appended to their vector.
		if (ranges==null) {
			ranges = new VectorNS<IndexRange>();
		}
		// Each start value is the leftmost address of one row of the block, and each row covers
		// mAddressRange consecutive addresses.
		for (long addr : clusterList.mAddressStartValues) {
			for (long i = 0; i<clusterList.mAddressRange; i++) {
				// Most block addresses have no segment, so null is the common case.
				TrackpointClusterSegment tpc = trackPointClusterSegments.get(addr+i);
				if (tpc!=null) {
					ranges.addAll(tpc.getRanges());
				}
			}
		}
		// Neighbouring clusters can share indices (interpolated samples reuse the end point's
		// index), so the collected ranges overlap until merged.
		return IndexRange.mergeRanges(ranges);
	}

	/** Used for debugging. */
	public Collection<TrackpointClusterSegment> dbgGetAllSegments() {
		// Hashtable.values() is a view backed by the table, not a snapshot.
		return trackPointClusterSegments.values();
	}
	

	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Actual implementation
	///////////////////////////////////////////////////////////////////////////////////////////////////

	// Fill the positioncluster hash with info from the given vector.
    private void fill(VectorNS<TrackPoint> pVectorWithPoints) {
    	Hashtable<Long,TrackpointClusterSegment> curClusterAddressHash = trackPointClusterSegments;
    	// -1 only means "no previous cluster". The line interpolation for the first point is
    	// skipped by the z>0 check, not by this value.
    	long previousClusterAddress = -1;
    	// Read only when z>0, after the first iteration has set them.
    	double prevLatitude = 0.0;
    	double prevLongitude = 0.0;
    	
    	final int pointCount = pVectorWithPoints.size();
    	
    	// ----------------------------------------------------------------------------
    	// For every point calculate which clusters they belong to.
    	// Then, if a point is not in the same cluster as the previous point, calculate
    	// the line to this point and lookout for intersecting clusters.
    	// ----------------------------------------------------------------------------
    	Point2d curPoint2d = new Point2d();
    	// Reused for every interpolated sample to avoid an allocation per step.
    	Point2d tmpPoint2d = new Point2d();
    	for (int z = 0; z< pointCount; z++) {
    		
    		TrackPoint tp = pVectorWithPoints.elementAt(z);
    		final double latitude = tp.getLatitude();
    		final double longitude = tp.getLongitude();
    		
    		// Cache current point and get cluster address of this point.
    		curPoint2d.x = longitude; curPoint2d.y = latitude;
    		// Every point's index is added to its own cluster, even if the cluster is unchanged,
    		// so runs of points extend the same range.
    		long clusterAddress = clusterAddressCalculator.calculateClusterAddress(curPoint2d);
    		// The cluster size (expressed in degrees).
    		double deltaGrad = clusterAddressCalculator.getClusterSize();
    		
    		// If clusterAddress has no entry in curClusterAddressHash, create a new entry.
    		addTrackPointToCluster(curClusterAddressHash,clusterAddress,z);
    		
    		// Are previous and this points in the same cluster?
    		if (clusterAddress!=previousClusterAddress) {
    			// After interpolation this holds the last intermediate cluster rather than this
    			// point's cluster.
    			previousClusterAddress = clusterAddress;
    			// If not the first point, calculate the line from the previous point and its length.
    			if (z>0) {
	    			// Calculate direction from previous point
	    			double dLat = latitude-prevLatitude;
	    			// Plain degree differences: latitude and longitude are weighted equally.
	    			double dLon = longitude-prevLongitude;
	    			// Calculate betrag.
	    			double betr = Math.sqrt(dLat*dLat+dLon*dLon);
	    			// Is distance larger than the cluster size?
	    			// If so, lookout for additional intersecting clusters.
	    			if (betr>deltaGrad) {
	    				// Devide into little pieces and normalize incrementation for every step.
	    				double dLatNorm = dLat/betr;
	    				// betr > deltaGrad > 0 here, so the division is never by zero.
	    				double dLonNorm = dLon/betr;
	    				// Calculate intermediate positions and their according cluster addresses.
	    				double limit = betr-deltaGrad; // Stop before end of point.
	    				// Samples are taken every deltaGrad along the line, strictly below
	    				// betr-deltaGrad. Example: betr 0.035, size 0.01 gives limit 0.025 and
	    				// samples at 0.01 and 0.02 only.
	    				for (double curInter = deltaGrad; curInter<limit; curInter+=deltaGrad) {
		    				final double curLat = prevLatitude+dLatNorm*curInter;
		    				final double curLon = prevLongitude+dLonNorm*curInter;
		    				tmpPoint2d.x = curLon;
		    				tmpPoint2d.y = curLat;
		    				clusterAddress = clusterAddressCalculator.calculateClusterAddress(tmpPoint2d);
		    				if (clusterAddress!=previousClusterAddress) {
		    					// Intermediate clusters get the index of the end point z, not the
		    					// previous point.
		    					addTrackPointToCluster(curClusterAddressHash,clusterAddress,z);
			    			}
		    				previousClusterAddress = clusterAddress;
		    			}
	    			}
    			}
    		}
    		prevLatitude = latitude;
    		prevLongitude = longitude;
    	}
    	// End of for-each point loop.
    }
    
    
    
    /**
     * Add a track point index to the TrackpointClusterSegment of the given address, creating the segment if needed.
     * @param curClusterAddressHash Hashtable&lt;Long,TrackpointClusterSegment&gt; Holds the segments by cluster address.
     * @param clusterAddress long MapCluster's address
     * @param trackPointIdx Track Point array index. See VectorNS&lt;TrackPoint&gt; Track.mTrackData.mPoints.mTrackPoints
     * */
    private static void addTrackPointToCluster(final Hashtable<Long,TrackpointClusterSegment> curClusterAddressHash, long clusterAddress, int trackPointIdx) {
		// Creates the segment on first use, so every key in the table maps to a segment with at
		// least one index.
		TrackpointClusterSegment cluster = curClusterAddressHash.get(clusterAddress);
    	if (cluster==null) {
    		cluster = new TrackpointClusterSegment(clusterAddress);
    		curClusterAddressHash.put(clusterAddress, cluster);
    	}
		cluster.addTrackPoint(trackPointIdx);
	}

}
