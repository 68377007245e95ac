/*
 * Wraps an IComparator and reverses its order by negating each result.
 */
package shared.onyx.util;

public class InvertedComparator implements IComparator {

    private IComparator mOrigComparator;

    public InvertedComparator(IComparator origComparator) {
        mOrigComparator = origComparator;
    }

    public int compare(Object o1, Object o2) {
        return mOrigComparator.compare(o1, o2) * -1;
    }

}
