package shared.onyx.io;

/** Callback interface called when data has been processed. */
public interface IDataProcessedCb {
	/**
	 * Called when data has been processed.
	 * 
	 * @param bytesSucceeded
	 *            The amount of bytes processed successfully.
	 * @param bytesTotal
	 *            The total amount of bytes to process.
	 * @return True to stop: FileIo.copyStreamContent then throws InterruptedByProgressHandlerException.
	 */
	public boolean onDataProcessed(long bytesSucceeded, long bytesTotal);
}
