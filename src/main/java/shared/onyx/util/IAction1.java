/*
 * A callback that takes one value of type T and returns nothing.
 */
package shared.onyx.util;

public interface IAction1 <T> {
    void apply(T value);
}
