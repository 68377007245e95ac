/*
 * Orders two untyped objects, with the sign of the int result giving the order.
 */
package shared.onyx.util;

public interface IComparator {
    int compare(Object o1, Object o2);
}
