package shared.onyx.track.cluster;

import shared.onyx.util.IndexRange;
import shared.onyx.util.VectorNS;

/**
 * Holds the index ranges of the track points lying in one cluster.
 * 
 */
final class TrackpointClusterSegment {

	private long                      	clusterAddress; 
	/**
	 * Initial capacity 2.
	 */
	private VectorNS<IndexRange>		ranges 			= new VectorNS<IndexRange>(2); 
	/**
	 * Index of the range that last accepted a point. Consecutive points usually extend the same
	 * range, so the search starts there.
	 */
	private int							lastUsedRange	= 0;
	
	public TrackpointClusterSegment(long pClusterAddress) {
		clusterAddress = pClusterAddress;
	}
	
	/**
	 * @param idx idx of TP VectorNS&lt;TrackPoint&gt; Track.mTrackData.mPoints.mTrackPoints
	 */
	public void addTrackPoint(final int idx) {
		final int limit = ranges.size();
		// First try last used element.
		// If we don't succeed, try the other ones but save last used.
		for (int i = 0; i< limit; i++) {
			// Walks all ranges once, starting at lastUsedRange and wrapping around. With an empty
			// list the loop body never runs, so there is no modulo by zero.
			int rangeIdx = (lastUsedRange+i)%limit;
			IndexRange range = ranges.elementAt(rangeIdx);
			if (range.tryAdd(idx)) {
				// success
				lastUsedRange = rangeIdx;
				return;
			}
		}
		// Range list is empty or does not have last element nor any range matching. Create a new range.
		ranges.add(new IndexRange(idx));
	}

	public long getClusterAddress() {
		return clusterAddress;
	}

	public VectorNS<IndexRange> getRanges() {
		// Returns the segment's own vector, so changes by the caller change this segment.
		return ranges;
	}
	
	
	@Override
   public String toString() {
		StringBuilder sb = new StringBuilder();
		for (IndexRange r : ranges) {
	      if (sb.length()>0) {
	         sb.append(" ");
	      }
			sb.append(r);
		}
		return "Seg("+clusterAddress+") "+sb;
	}
}
