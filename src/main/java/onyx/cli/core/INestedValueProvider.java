/*
 * Exposes an inner value that DefaultValueProviderBase searches when matching parameter types.
 */
package onyx.cli.core;

public interface INestedValueProvider<T> {
    T getNestedValue();
}
