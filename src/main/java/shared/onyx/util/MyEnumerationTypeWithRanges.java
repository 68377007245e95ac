/*
 * Visits only those elements of a VectorNsWithRanges whose indices fall inside its ranges, range
 * by range in list order, with endIdx inclusive. Ranges (2-4) and (10-11) yield indices 2, 3, 4,
 * 10, 11. mCurrentPos is the index last returned.
 */
package shared.onyx.util;

import java.util.Enumeration;
import java.util.Iterator;

class MyEnumerationTypeWithRanges<ElementType> implements Enumeration<ElementType>, Iterator<ElementType> {
    private VectorNsWithRanges<ElementType> mTarget;
    private int currentRangeIndex = 0;
    private int mCurrentPos = -1;
    private IndexRange currentRange;
    public MyEnumerationTypeWithRanges(VectorNsWithRanges<ElementType> target) {
        mTarget = target;
        // Starts just before the first range's start, so ranges is expected to hold at least one
        // entry.
        currentRange = target.ranges.elementAt(currentRangeIndex);
        mCurrentPos = currentRange.startIdx - 1;
    }
    public boolean hasMoreElements() {
        if(mCurrentPos <= currentRange.endIdx - 1)
            return true;
        if(currentRangeIndex < mTarget.ranges.size() - 1)
            return true;
        return false;
    }
    public ElementType nextElement() {
        if(mCurrentPos <= currentRange.endIdx - 1) {
            ElementType elem = mTarget.data.elementAt(mCurrentPos + 1);
            mCurrentPos++;
            return elem;
        }
        else if(currentRangeIndex < mTarget.ranges.size() - 1) {
            currentRangeIndex++;
            currentRange = mTarget.ranges.elementAt(currentRangeIndex);
            mCurrentPos = currentRange.startIdx - 1;
            return nextElement();
        }
        return null;
    }
    public boolean hasNext() {
        return hasMoreElements();
    }
    public ElementType next() {
        return nextElement();
    }
    public void remove() {
        throw new RuntimeException("Remove is not supported!");
    }
}
