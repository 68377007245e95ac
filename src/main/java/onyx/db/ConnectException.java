/*
 * Checked exception carrying two texts: the detail message passed to Exception, plus a separate
 * public message returned by getPublicMessage.
 */
package onyx.db;

public class ConnectException extends Exception implements IPublicExceptionInfo
{
	private String mPublicMessage;
	
	public ConnectException(String message, String publicMessage)
	{
		super(message);
		
		this.mPublicMessage = publicMessage;
	}
	
	@Override
	public String getPublicMessage()
	{
		return this.mPublicMessage;
	}

}
