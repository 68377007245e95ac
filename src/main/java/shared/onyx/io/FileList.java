package shared.onyx.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import shared.onyx.util.IComparator;
import shared.onyx.util.IFunction1;
import shared.onyx.util.MathUtil;
import shared.onyx.util.OrderMode;
import shared.onyx.util.RelativPathCreator;
import shared.onyx.util.StringHelper;
import shared.onyx.util.VectorNS;

/** Class to store the content of e.g. a directory. */
public class FileList {
	/** Defines the mark for files which are in the deleted state. */
	public static final String DeletedFilePrefix = "--";

	/** File list options which does not define special behavior. */
	public static final int OptionNone = 0;
	/**
	 * File list option for defining that directories should be included in the
	 * file list.
	 */
	public static final int OptionIncludeDirectories = 1;

	/**
	 * Insertion-ordered entries. mFileEntryHash indexes the same objects by relative name, and
	 * both are filled only through addFile(FileListEntry), which keeps them in step.
	 */
	private VectorNS<FileListEntry> mFileEntries = new VectorNS<FileListEntry>();
	private Hashtable<String, FileListEntry> mFileEntryHash = new Hashtable<String, FileListEntry>();

	private int mOptions;
	private IFunction1<FileListEntry, Object> mFilter;

	/** Defines the allowed depth within a directory structure. */
	public int mMaxSearchDepth = -1;

	/**
	 * Empty list with no options and no filter. Used when entries come from deserialization or
	 * comparison rather than a directory scan.
	 */
	FileList() {
	}

	/**
	 * Creates the object for a given max search depths, directory root list and
	 * default options. This invokes {@link #FileList(int, String[], int)} with
	 * options equal to {@link #OptionNone}.
	 * 
	 * @param maxSearchDepth
	 *            The max allowed search depth within a directory.
	 * @param rootUrls
	 *            The directory to start searching.
	 * @throws Exception
	 *             on error, e.g. directory not found.
	 * @see {@link #FileList(int, String[], int)},
	 *      {@link #FileList(int, String[], int, IFunction1)}.
	 */
	public FileList(int maxSearchDepth, String[] rootUrls) throws Exception {
		this(maxSearchDepth, rootUrls, OptionNone, null);
	}

	/**
	 * Creates the object for a given max search depths, directory root list and
	 * options. This invokes {@link #FileList(int, String[], int, IFunction1)}
	 * with no filter.
	 * 
	 * @param maxSearchDepth
	 *            The max allowed search depth within a directory.
	 * @param rootUrls
	 *            The directory to start searching.
	 * @throws Exception
	 *             on error, e.g. directory not found.
	 * @see {@link #FileList(int, String[])},
	 *      {@link #FileList(int, String[], int, IFunction1)}.
	 */
	public FileList(int maxSearchDepth, String[] rootUrls, int options) throws Exception {
		this(maxSearchDepth, rootUrls, options, null);
	}

	/**
	 * Creates the objects.
	 * 
	 * @param maxSearchDepth
	 *            The max allowed search depth within a directory.
	 * @param rootUrls
	 *            The directory to start searching.
	 * @param options
	 *            The options as {@link #OptionNone} or
	 *            {@link #OptionIncludeDirectories}.
	 * @param filter
	 *            The optional filter function for {@link FileListEntry}.
	 * @throws Exception
	 *             on error, e.g. directory not found.
	 */
	public FileList(int maxSearchDepth, String[] rootUrls, int options, IFunction1<FileListEntry, Object> filter)
			throws Exception {
		mOptions = options;
		int limit = rootUrls.length;
		mMaxSearchDepth = maxSearchDepth;
		mFilter = filter;
		// Each root is scanned at level 0 into the same list. If two roots give the same relative
		// name, both stay in the list but the later one wins hash lookups.
		for (int i = 0; i < limit; i++) {
			RelativPathCreator relPathCreator = new RelativPathCreator(rootUrls[i]);
			loadFolder(relPathCreator, relPathCreator.getRootPath(), 0);
		}
	}

	/**
	 * Checks whether directories shall be included.
	 * 
	 * @return True if directories are included.
	 */
	public boolean includeDirectories() {
		return (mOptions & OptionIncludeDirectories) == OptionIncludeDirectories;
	}

	/**
	 * Gets the file count.
	 * 
	 * @return The file count.
	 */
	public int getFileCount() {
		return mFileEntries.size();
	}

	/**
	 * Gets the file specified by index.
	 * 
	 * @param i
	 *            The index.
	 * @return The file.
	 */
	public FileListEntry getFile(int i) {
		return mFileEntries.elementAt(i);
	}

	/**
	 * Gets the list of not deleted files ordered by file size ascending.
	 * 
	 * @return The list of not deleted files.
	 */
	public VectorNS<FileListEntry> getUndeletedFilesOrderedBySizeAscending() {
		VectorNS<FileListEntry> ret = new VectorNS<FileListEntry>();
		for (FileListEntry cur : mFileEntries) {
			if (!cur.isDeletedFile())
				ret.add(cur);
		}
		ret.sort(new IComparator() {
			@Override
			public int compare(Object o1, Object o2) {
				FileListEntry f1 = (FileListEntry) o1;
				FileListEntry f2 = (FileListEntry) o2;
				if (f1.mFileSize == f2.mFileSize)
					return 0;
				return f1.mFileSize < f2.mFileSize ? -1 : 1;
			}

		});
		return ret;
	}

	/**
	 * Gets the file specified by FileListEntry.
	 * 
	 * @param fe
	 *            The entry.
	 * @return The file or null when it does not exist.
	 */
	public FileListEntry getFile(FileListEntry fe) {
		// Lookup is by relative name only, so an entry from another list matches when its relative
		// path is the same.
		return mFileEntryHash.get(fe.mRealtivFullFileName);
	}

	/**
	 * Gets the file specified by relative full file name.
	 * 
	 * @param relativFullFileName
	 *            The relative full file name.
	 * @return The file or null when it does not exist.
	 */
	public FileListEntry getFile(String relativFullFileName) {
		return mFileEntryHash.get(relativFullFileName);
	}

	/**
	 * Gets files specified by relative full file names.
	 * 
	 * @param relativFullFileNames
	 *            The list of relative full file names.
	 * @return The list of matched files.
	 */
	public VectorNS<FileListEntry> getFiles(VectorNS<String> relativFullFileNames) {
		VectorNS<FileListEntry> ret = new VectorNS<FileListEntry>();
		// Names with no entry are dropped, so the result can be shorter than the input and indexes
		// do not line up.
		for (String f : relativFullFileNames) {
			FileListEntry entry = getFile(f);
			if (entry != null) {
				ret.add(entry);
			}
		}
		return ret;
	}

	/**
	 * Creates an ordered list of all entries within the file list.
	 * 
	 * @param orderMode
	 *            The order mode to apply for sorting the entries.
	 * @return The ordered file list entries.
	 */
	public FileListEntry[] getEntriesSorted(OrderMode orderMode) {
		IComparator sortingMode = orderMode.getComparator();
		mFileEntries.trimToSize();

		Object[] elements = mFileEntries.getAllElements();
		Object[] destElements = new Object[elements.length];
		// The sorted order is read from destElements, not from elements.
		MathUtil.mergeSort(elements, destElements, 0, sortingMode);

		FileListEntry[] ret = new FileListEntry[elements.length];
		int limit = ret.length;
		for (int i = 0; i < limit; i++)
			ret[i] = (FileListEntry) destElements[i];
		return ret;
	}

	/**
	 * Stores this object to a serialized data.
	 * 
	 * @param writer
	 *            The writer using said serialized data.
	 */
	public void store(Writer writer) throws IOException {
		int limit = getFileCount();
		// load() skips a first line starting with "filelist", so the header must keep that prefix.
		writer.write("filelist" + "\n" + "\r");
		for (int i = 0; i < limit; i++) {
			getFile(i).store(writer);
		}
	}

	/**
	 * Creates bytes for this object in a serialized form.
	 * 
	 * @return The byte array.
	 * @throws IOException
	 *             on error.
	 */
	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
		// Uses the platform default encoding, the same default that fromString() uses through
		// getBytes() and InputStreamReader.
		Writer writer = new OutputStreamWriter(byteArrayStream);
		store(writer);
		writer.flush();
		writer.close();
		return byteArrayStream.toByteArray();
	}

	/**
	 * Loads the object from a serialized representation.
	 * 
	 * @param rd
	 *            The serialized representation.
	 * @throws Exception
	 *             on error.
	 */
	public void load(BufferedReader2 rd) throws Exception {
		int count = 0;
		for (;;) {
			String line = rd.readLine();
			if (line == null)
				break;
			// Only a line read before any counted line can be taken as the header.
			if (count == 0 && line.startsWith("filelist"))
				continue;
			// Blank lines add no entry but still count, which ends the header check.
			if (line.trim().length() > 0) {
				addFile(new FileListEntry(line));
			}
			count++;
		}
	}

	/**
	 * Creates the object from a serialized string.
	 * 
	 * @param data
	 *            The serialized string.
	 * @return The FileList object.
	 * @throws Exception
	 *             on error.
	 */
	public static FileList fromString(String data) throws Exception {
		byte[] bytes = data.getBytes();
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		BufferedReader2 rd = new BufferedReader2(new InputStreamReader(bis));
		// No filter is set, so every parsed entry is kept.
		FileList filelist = new FileList();
		filelist.load(rd);
		return filelist;
	}

	/**
	 * Compares two file lists and creates a new filelist containing only those
	 * files of 1 which have not listed in 2 or have a different file size.
	 * 
	 * @param filelist1
	 *            The 1st list.
	 * @param filelist2
	 *            The 2nd list.
	 * @return The new file list.
	 */
	/*
	 * logic: if filelist2 does not contain filelist1 entry => changed; if
	 * sizes differ, and we have a timestamp, check timestamp; if timestamps
	 * differ, filelist1 newer => changed; if no timestamp => changed;
	 */
	public static FileList changedFiles(boolean debugOutput, boolean useLastModifiedTimestamps, FileList filelist1,
			FileList filelist2) {
		FileList result = new FileList();

		int limit = filelist1.getFileCount();
		for (int i = 0; i < limit; i++) {
			FileListEntry fe1 = filelist1.getFile(i);
			// Entries are matched by relative name. Entries found only in filelist1 are always
			// reported, and their mOther and mChangeInfo are not set.
			FileListEntry fe2 = filelist2.getFile(fe1);
			if (fe2 == null)
				result.addFile(fe1);
			else {
				// The entries of filelist1 themselves get their counterpart and change result. The
				// result list shares these same objects.
				fe1.mOther = fe2;

				int changedResult = fe1.hasChanged(fe2, useLastModifiedTimestamps);
				if (debugOutput)
					System.out.println("change: " + changedResult + " " + fe1 + " / " + fe2);
				fe1.mChangeInfo = changedResult;
				// CHANGE_NO_CHANGE and CHANGE_OTHER_IS_NEWER leave the entry out. An unknown state
				// is treated as changed.
				switch (changedResult) {
				case FileListEntry.CHANGE_NO_INFO:
					result.addFile(fe1);
					break;
				case FileListEntry.CHANGE_THIS_IS_NEWER:
					result.addFile(fe1);
					break;
				}
			}
		}
		return result;
	}

	/** The class representing one line in the file list. */
	public static class FileListEntry {
		/**
		 * Set by markAsDeleted(), so an entry counts as deleted without the prefix in its name.
		 * store() does not write it.
		 */
		private boolean mInMemoryDeletionMarker;

		/** The full file name relativ to the filelist root. */
		public String mRealtivFullFileName;
		/** The fullfilename. */
		public String mFullFileName;
		/** The file size or 0 when it is a directory. */
		public long mFileSize;
		/** The date when the file was last modified. */
		public long mLastModified;
		/** true if the filelistentry is a directory. */
		public boolean mIsDirectory;
		FileListEntry mOther;
		int mChangeInfo;
		/** Used for HasChanged to store that nothing has changed. */
		public static final int CHANGE_NO_CHANGE = 0;
		/** Used for HasChanged to store that the other file is newer. */
		public static final int CHANGE_OTHER_IS_NEWER = 1;
		/** Used for HasChanged to store that this file is newer. */
		public static final int CHANGE_THIS_IS_NEWER = 2;
		/**
		 * Used for HasChanged to store that it's unkwnown if a change exists or
		 * not.
		 */
		public static final int CHANGE_NO_INFO = 3;

		/** Max timestamp difference (11 hours) still treated as a time zone offset. */
		private static final long MaxTimeOffsetMs = 11 * 60 * 60 * 1000;

		/**
		 * Gets the file URL.
		 * 
		 * @return the file URL.
		 */
		public String getUrl() {
			return mFullFileName;
		}

		/**
		 * Creates a FileListEntry from a FileConnection.
		 * 
		 * @param relPathCreator
		 *            The relative path creator working locally.
		 * @param fc
		 *            The FileConnection to read from.
		 * @throws Exception
		 *             on error.
		 */
		public FileListEntry(RelativPathCreator relPathCreator, FileConnection fc) throws Exception {
			// Directories keep mFileSize at 0, so two directories always have equal sizes in
			// hasChanged().
			mIsDirectory = fc.isDirectory();
			if (!mIsDirectory) {
				mFileSize = fc.fileSize();
			}
			mLastModified = fc.lastModified();
			String tmp = mIsDirectory ? fc.getPath() : StringHelper.ensureSlashAtTheEnd(fc.getPath()) + fc.getName();
			if (!tmp.startsWith("/"))
				tmp = "/" + tmp;
			mFullFileName = "file://" + tmp;

			// Without a creator the relative name stays null. Hashtable rejects null keys, so
			// addFile() would throw for such an entry.
			if (relPathCreator != null) {
				mRealtivFullFileName = relPathCreator.getRelativePath(mFullFileName);
			}
		}

		FileListEntry(String serializedString) throws Exception {
			fillFromString(serializedString);
		}

		/**
		 * Creates a filelist entry for an given URL.
		 * 
		 * @param creator
		 *            The RelativPathCreator to be used.
		 * @param url
		 *            The URL.
		 * @return The filelist entry.
		 * @throws Exception
		 *             on error.
		 */
		public static FileListEntry fromUrl(RelativPathCreator creator, String url) throws Exception {
			FileConnection fc = null;
			try {
				// Only attributes are read, so READ access is enough. The finally block closes the
				// connection on both success and failure.
				fc = (FileConnection) Connector.open(url, Connector.READ);
				if (fc == null) {
					throw new Exception("Opening folder/file: \"" + url + "\" failed!");
				}
				if (!fc.exists()) {
					throw new Exception("Opening folder/file: \"" + url + "\" failed(2)!");
				}
				return new FileListEntry(creator, fc);
			} finally {
				if (fc != null)
					fc.close();
			}
		}

		/**
		 * Gets the changed time.
		 * 
		 * @return The date when the file has changed.
		 */
		public Date getChanged() {
			return new Date(mLastModified);
		}

		private static long compareTimeStamps(long ts1, long ts2) {
			// problem, both timestamps might differ, e.g. because of timezones.
			// check if the difference of both might be rounded to the next/prev
			// hour.
			long diff = ts1 - ts2;
			if (diff > MaxTimeOffsetMs) // beyond the max offset, this must be a
										// difference!
				return diff;
			ts1 %= 1000L * 60 * 60;
			ts2 %= 1000L * 60 * 60;
			return ts1 - ts2;
		}

		/**
		 * Checks whether the file is defined to be deleted.
		 * 
		 * @return true if the file entry is flagged as deleted.
		 */
		public boolean isDeletedFile() {
			if (mInMemoryDeletionMarker)
				return true;
			// Only the last path element is checked, so a file inside a folder with the prefix is
			// not treated as deleted.
			String fileNameNoPath = FileIo.getFileFromPath(mRealtivFullFileName);
			return fileNameNoPath.startsWith(DeletedFilePrefix);
		}

		/**
		 * Marks the file as deleted.
		 */
		public void markAsDeleted() {
			mInMemoryDeletionMarker = true;
		}

		/**
		 * Gets the file name.
		 * 
		 * @return The file name.
		 */
		public String getFileName() {
			return FileIo.getFileFromPath(mRealtivFullFileName);
		}

		/**
		 * Gets the undeleted file name.
		 * 
		 * @return The undeleted file name.
		 * @throws Exception
		 *             on error.
		 */
		public String getUndeletedFileName() throws Exception {
			String fileName = FileIo.getFileFromPath(mRealtivFullFileName);
			String path = FileIo.getDirectoryFromPath(mRealtivFullFileName);
			// Example: "a/--b.txt" gives "a/b.txt", and "--b.txt" with no directory part gives
			// "b.txt".
			if (fileName.startsWith(DeletedFilePrefix)) {
				String fileNoPrefix = fileName.substring(DeletedFilePrefix.length());
				if (path == null || path.length() == 0)
					return fileNoPrefix;
				return FileIo.combinePath(path, fileNoPrefix);
			}
			return mRealtivFullFileName;
		}

		/**
		 * Gets the deleted file name.
		 * 
		 * @param withPath
		 *            true if the path shall be part of the result.
		 * @return The deleted file name.
		 */
		public String getDeletedFileName(boolean withPath) {
			String fileName = FileIo.getFileFromPath(mRealtivFullFileName);
			String path = FileIo.getDirectoryFromPath(mRealtivFullFileName);
			// A name that already has the prefix comes back with its path, even when withPath is
			// false.
			if (fileName.startsWith(DeletedFilePrefix))
				return mRealtivFullFileName;
			if (withPath)
				return FileIo.combinePath(path, DeletedFilePrefix + fileName);
			return DeletedFilePrefix + fileName;
		}

		/**
		 * Compares this FileListEntry with another file list entry.
		 * 
		 * @param fe
		 *            The other file list entry.
		 * @param useTimeStamp
		 *            The flag whether timestamps shall be used.
		 * @return One of {@link #CHANGE_NO_CHANGE}, {@link #CHANGE_NO_INFO},
		 *         {@link #CHANGE_OTHER_IS_NEWER} or {@link #CHANGE_THIS_IS_NEWER}
		 */
		public int hasChanged(FileListEntry fe, boolean useTimeStamp) {
			// Equal sizes mean unchanged whatever the timestamps say, so an edit that keeps the
			// size is not detected.
			if (mFileSize == fe.mFileSize)
				return CHANGE_NO_CHANGE;
			// A timestamp of 0 counts as missing. If either side lacks one, the result is
			// CHANGE_NO_INFO.
			if (useTimeStamp && mLastModified != 0 && fe.mLastModified != 0) {
				// we assume the file in destination has Changed
				// but if the Changedate is unchanged, there has been nothing done with it since,
				// so it should not be replaced
				if (mLastModified == fe.mLastModified)
					return CHANGE_NO_CHANGE;
				// Changedate2 has Changed, but it could be newer
				if (mLastModified < fe.mLastModified)
					return CHANGE_OTHER_IS_NEWER;
				// probably the file has really changed or maybe
				// there is a timeshift which allows it to be only newer
				return CHANGE_THIS_IS_NEWER;
			}
			// no time info.
			return CHANGE_NO_INFO;
		}

		/**
		 * Stores the file list entry into a serialized form.
		 * 
		 * @param writer
		 *            The target to store to.
		 * @throws IOException
		 *             on error.
		 */
		public void store(Writer writer) throws IOException {
			// Line format is relativeName;size;lastModified;d or f, one entry per line, as read by
			// fillFromString().
			writer.write(mRealtivFullFileName);
			writer.write(';');
			writer.write(Long.toString(mFileSize));
			writer.write(';');
			writer.write(Long.toString(mLastModified));
			writer.write(';');
			writer.write(mIsDirectory ? "d" : "f");
			writer.write("\n");
		}

		/**
		 * Fills the file list entry from a serialized form.
		 * 
		 * @param writtenString
		 *            The serialized form.
		 * @throws Exception
		 *             on error.
		 */
		public void fillFromString(String writtenString) throws Exception {
			String[] parts = StringHelper.split(writtenString, ';', 4);
			// With any other part count the entry is left unchanged and no error is raised.
			// Malformed numbers throw from parseLong.
			if (parts.length == 4) {
				mRealtivFullFileName = parts[0];
				mFileSize = Long.parseLong(parts[1]);
				mLastModified = Long.parseLong(parts[2]);
				mIsDirectory = parts[3].equals("d");
			}
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(mRealtivFullFileName);
			sb.append(" size: ").append(Long.toString(mFileSize));
			sb.append(" changed: ").append(Long.toString(mLastModified)).append(" ").append(getChanged().toString());
			return sb.toString();
		}
	};

	/**
	 * Checks whether a folder is allowed. This is the placeholder for
	 * subclasses, e.g. when you want to do filtering.
	 * 
	 * @param folder
	 *            The current searched folder.
	 * @param level
	 *            The current directory level.
	 * @return Allowed if true.
	 */
	protected boolean isFolderAllowed(String folder, int level) {
		// loadFolder has already added the directory itself before asking, so a rejected folder
		// can still appear as an entry. Only its contents are skipped.
		return true;
	}

	private void loadFolder(RelativPathCreator relPathCreator, String folder, int level) throws Exception {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(folder, Connector.READ);
			if (fc == null) {
				throw new Exception("Opening folder/file: \"" + folder + "\" failed!");
			}
			// A missing root or child is skipped without raising an error.
			if (!fc.exists()) {
				return;
			}
			if (fc.isDirectory()) {
				// Level 0 is the root itself, which is never added.
				if (level > 0 && includeDirectories())
					addFile(relPathCreator, fc); // always: this file
				// A negative depth means unlimited. Example with depth 1: the root (0) and its
				// subfolders (1) are listed. Files at level 2 are added, and folders at level 2
				// are added but not entered.
				if (mMaxSearchDepth >= 0 && level > mMaxSearchDepth)
					return;
				if (!isFolderAllowed(folder, level))
					return;
				// Recursion keeps this connection open while the children are scanned, so one
				// connection stays open per level.
				Enumeration<String> en = fc.list();
				while (en.hasMoreElements()) {
					String entry = en.nextElement();
					String entryFull = StringHelper.ensureSlashAtTheEnd(folder) + entry;
					loadFolder(relPathCreator, entryFull, level + 1);
				}
			} else {
				addFile(relPathCreator, fc);
			}
		} finally {
			if (fc != null)
				fc.close();
		}
	}

	private void addFile(RelativPathCreator relPathCreator, FileConnection fc) throws Exception {
		addFile(new FileListEntry(relPathCreator, fc));
	}

	/**
	 * The only path that fills both collections, which keeps list and hash consistent.
	 */
	protected void addFile(FileListEntry fe) {
		if (doesEntryMatchFilter(fe)) {
			mFileEntries.addElement(fe);
			mFileEntryHash.put(fe.mRealtivFullFileName, fe);
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < getFileCount(); i++) {
			sb.append(getFile(i) + "\n");
		}
		return sb.toString();
	}

	private boolean doesEntryMatchFilter(FileListEntry cur) {
		if (mFilter != null) {
			// A filter accepts an entry by returning any non-null value.
			return mFilter.getValue(cur) != null;
		}
		// no filter=>ok
		return true;
	}
};
