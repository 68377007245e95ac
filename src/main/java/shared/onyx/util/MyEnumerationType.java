/*
 * An index cursor over a VectorNS that serves as both Enumeration and Iterator. mCurrentPos is the
 * index last returned and starts at -1. size() is read on every check, so elements appended during
 * iteration are visited.
 */
package shared.onyx.util;

import java.util.Enumeration;
import java.util.Iterator;

class MyEnumerationType<ElementType> implements Enumeration<ElementType>, Iterator<ElementType> {
    private VectorNS<ElementType> mTarget;
    private int mCurrentPos = -1;

    public MyEnumerationType(VectorNS<ElementType> target) {
        mTarget = target;
    }

    public boolean hasMoreElements() {
        return mCurrentPos < mTarget.size() - 1;
    }

    public ElementType nextElement() {
        ElementType elem = mTarget.elementAt(mCurrentPos + 1);
        mCurrentPos++;
        return elem;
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
