/*
 * Declares a class with no members, so it holds no state or behavior.
 */
package onyx.db;

public class AutoIncrement
{
}
