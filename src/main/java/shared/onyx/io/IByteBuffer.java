package shared.onyx.io;

/** Interface allowing to read bytes from streams, files or memory. */
public interface IByteBuffer {
	/**
	 * Gets the size of the data in the IByteBuffer stream in bytes.
	 * 
	 * @return The bytes to read.
	 */
	public long getLength();

	/**
	 * Gets the number of bytes actually read.
	 * 
	 * @param buffer
	 *            The byte array holding bytes read.
	 * @param offset
	 *            The index to start adding new buffer data in buffer.
	 * @param length
	 *            The max bytes to read
	 * @return The number of bytes actually read. Returns 0 in case the requestes amount of bytes is 0, -1 is returned when
	 *         end of stream is reached
	 * @throws Exception
	 *             on error.
	 */
	public int readBytes(byte[] buffer, int offset, int length) throws Exception;

	/**
	 * Skips a defined number of bytes of the input stream.
	 * 
	 * @param n
	 *            The number of bytes to skip.
	 * @throws Exception
	 *             on error.
	 */
	public void skip(long n) throws Exception;

	/**
	 * Gets the current pointer position.
	 * 
	 * @return The current pointer position.
	 */
	public long getPosition();

	/**
	 * Checks whether end of buffer is reached.
	 * 
	 * @return True if end of buffer is reached.
	 */
	public boolean isEndOfBuffer();

	/**
	 * Closes the byte buffer.
	 */
	public void close();
}
