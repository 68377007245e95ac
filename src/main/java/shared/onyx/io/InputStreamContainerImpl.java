package shared.onyx.io;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

/** Implementation for a container holding an inputstream and further connection details necessary for closing
 * a connection. */
public class InputStreamContainerImpl implements InputStreamContainer {
	public Connection mConnection;
	public OutputStream mOutputStream;
	public InputStream mInputStream;

	@Override
	public InputStream getInputStream() throws Exception {
		return mInputStream;
	}

	@Override
	public void close() throws Exception {
		// Each resource is closed in its own try, so one failing close never stops the others.
		// Errors are discarded, and the order is output, input, then connection.
		try {
			if (mOutputStream != null)
				mOutputStream.close();
		} catch (Exception err) {
		}
		;
		try {
			if (mInputStream != null)
				mInputStream.close();
		} catch (Exception err) {
		}
		;
		try {
			if (mConnection != null)
				mConnection.close();
		} catch (Exception err) {
		}
		;
	}

}
