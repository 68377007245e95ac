package shared.onyx.util;

import java.util.Iterator;

/** A subset / limited scope view of a VectorNS
 * that will be enumerated by Iterators instead of the original VectorNS. */


public class VectorNsWithRanges<T> implements Iterable<T> {

	public VectorNS<T> data;
	
	public IVectorNsRead<IndexRange> ranges;

	
	/** We can create a subset range or a merged range version.  If
	 * we want to be able to merge ranges and convert all the ranges
	 * to non-overlapping then set it to true. */
	public VectorNsWithRanges(VectorNS<T> data, VectorNS<IndexRange> rangesE,
			boolean mergeRanges) {
		this.data = data;
				
		IVectorNsRead<IndexRange> ranges = 
				mergeRanges && rangesE != null ?
				IndexRange.mergeRanges(rangesE) :
				rangesE;
		// Null or empty ranges become one range covering 0..size()-1, which is (0,-1) for an empty
		// vector.
		if(ranges == null || ranges.size() == 0) {
			VectorNS<IndexRange> allRanges =
					new VectorNS<IndexRange>();
			allRanges.add(new IndexRange(0, data.size() - 1));
			this.ranges = allRanges;
		}
		else {		
			int maxEndIdx = data.size() - 1;
			
			VectorNS<IndexRange> newRanges = new VectorNS<IndexRange>(1);
			
			for(IndexRange curRange : ranges) {
							
				// If the range is invalid then toss it.
				if(curRange.startIdx > maxEndIdx || curRange.endIdx < 0) {
					// Ranges lying wholly outside the data are dropped.
					continue;
				}
				
				// Clamping changes the given IndexRange objects in place, unless they came from
				// mergeRanges.
				if(curRange.startIdx < 0) curRange.startIdx = 0;
				
				if(curRange.endIdx > maxEndIdx) curRange.endIdx = maxEndIdx;
				
				newRanges.add(curRange);
			}
			
			this.ranges = newRanges;
		}
	}
	
	/* Iterates only the elements of the base VectorNS that lie within the ranges. */
	public Iterator<T> iterator() { return new MyEnumerationTypeWithRanges<T>(this); }

}
