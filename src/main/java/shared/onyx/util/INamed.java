/*
 * Exposes a name as a String through getName.
 */
package shared.onyx.util;

public interface INamed {
    String getName();
}
