/*
 * Maps one value of type T to a result of type R.
 */
package shared.onyx.util;

public interface IFunction1<T, R> {
    R getValue(T value);
}
