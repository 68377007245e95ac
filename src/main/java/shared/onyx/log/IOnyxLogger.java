/*
 * Logging contract: two error methods taking a message and throwable, plus plain info messages.
 */
package shared.onyx.log;

public interface IOnyxLogger 
{
	void logErrorNoUi(final String msg, final Throwable err);
	void logError(final String msg, final Throwable err);
	void logInfo(final String msg);
	
}
