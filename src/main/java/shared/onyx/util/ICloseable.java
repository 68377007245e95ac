/*
 * Releases a resource through close, which may throw any Exception.
 */
package shared.onyx.util;

public interface ICloseable {
    void close() throws Exception;
}
