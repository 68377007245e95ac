/*
 * Supplies a value of type R without taking any input.
 */
package shared.onyx.util;

public interface IFunction0<R> {
    R getValue();
}
