package shared.onyx.io;

/** Class for processing http errors. */
public class IoErrorInfo {
	/** Http error code = 200 (OK) if everything is ok or 404 when the file cannot be found or an  other
	 * http error. */
	public int mHttpErrorCode;
}
