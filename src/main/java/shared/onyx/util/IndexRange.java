/*
 * An index span from startIdx to endIdx that grows to take in nearby indices: an index up to
 * AUTO_CLOSE_DISTANCE (20) beyond either end is absorbed. mergeRanges sorts a list of spans by
 * start and folds together those separated by gaps of at most 20, so scattered indices collapse
 * into a few spans.
 */
package shared.onyx.util;

public final class IndexRange {
    static final int AUTO_CLOSE_DISTANCE = 20;
    public int startIdx;
    public int endIdx;
    public IndexRange(int startIdx) {
        this.startIdx = startIdx;
        this.endIdx = startIdx;
    }

    public IndexRange(int startIdx, int endIdx) {
        this.startIdx = startIdx;
        this.endIdx = endIdx;
    }

    /**
     * Extends one end to idx when idx lies 1 to 20 beyond it. An index already inside, or farther
     * away, returns false and changes nothing. With Range(10-15), tryAdd(35) gives Range(10-35),
     * while tryAdd(12) and tryAdd(56) then return false.
     */
    public boolean tryAdd(int idx) {
        if(idx > endIdx && idx <= endIdx + IndexRange.AUTO_CLOSE_DISTANCE) {
            endIdx = idx;
            return true;
        }
        if(idx < startIdx && idx >= startIdx - IndexRange.AUTO_CLOSE_DISTANCE) {
            startIdx = idx;
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "Range(" + startIdx + "-" + endIdx + ") diff " + (endIdx - startIdx);
    }

    //Attention r1.startIdx must be less than or equal to r2.startIdx
    static public boolean mergeRange(IndexRange r1, IndexRange r2, IndexRange dest) {
        // Merges when the gap after r1's end is at most 20. dest may be r1 itself, because both
        // new bounds are computed before either is written.
        if(r2.startIdx <= r1.endIdx + AUTO_CLOSE_DISTANCE) {
            int newStart = Math.min(r1.startIdx, r2.startIdx);
            int newEnd = Math.max(r1.endIdx, r2.endIdx);
            dest.startIdx = newStart;
            dest.endIdx = newEnd;
            return true;
        }
        return false;
    }

    public static VectorNS<IndexRange> mergeRanges(VectorNS<IndexRange> ranges) {
        if(ranges.size() == 0)
            return ranges;
        // Sorts in place by startIdx, which satisfies the ordering precondition of mergeRange.
        ranges.sort(new IComparator() {
            public int compare(Object o1, Object o2) {
                IndexRange typed1 = (IndexRange)o1;
                IndexRange typed2 = (IndexRange)o2;
                return typed1.startIdx - typed2.startIdx;
            }
        });
        int limit = ranges.size();
        IndexRange prevRange = ranges.elementAt(0);
        for(int i = 1; i < limit; ++i) {
            IndexRange curRange = ranges.elementAt(i);
            // prevRange is also dest, so it grows in place and absorbs later ranges. Absorbed
            // slots are nulled and removed after the loop, and the same vector is returned. For
            // example, (0-5), (20-30), (60-70) becomes (0-30), (60-70).
            if(mergeRange(prevRange, curRange, prevRange))
                ranges.setElementAt(null, i);
            else
                prevRange = curRange;
        }
        ranges.removeNullValues();
        return ranges;
    }
}
