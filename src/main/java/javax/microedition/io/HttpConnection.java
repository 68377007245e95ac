package javax.microedition.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An HTTP request and its response. Method and headers are set first; opening the output stream
 * or asking for the response code ends that setup, and the response code sends the request.
 */
public interface HttpConnection extends InputConnection {
	public void setRequestMethod(String method) throws IOException;

	public void setRequestProperty(String key, String value) throws IOException;

	public OutputStream openOutputStream() throws IOException;

	public int getResponseCode() throws IOException;

	/**
	 * The response body, whatever the response code.
	 */
	public DataInputStream openDataInputStream() throws IOException;
}
