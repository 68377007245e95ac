/*
 * Writes log messages to standard output; logError simply delegates to logErrorNoUi, so both error
 * paths print the same.
 */
package shared.onyx.log;

public class OnyxConsoleLogger implements IOnyxLogger
{

	@Override
	public void logErrorNoUi(String msg, Throwable err)
	{
		// A null throwable still prints, as 'null' between quotes, but gives no stack trace.
		System.out.println("ERROR: "+msg+"'"+err+"'");
		if(err != null) err.printStackTrace();
	}

	@Override
	public void logError(String msg, Throwable err)
	{
		logErrorNoUi(msg, err);
	}

	@Override
	public void logInfo(String msg)
	{
		System.out.println("INFO: "+msg);
	}

}
