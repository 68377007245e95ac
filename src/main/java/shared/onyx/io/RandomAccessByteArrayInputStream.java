package shared.onyx.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Decorator for allowing random access on bytef arrays. */
public class RandomAccessByteArrayInputStream extends DataInputStream implements ISeekable {

	public RandomAccessByteArrayInputStream(byte[] array) {
		super(new ByteArrayInputStream(array));
	}

	public RandomAccessByteArrayInputStream(InputStream istr) throws Exception {
		super(toByteArrayInputStream(istr));
	}

	private static ByteArrayInputStream toByteArrayInputStream(InputStream istr) throws Exception {
		// The whole stream is copied into memory. available() only sizes the initial buffer.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(istr.available());
		FileIo.copyStreamContent(istr, bos);
		return new ByteArrayInputStream(bos.toByteArray());
	}

	/**
	 * Seeks to a position in the file. This resets the stream and skips to the position specified.
	 * 
	 * @param pos
	 *            The absolute position to skip to.
	 */
	@Override
	public void seek(long pos) throws IOException {
		// reset() goes back to the mark, which is position 0 unless mark() was called. That makes
		// pos absolute.
		reset();
		skip(pos);
	}
}
