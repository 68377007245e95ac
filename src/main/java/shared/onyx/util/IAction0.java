/*
 * A callback with no arguments and no result, run through apply.
 */
package shared.onyx.util;

public interface IAction0 {
    void apply();
}
