/*
 * Turns a String into a value, returned as an untyped Object.
 */
package shared.onyx.util;

public interface IString2ValueConverter {
    Object convertFromString(String value);
}
