/*
 * Presents a RandomAccessFile as an InputStream that also implements DataInput and ISeekable.
 * Every read, skip, seek, mark and reset goes straight to the file, so the file pointer is the
 * only position state. mark records that pointer and reset seeks back to it, with no limit on how
 * far reading may go in between.
 */
package javax.microedition.io.file;

import java.io.DataInput;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import shared.onyx.io.ISeekable;

/**
 * Wraps a RandomAccessFile as an input stream that supports seeking and
 * mark/reset, without handing out the RandomAccessFile itself.
 * 
 */
class RandomAccessInputStream extends FilterInputStream implements DataInput, ISeekable {
	/**
	 * The wrapped stream passes null to its superclass, so every FilterInputStream method that
	 * would use the inner stream is overridden to use this file.
	 */
	private RandomAccessFile mInF;
	private long mPos;

	public RandomAccessInputStream(RandomAccessFile file) {
		super(null);
		mInF = file;
	}

	public long skip(long n) throws IOException {
		// n is cast to int, so counts above Integer.MAX_VALUE wrap, and 4294967296 becomes 0. At
		// end of file fewer bytes than asked are skipped.
		return mInF.skipBytes((int) n);
	}
	
	public void seek(long n) throws IOException {
		mInF.seek(n);
	}
	
	public boolean markSupported() {
		return true;
	}

	/**
	 * readlimit has no effect. If the pointer cannot be read, the mark falls back to 0, so reset
	 * goes to the start of the file.
	 */
	public void mark(int readlimit) {
		try {
			mPos = mInF.getFilePointer();
		} catch (IOException ex) {
			mPos = 0;
		}
	}

	public void reset() throws IOException {
		mInF.seek(mPos);
	}

	public void close() throws IOException {
		mInF.close();
	}

	public int available() throws IOException {
		// The remaining byte count is cast to int and wraps when more than Integer.MAX_VALUE bytes
		// are left.
		return (int) (mInF.length() - mInF.getFilePointer());
	}

	/**
	 * Returns -1 at end of file, as RandomAccessFile does.
	 */
	public int read() throws IOException {
		return mInF.read();
	}

	public int read(byte b[]) throws IOException {
		return mInF.read(b, 0, b.length);
	}

	public int read(byte b[], int off, int len) throws IOException {
		return mInF.read(b, off, len);
	}

	public void readFully(byte b[]) throws IOException {
		mInF.readFully(b);
	}

	public void readFully(byte b[], int off, int len) throws IOException {
		mInF.readFully(b, off, len);
	}

	public int skipBytes(int n) throws IOException {
		return mInF.skipBytes(n);
	}

	public boolean readBoolean() throws IOException {
		return mInF.readBoolean();
	}

	public byte readByte() throws IOException {
		return mInF.readByte();
	}

	public int readUnsignedByte() throws IOException {
		return mInF.readUnsignedByte();
	}

	public short readShort() throws IOException {
		return mInF.readShort();
	}

	public int readUnsignedShort() throws IOException {
		return mInF.readUnsignedShort();
	}

	public char readChar() throws IOException {
		return mInF.readChar();
	}

	public int readInt() throws IOException {
		return mInF.readInt();
	}

	public long readLong() throws IOException {
		return mInF.readLong();
	}

	public float readFloat() throws IOException {
		return mInF.readFloat();
	}

	public double readDouble() throws IOException {
		return mInF.readDouble();
	}

	public String readLine() throws IOException {
		return mInF.readLine();
	}

	public final String readUTF() throws IOException {
		return mInF.readUTF();
	}
}
