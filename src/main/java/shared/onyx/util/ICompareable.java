/*
 * Compares this object with another untyped object and returns an int.
 */
package shared.onyx.util;

public interface ICompareable {
    int compareTo(Object a1);
}
