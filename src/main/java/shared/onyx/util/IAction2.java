/*
 * A callback that takes a key and a value and returns nothing.
 */
package shared.onyx.util;

public interface IAction2<T1, T2> {
    void apply(T1 key, T2 value);
}
