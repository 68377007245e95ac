/*
 * Declares one method, getPublicMessage, that returns a message string from an implementing type.
 */
package onyx.db;

public interface IPublicExceptionInfo {
	public String getPublicMessage();
}
