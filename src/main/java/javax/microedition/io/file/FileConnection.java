/*
 * Wraps a java.io.File built from a file URL by PathHelper and exposes it through stream, query
 * and file-operation methods. The last opened input and output streams are kept in fields: isOpen
 * reports on them and close closes them. The random-access flag set at construction switches input
 * streams to RandomAccessInputStream and makes the plain output methods throw. A successful create
 * marks the connection, and the next close passes the file to a static listener shared by all
 * connections.
 */
package javax.microedition.io.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;

import onyx.io.MemoryStatus;

import shared.onyx.util.IAction1;

public class FileConnection implements Connection {
	// when a path of a new file is created, we can use this callback to react
	// on that event
	private static IAction1<File> newFileCreatedListener;

	/**
	 * Built once in the constructor. Nothing on disk is touched until a stream or file method
	 * runs, so the file need not exist yet.
	 */
	private File mFile;
	/**
	 * Each open call replaces these fields, so close and isOpen see only the most recently opened
	 * streams.
	 */
	private InputStream mIn;
	private OutputStream mOut;
	private boolean mRandomAccess;

	/**
	 * states if the file was created by this connection
	 */
	private boolean mCreated;

	/**
	 * Any exception from path conversion or File construction is rethrown as an IOException naming
	 * the path.
	 */
	public FileConnection(String pathname, boolean randomAccess)
			throws IOException {
		try {
			pathname = PathHelper.toLocalPath(pathname);
			mFile = new File(pathname);
			mRandomAccess = randomAccess;
		} catch (Exception ex) {
			throw new IOException("invalid URI = " + pathname + "(" + ex + ")");
		}
	}

	/**
	 * Static and shared by every connection. A new call replaces the previous listener, and null
	 * stops notifications.
	 */
	public static void setNewFileCreatedListener(IAction1<File> listener) {
		newFileCreatedListener = listener;
	}

	/**
	 * checks via the file system registry if the path of this file is
	 * writeable.
	 * 
	 * @return returns true if the path is writeable
	 */
	public boolean checkWriteablePath() {
		return FileSystemRegistry.checkWriteablePath(mFile);
	}

	public static String toFileUrl(String pathname) {
		String FILE_START = "file://";

		if (!pathname.startsWith(FILE_START))
			return FILE_START + pathname;

		return pathname;
	}

	/**
	 * Exceptions from each close are swallowed so the output stream is still closed when the input
	 * close fails. Clearing both fields makes isOpen false before the listener runs.
	 */
	public void close() throws IOException {
		try {
			if (mIn != null)
				mIn.close();
		} catch (Exception ex) {
		}
		try {
			if (mOut != null)
				mOut.close();
		} catch (Exception ex) {
		}

		mIn = null;
		mOut = null;

		onNewFileCreated();
	}

	/**
	 * This method will be called when the connection is closed. It only
	 * informs the listener if the file was created by this connection.
	 */
	private void onNewFileCreated() {
		// Fires only for a regular file that create() made. Files that come into being through an
		// output stream do not set mCreated.
		if (mFile != null && mCreated && !mFile.isDirectory()
				&& newFileCreatedListener != null) {
			// also inform new file listener that a new file
			// was created
			newFileCreatedListener.apply(mFile);
		}
	}

	public boolean isOpen() {
		return mIn != null || mOut != null;
	}

	/**
	 * In random-access mode a missing file is rejected up front with an IOException instead of the
	 * FileNotFoundException that RandomAccessFile would raise.
	 */
	public InputStream openInputStream() throws IOException {
		if (mRandomAccess) {
			if (!mFile.exists()) {
				throw new IOException("invalid URI_1(" + mFile.getAbsolutePath() + ")");
			}
			RandomAccessFile rf = new RandomAccessFile(mFile, "r");
			mIn = new RandomAccessInputStream(rf);
		} else {
			mIn = new FileInputStream(mFile);
		}
		return mIn;
	}

	/**
	 * The random-access stream implements DataInput itself, so both branches give a stream that
	 * callers can cast to DataInput.
	 */
	public InputStream openDataInputStream() throws IOException {
		if (mRandomAccess) {
			if (!mFile.exists()) {
				throw new IOException("invalid URI_3(" + mFile.getAbsolutePath() + ")");
			}
			RandomAccessFile rf = new RandomAccessFile(mFile, "r");
			mIn = new RandomAccessInputStream(rf);
		} else {
			mIn = new DataInputStream(new FileInputStream(mFile));
		}
		return mIn;
	}

	/**
	 * FileOutputStream creates or truncates the file.
	 */
	public OutputStream openOutputStream() throws IOException {
		if (mRandomAccess) {
			throw new IOException("Not supported");
		}
		mOut = new FileOutputStream(mFile);
		return mOut;
	}

	public OutputStream openDataOutputStream() throws IOException {
		if (mRandomAccess) {
			throw new IOException("Not supported");
		}
		mOut = new DataOutputStream(new FileOutputStream(mFile));
		return mOut;
	}

	/**
	 * Works whatever the random-access flag is. Opening with "rw" creates a missing file, and the
	 * channel stream writes from the position set by seek.
	 */
	public OutputStream openOutputStream(long byteOffset) throws IOException {
		RandomAccessFile rf = new RandomAccessFile(mFile, "rw");
		rf.seek(byteOffset);
		mOut = Channels.newOutputStream(rf.getChannel());
		return mOut;
	}

	public long totalSize() {
		return MemoryStatus.getTotalMemorySize(mFile.getPath());
	}

	public long usedSize() {
		return mFile.length();
	}

	public long directorySize(boolean includeSubDirs) throws IOException {
		// Returns File.length for the directory itself, and includeSubDirs has no effect.
		return mFile.length();
	}

	public long fileSize() {
		return mFile.length();
	}

	public boolean canRead() {
		return mFile.canRead();
	}

	public boolean canWrite() {
		return mFile.canWrite();
	}

	public boolean isHidden() {
		return mFile.isHidden();
	}

	public void setReadable(boolean readable) throws IOException {
		mFile.setReadable(readable);
	}

	public void setWritable(boolean writable) throws IOException {
		throw new IOException("Not supported");
	}

	public void setHidden(boolean hidden) throws IOException {
	}

	/**
	 * File.list returns null when the path is not a readable directory, and that case gives an
	 * empty enumeration.
	 */
	public Enumeration<String> list() throws IOException {
		String[] l = mFile.list();
		Vector<String> sl = new Vector<String>();
		if (l != null) {
			for (String i : l) {
				sl.add(i);
			}
		}
		return sl.elements();
	}

	/**
	 * Gives the same full listing as list(), whatever filter and includeHidden are.
	 */
	public Enumeration<String> list(String filter, boolean includeHidden)
			throws IOException {
		return list();
	}

	/**
	 * createNewFile returns false for an existing file, which becomes an IOException. mCreated is
	 * set only on success.
	 */
	public void create() throws IOException {
		if (!mFile.createNewFile()) {
			throw new IOException("file already exists(" + mFile.getAbsolutePath() + ")");
		}
		mCreated = true;
	}

	public void mkdir() throws IOException {
		mFile.mkdir();
	}

	public boolean exists() {
		return mFile.exists();
	}

	public boolean isDirectory() {
		return mFile.isDirectory();
	}

	public void delete() throws IOException {
		mFile.delete();
	}

	/**
	 * Finds the last '/' or else the last '\\'. A newName containing '/' is taken as a whole path,
	 * and otherwise it replaces the last segment. Example: "/sd/a/old.txt" with "new.txt" becomes
	 * "/sd/a/new.txt". A path with no separator is left alone.
	 */
	public void rename(String newName) throws IOException {
		String fn = mFile.getPath();
		int i = fn.lastIndexOf("/");
		if (i < 0) {
			i = fn.lastIndexOf("\\");
		}
		if (i != -1) {
			if (newName.contains("/")) {
				fn = newName;
			} else {
				fn = fn.substring(0, i + 1) + newName;
			}
			fn = PathHelper.toLocalPath(fn);
			mFile.renameTo(new File(fn));
		}
	}

	public void truncate(long byteOffset) throws IOException {
		throw new IOException("Not supported");
	}

	public void setFileConnection(String s) throws IOException {
		throw new IOException("Not supported");
	}

	public String getName() {
		return mFile.getName();
	}

	public String getPath() {
		// A directory yields its own path and a file yields its parent, each with a trailing '/'.
		// Example: "/sd/a/b.txt" gives "/sd/a/".
		return (isDirectory() ? mFile.getPath() : mFile.getParent()) + '/';
	}

	public String getAbsolutePath() {
		return mFile.getAbsolutePath();
	}

	public String getURL() {
		String n = mFile.toURI().getPath();
		if (n.charAt(0) == '/' && n.charAt(1) == '/') {
			return "file:" + n;
		} else if (n.charAt(0) == '/') {
			return "file:" + '/' + n;
		} else {
			return "file://" + n;
		}
	}

	public long lastModified() {
		return mFile.lastModified();
	}

	public boolean setLastModified(long time) {
		return mFile.setLastModified(time);
	}

	public static final String DIR = "dir";
}
