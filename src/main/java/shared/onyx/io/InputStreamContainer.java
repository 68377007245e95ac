package shared.onyx.io;

import java.io.InputStream;

/** Container for accessing inputstreams and closing the connection. */
public interface InputStreamContainer {
	/** Gets the stream to access. */
	public InputStream getInputStream() throws Exception;

	/** Closes connection and streams. */
	public void close() throws Exception;
}
