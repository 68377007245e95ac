/*
 * Unchecked exception type, constructed with or without a message, so callers need not declare it.
 */
package shared.onyx.crypto;

public class DataLengthException extends RuntimeException
{
	public DataLengthException()
	{
	}

	public DataLengthException(String message)
	{
		super(message);
    }
}
