package shared.onyx.io;

import java.io.IOException;

/** Defines random access on filestreams. */
public interface ISeekable {
	/**
	 * pos is an absolute byte offset from the start of the stream.
	 */
	public void seek(long pos) throws IOException;
}
