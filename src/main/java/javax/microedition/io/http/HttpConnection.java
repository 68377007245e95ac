package javax.microedition.io.http;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.microedition.io.Connection;

/**
 * The HTTP connection that Connector opens, on java.net.HttpURLConnection (which follows the JVM's
 * http.proxyHost/http.proxyPort settings).
 */
public class HttpConnection implements javax.microedition.io.HttpConnection {
	/** Connect and read timeout used when openConnection is asked for timeouts. */
	private static final int TIMEOUT_MS = 30000;

	private HttpURLConnection mConnection;

	public HttpConnection() {
	}

	/**
	 * Prepares the request to url and returns this connection. With timeout set, connecting and
	 * each read give up with a SocketTimeoutException after TIMEOUT_MS instead of blocking.
	 * The mode is not used: the output stream is there whenever the caller opens it.
	 */
	public Connection openConnection(String url, int mode, boolean timeout) throws IOException {
		URLConnection c = new URL(url).openConnection();
		if (!(c instanceof HttpURLConnection))
			throw new IOException("No HTTP URL: " + url);
		mConnection = (HttpURLConnection) c;
		if (timeout) {
			mConnection.setConnectTimeout(TIMEOUT_MS);
			mConnection.setReadTimeout(TIMEOUT_MS);
		}
		return this;
	}

	public void setRequestMethod(String method) throws IOException {
		mConnection.setRequestMethod(method);
	}

	public void setRequestProperty(String key, String value) throws IOException {
		mConnection.setRequestProperty(key, value);
	}

	public OutputStream openOutputStream() throws IOException {
		mConnection.setDoOutput(true);
		return mConnection.getOutputStream();
	}

	public int getResponseCode() throws IOException {
		return mConnection.getResponseCode();
	}

	/**
	 * The body of a successful response; a response code of 400 or more throws an IOException
	 * (FileNotFoundException for 404 and 410).
	 */
	public InputStream openInputStream() throws IOException {
		return mConnection.getInputStream();
	}

	/**
	 * The response body, also for a response code of 400 or more (empty if the server sent none).
	 */
	public DataInputStream openDataInputStream() throws IOException {
		InputStream in = mConnection.getResponseCode() >= 400 ? mConnection.getErrorStream() : mConnection.getInputStream();
		if (in == null)
			in = new ByteArrayInputStream(new byte[0]);
		return new DataInputStream(in);
	}

	public void close() throws IOException {
		if (mConnection != null)
			mConnection.disconnect();
	}
}
