/*
 * Supplies a value for an omitted trailing parameter from the already-filled parameter array.
 */
package onyx.cli.core;

public interface IDefaultValueProvider {
    Object getDefaultValue(Object[] previousParameters);
}
