/*
 * Pulls a long value out of an element of type T.
 */
package shared.onyx.util;

public interface LongValueExtractor<T> {
    long extractValue(T element);
}
