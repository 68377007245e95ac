package shared.onyx.io;

/** Interface for providing download access to a file system. */
public interface IFileDbNetContentProvider {
	public boolean isNetDownloadPossible(String fullUrl, String guid);

	/**
	 * ioError is an out-parameter whose mHttpErrorCode reports the HTTP result.
	 */
	public byte[] downloadFileMarker(String fullUrl, String guid, int maxSize, IoErrorInfo ioError) throws Exception;

	public boolean doesMarkerFileExist(String fileName);

	public boolean hasNet();
}
