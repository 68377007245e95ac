/*
 * Passes every InputStream call unchanged to a wrapped stream, so decorators can subclass it and
 * override only what they alter; the target comes from the constructor or setForwardTo, which
 * rejects null.
 */
package shared.onyx.io;

import java.io.IOException;
import java.io.InputStream;

/** Stream forwarder for decorators. */
public class InputStreamForwarder extends InputStream {
	protected InputStream mInputStream = null;

	public InputStreamForwarder(InputStream is) {
		setForwardTo(is);
	}

	/**
	 * Leaves the target null, so setForwardTo must run before any forwarded call.
	 */
	public InputStreamForwarder() {
	}

	public void setForwardTo(InputStream is) {
		if (is == null)
			throw new RuntimeException("#Inputstream must not be null!");
		mInputStream = is;
	}

	@Override
	public int read() throws IOException {
		return mInputStream.read();
	}

	@Override
	public void close() throws IOException {
		mInputStream.close();
	}

	@Override
	public synchronized void reset() throws IOException {
		mInputStream.reset();
	}

	@Override
	public int available() throws IOException {
		return mInputStream.available();
	}

	/**
	 * Each overload forwards on its own, so overriding only read() does not affect bulk reads or
	 * skip.
	 */
	@Override
	public int read(byte[] buffer) throws IOException {
		return mInputStream.read(buffer);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return mInputStream.read(buffer, offset, length);
	}

	@Override
	public synchronized void mark(int readLimit) {
		mInputStream.mark(readLimit);
	}

	@Override
	public boolean markSupported() {
		return mInputStream.markSupported();
	}

	@Override
	public long skip(long count) throws IOException {
		return mInputStream.skip(count);
	}

}
