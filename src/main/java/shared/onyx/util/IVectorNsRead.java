/*
 * Read-only access to an indexed element list: its size, lookup by index, forward and backward
 * searches by object, enumeration and iteration, and conversion to another element type or to an
 * array.
 */
package shared.onyx.util;

import java.util.Enumeration;

public interface IVectorNsRead<ElementType> extends Iterable<ElementType> {
    int size();
    boolean isEmpty();
    ElementType elementAt(int idx);
    ElementType get(int idx);
    Enumeration<ElementType> elements();
    boolean contains(Object obj);
    ElementType lastElement();
    int indexOf(Object obj);
    int indexOf(Object obj, int offset);
    int lastIndexOf(Object obj);
    int lastIndexOf(Object obj, int offset);
    <TNew> VectorNS<TNew> toType();
    <T> T[] toArray(T[] holder);
}
