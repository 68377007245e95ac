package shared.onyx.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.file.FileConnection;

import onyx.resource.ResourceHelper;

import shared.onyx.langjava.StringTable;
import shared.onyx.log.OnyxLogger;
import shared.onyx.microedition.io.IFileConnectionEx;
import shared.onyx.util.CallbackRunnable;
import shared.onyx.util.IComparator;
import shared.onyx.util.IVectorNsRead;
import shared.onyx.util.MathUtil;
import shared.onyx.util.StringHelper;
import shared.onyx.util.StringTokenizer;
import shared.onyx.util.VectorNS;
import shared.onyx.util.WmException;

/**
 * This class wraps all file related operations. Concrete implementations of this
 * abstract class tell how an file is read/written.
 */
public abstract class FileIo implements CallbackRunnable
{
	/**
	 * Open the file for reading. This method throws an exception if the file does
	 * not exist.
	 */
	public static final int     MODE_READ                 = 1;
	/**
	 * The low byte of each mode is the Connector access mode and the higher bits only tell the
	 * modes apart: 515 & 0xFF, 259 & 0xFF and 1027 & 0xFF all give 3 (read-write), while MODE_READ
	 * gives 1.
	 */
	public static final int     MODE_WRITE                = 3;
	public static final int     MODE_APPEND               = 515;
	public static final int     MODE_WRITE_IF_NOT_EXISTS  = 259;
	public static final int     MODE_READ_DELETE          = 1027;

	/**
	 * no {@link IllegalArgumentException} will be thrown if file does not exist
	 */
	public static final int     FLAG_NO_ERROR_IF_NOT_EXISTS = 1<<0;

	public static final String TEMP_EXT = ".temp";

	/**
	 * The filename.
	 */
	public String               mFilename;

	/**
	 * The mode.
	 */
	public int                  mMode;

	/**
	 * The context allows to pass arbitrary information to the concrete extension
	 * of this class.
	 */
	public Object               mContext;


	/**
	 * Flags
	 */
	public int                  mOperationFlags;

	/**
	 * These static variables are used to build a cache with
	 * the assumption that the file does or file does not exist.
	 */
	public static Hashtable  mFileNameCache1   = new Hashtable(301);
	public static Hashtable  mFileNameCache2   = new Hashtable(301);
	public static int        mCacheCount;

	private static int          mCount;

	/**
	 * This the buffer used to read from input stream and write to the
	 * output stream. It acts as an buffer to pass data between these
	 * two streams.
	 */
	private static byte[]       mBuffer;

	/**
	 * Marks if reading from *.pk files is allowed. In the code
	 * FileDB.getFile is called instead of ResourceHelper.getResourceAsStream, but only if filename contains the string ".pk".
	 */
	public boolean              mPkReadAllowed            = true;

	public long getFileSize() throws Exception
	{
		// Returns 0 when the source is no FileConnection.
		FileConnection fc = getFileConnection();
		if (fc == null)
			return 0;
		else
			return fc.fileSize();
	}

	public static boolean supportsLastModifiedTime()
	{
		return true;
	}

	public void setLastModified(long timeStamp)
	{
		// Does nothing for connections other than IFileConnectionEx.
		if (mConnection != null && mConnection instanceof IFileConnectionEx)
		{
			((IFileConnectionEx)mConnection).setLastModified(timeStamp);
		}
	}


	/**
	 * wraps a filename and an operation
	 * @param filename the filename
	 */
	public FileIo(String filename)
	{
		this(filename, MODE_READ, null);
	}

	/**
	 * wraps a filename and an operation
	 * @param filename the filename
	 * @param mode the mode the file is opened with
	 */
	public FileIo(String filename, int mode)
	{
		this(filename, mode, null);
	}

	/**
	 * wraps a filename and an operation
	 * @param filename the filename
	 * @param mode the mode the file is opened with
	 * @param flags the flags like NO_ERROR_IF_NOT_EXISTS
	 */
	public FileIo(String filename, int mode, int flags)
	{
		this(filename, mode, null);
		// This constructor always leaves the context null.
		mOperationFlags = flags;
	}

	/**
	 * wraps a filename, an operation and a context object
	 * @param filename the filename
	 * @param mode the mode the file is opened with
	 * @param context the context variable for an arbitrary object
	 */
	public FileIo(String filename, int mode, Object context)
	{
		mFilename = filename;
		mMode = mode;
		mContext = context;
	}

	public FileIo enableWriteToTempFileAndRenameWhenFinished()
	{
		mWriteToTempAndRenameWhenFinished = true;
		return this;
	}

	public void run()
	{
		try
		{
			process();
		}
		catch(Throwable e)
		{
			// Errors are only logged, so run() never reports failure. Call process() to get the
			// exception.
			OnyxLogger.error("FILE_IO Error " + e + " " + mFilename);
		}
	}

	public void finish()
	{

	}

	private FileConnection getFileConnection()
	{
		if (mConnection instanceof FileConnection)
			return (FileConnection)mConnection;
		else
			return null;
	}

	private boolean mWriteToTempAndRenameWhenFinished;

	Connection mConnection;

	/**
	 * The concrete processing of the opened streams
	 */
	protected abstract void process(InputStream istream, OutputStream ostream, Object context) throws Exception;

	@SuppressWarnings("resource")
	private InputStream processRead(boolean pck) throws Exception
	{
		InputStream istream = null;

		// no connection: read from pk file or resource
		if (mConnection == null)
		{
			if(pck && mPkReadAllowed)
			{
				istream = FileDB.getFile(mFilename, null, FileDB.PACKAGE_MODE | FileDB.PACKAGE_SINGLE_MODE);
				// An empty result from FileDB is treated like a missing file.
				if (istream == null || ((FileInputStream)istream).isEmpty())
					throw new IOException("File not found \"" + mFilename + "\"!");
			}
			else
			{
				istream = ResourceHelper.getResourceAsStream(mFilename);
			}

			if(istream == null)
			{
				throw new IllegalArgumentException(StringHelper.replaceVariables(StringTable.mError_0021+" (istream == null)", new String[]{mFilename}));
			}
		}

		// filesystem
		else
		{
			// check if file exists
			if (!exists(mFilename, mConnection))
			{
				// With FLAG_NO_ERROR_IF_NOT_EXISTS the subclass gets a null istream and must cope
				// with it.
				if (0 != (mOperationFlags & FLAG_NO_ERROR_IF_NOT_EXISTS))
				{
					return null;
				}
				else
				{
					throw new IllegalArgumentException(
							StringHelper.replaceVariables(StringTable.mError_0021+" (!exists)", new String[]{mFilename}));
				}
			}

			if (mConnection instanceof FileConnection)
				istream = ((FileConnection)mConnection).openInputStream();
			else
				istream = ((InputConnection)mConnection).openInputStream();
		}

		return istream;
	}

	@SuppressWarnings("resource")
	public static InputStreamContainer getFile(String file) throws Exception
	{
		InputStreamContainerImpl ret = new InputStreamContainerImpl();

		try
		{
			// On failure the half-built container is closed before rethrowing. On success the
			// caller owns it and must close it.
			FileConnection fc = (FileConnection)Connector.open(file, Connector.READ_WRITE);
			ret.mConnection = fc;
			ret.mInputStream = fc.openInputStream();
		}
		catch(Exception e)
		{
			ret.close();
			throw e;
		}

		return ret;
	}


	/**
	 * Opens the input and output stream and invokes the process method.
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	public void process() throws Exception
	{
		InputStream   istream = null;
		OutputStream  ostream = null;
		FileConnection fc = null;
		boolean processed = false;

		try
		{
			boolean res = mFilename.startsWith("res:");
			// Any name containing ".pk" counts, not only the extension, so "x.pkg" is also read
			// through FileDB.
			boolean pck = mPkReadAllowed && !res && mFilename.indexOf(".pk") != -1;

			// open filesystem file
			if ((mMode == MODE_WRITE || (!res && !pck)))
			{
				String filename = mWriteToTempAndRenameWhenFinished ? mFilename + TEMP_EXT : mFilename;
				// Only the low byte reaches Connector.open, so MODE_APPEND 515 opens with 3. With
				// the temp option "a.dat" is opened as "a.dat.temp".
				mConnection = Connector.open(filename, mMode & 0xFF);
			}

			fc = getFileConnection();

			switch (mMode)
			{
			case MODE_READ_DELETE:
			{
				istream = processRead(pck);
				break;
			}
			case MODE_READ:
			{
				istream = processRead(pck);
				break;
			}
			case MODE_WRITE:
			{
				// recreate the file
				if (fc != null)
				{
					// This checks the opened connection, which with the temp option is the .temp
					// file rather than mFilename.
					if (exists(mFilename, fc))
					{
						// Ignore any error here! It will be overwritten later anyway.
						try
						{
							fc.delete();
						}
						catch(Exception e)
						{
							System.out.println("Delete failed? " + e);
						}
					}
					fc.create();
					ostream = fc.openOutputStream();
				}
			}
			break;

			case MODE_WRITE_IF_NOT_EXISTS:
			{
				// create if it does not exists
				if (fc != null)
				{
					if (!exists(mFilename, fc))
					{
						fc.create();
						ostream = fc.openOutputStream();
					}
					else
					{
						// An existing file is left untouched and the subclass process is never
						// called. The finally block still runs.
						fc.close();
						return;
					}
				}
			}
			break;

			case MODE_APPEND:
			{
				if (fc != null)
				{
					// file does not exists
					if(!exists(mFilename, fc))
					{
						fc.create();
						ostream = fc.openOutputStream();
					}
					else
					{
						// Opening at the current size places all writes at the end of the file.
						ostream = fc.openOutputStream( fc.fileSize() );
					}
				}
			}
			break;
			}

			// invoke the concrete processing method
			process(istream, ostream, mContext);
			processed = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// close both streams if necessary
			try
			{
				if (istream != null)
					istream.close();

				if (ostream != null)
				{
					ostream.flush();
					ostream.close();
				}
			}
			catch(Exception e)
			{
				// The inner finally still runs after this rethrow, so the connection is closed
				// even when flush or close fails.
				throw e;
			}
			finally
			{
				if (fc != null)
				{
					// Delete, rename and close run only after both streams are closed. Rename and
					// close run even when processing or closing threw; delete only after processing succeeded.
					if (mMode == MODE_READ_DELETE && processed)
						fc.delete();

					if(mWriteToTempAndRenameWhenFinished)
						fc.rename(getFileFromPath(mFilename));

					fc.close();
					setExists(mFilename.toLowerCase(), true);
				}
			}
		}
	}

	@SuppressWarnings("resource")
	public static String searchMatch(String filename)
	{
		FileConnection fc = null;

		try
		{
			String dir = filename;
			String name = filename;

			int d = filename.lastIndexOf('/');
			if (d != -1)
			{
				dir = filename.substring(0, d);
				name = filename.substring(d + 1);
			}

			// Without a slash the whole name is opened as the directory.
			fc = (FileConnection)Connector.open(dir);

			if (fc.isDirectory())
			{
				Enumeration en = fc.list("*", true);
				while(en.hasMoreElements())
				{
					String fn = en.nextElement().toString();
					// Substring match. The first hit in listing order wins, and hidden entries are
					// included.
					if(fn.contains(name))
						return StringHelper.ensureSlashAtTheEnd(dir) + fn;
				}
			}
		}
		catch(Exception e)
		{

		}
		finally
		{
			if (fc != null)
			{
				try { fc.close(); } catch(Exception e) {}
			}
		}

		return null;
	}

	/**
	 * Checks if the resource exists.
	 *
	 * @param resourcename The resource name
	 * @return true if it exists
	 */
	public static boolean exists(String resourcename)
	{
		// use file system
		return (resourcename != null) && exists(resourcename, null);
	}


	/**
	 * Checks if the resource exists.
	 *
	 * @param resourcename The resource name
	 * @return true if it exists
	 */
	public static boolean exists(String resourcename, Connection connection)
	{
		return FileIo.existsDirect(resourcename, connection);
	}


	/**
	 * Returns the size of the file.
	 *
	 * @param filename The file name
	 * @return the file size or 0 if it does not exist or can not be read
	 */
	@SuppressWarnings("resource")
	public static long getFileSize(String filename) throws Exception
	{
		FileConnection fc = null;

		try
		{
			fc = (FileConnection)Connector.open(filename);

			if (fc.exists())
			{
				return fc.fileSize();
			}
		}
		catch(Exception e)
		{
			// Returns 0 for a missing file, an empty file or any error.
			return 0;
		}
		finally
		{
			if (fc != null)
			{
				try { fc.close(); } catch(Exception e) {}
			}
		}
		return 0;
	}

	@SuppressWarnings("resource")
	public static boolean hasFiles(String filename)
	{
		FileConnection fc = null;
		try
		{
			fc = (FileConnection)Connector.open(filename);
			// Any exception, such as opening a plain file or a missing path, gives false.
			return fc.list().hasMoreElements();
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			if (fc != null)
			{
				try
				{
					fc.close();
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	/**
	 * Checks if the resource exists.
	 *
	 * @param resourcename The resource name
	 * @return true if it exists
	 */
	@SuppressWarnings("resource")
	public static boolean existsDirect(String resourcename)
	{
		return existsDirect(resourcename, null);
	}

	/**
	 * Checks if the resource exists.
	 *
	 * @param resourcename The resource name
	 * @return true if it exists
	 */
	@SuppressWarnings("resource")
	public static boolean existsDirect(String resourcename, Connection connection)
	{
		boolean exists = false;

		// An HTTP connection is always reported as existing.
		if(connection instanceof HttpConnection)
			return true;

		FileConnection fc = null;
		if ((connection instanceof FileConnection))
			fc = (FileConnection)connection;

		// A FileConnection passed in belongs to the caller and is not closed here. Only a
		// connection opened here is closed.
		boolean haveToClose = fc == null;

		try
		{
			if (haveToClose)
				fc = (FileConnection)Connector.open(resourcename);

			// Any exception, including a malformed name, leaves exists false.
			exists = fc.exists();
		}
		catch(Exception e)
		{
		}
		finally
		{
			if (fc != null && haveToClose)
			{
				try { fc.close(); } catch(Exception e) {}
			}
		}

		return exists;
	}

	/**
	 * remove exists status of a file from the cache
	 * @param filename the filename
	 */
	private static void removeExists(String filename)
	{
	    filename = filename.toLowerCase();

	    mFileNameCache1.remove(filename);
	    mFileNameCache2.remove(filename);
	}

	/**
	 * Two-generation cache. The first 300 puts go to mFileNameCache1 and the next 300 to
	 * mFileNameCache2. The 601st put makes cache2 the new cache1, starts an empty cache2 and
	 * resets the count, so the oldest generation is dropped. Repeated puts of the same name are
	 * counted too. Callers pass names that are already lowercased.
	 */
	private static void setExists(String filename, boolean exists)
	{
		if (mCacheCount < 300)
		{
			mCacheCount++;
			if (exists)
				mFileNameCache1.put(filename, Boolean.TRUE);
			else
				mFileNameCache1.put(filename, Boolean.FALSE);

		}
		else if (mCacheCount < 600)
		{
			mCacheCount++;
			if (exists)
				mFileNameCache2.put(filename, Boolean.TRUE);
			else
				mFileNameCache2.put(filename, Boolean.FALSE);
		}
		else
		{
			mCacheCount = 0;
			mFileNameCache1 = mFileNameCache2;
			mFileNameCache2 = new Hashtable(301);

			if (exists)
				mFileNameCache1.put(filename, Boolean.TRUE);
			else
				mFileNameCache1.put(filename, Boolean.FALSE);

		}
	}

	public static void deleteNoError(String filename)
	{
		try
		{
			if (FileIo.exists(filename))
				FileIo.delete(filename);
		}
		catch(Exception e)
		{

		}
	}

	/**
	 * delete file from filesystem
	 * @param filename the file to be deleted
	 * @throws Exception
	 */
	public static void delete(String filename) throws Exception
	{
		delete(filename, null);
	}

	/**
	 * clear the file exists cache
	 */
	public static void deleteCache()
	{
		mFileNameCache1.clear();
		mFileNameCache2.clear();
	}

	// typical call:
    // dir2Vector(path, v, "*", null);
    public static void dir2Vector(String path, VectorNS<String> result, String filter) throws Exception
    {
    	dir2Vector(path, result, filter, null);
    }

    @SuppressWarnings("resource")
	public static void dir2Vector(String path, VectorNS<String> result, String filter, String exclude) throws Exception
    {
        FileConnection fc = (FileConnection)Connector.open(path);

        try
        {
            if(fc.exists())
            {
                // add folder
                Enumeration dbs = fc.list(filter, true);
                if(dbs != null)
                {
                    while(dbs.hasMoreElements())
                    {
                        String dir = StringHelper.ensureSlashAtTheEnd(path) + dbs.nextElement();

                        boolean hasMatch = (filter == null || filter.indexOf('*') != -1 || dir.indexOf(filter) != -1);
                        if (hasMatch)
                        {
                        	if(exclude != null )
                        	{
                        		// The exclude value is a substring test against the full path.
                        		if(dir.indexOf(exclude) == -1)
                        			result.addElement(dir);

                        	}
                        	else
                        		result.addElement(dir);
                        }
                    }
                }
            }
        }
        finally
        {
            fc.close();
        }
    }

	/**
	 * Delete resources from the FileSystem
	 *
	 * @param filenames The filenames of the resources to delete
	 * @param progressListener The ProgressListener
	 * @throws Exception Any exception (incl. WmException) while performing the delete action
	 */
	public static void delete(String[] filenames, IProgressListener progressListener) throws Exception
	{
		try
		{
			if (filenames == null || filenames.length == 0)
			return;

			if(progressListener != null)
			{
				progressListener.beginProgress("Dateien", "Dateien löschen");
				Thread.sleep(500);
			}
			// The counters and the exists cache are reset on each call. mCount is shared with
			// copyDirectory.
			mCount = 0;
			mCacheCount = 0;

			deleteCache();

			for (int i = 0; i < filenames.length; i++)
			{
				// Null entries and names of one character or less are skipped.
				if(filenames[i] != null && filenames[i].length() > 1)
					delete(filenames[i], true, progressListener);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if(progressListener != null)
			{
				progressListener.endProgress();
			}
		}
	}

	/**
	 * Delete a resource from the FileSystem
	 *
	 * @param filename The filename of the resource to delete
	 * @param progressListener The ProgressListener
	 * @throws Exception Any exception (incl. WmException) while performing the delete action
	 */
	public static void delete(String filename, IProgressListener progressListener) throws Exception
	{
		FileIo.delete(new String[]{filename}, progressListener);
	}

	@SuppressWarnings("resource")
	public static void createDirectoryRecursive(String dir) throws Exception
	{
	    if(dir == null || dir.indexOf(':') == -1)
	        return;

	    if(exists(StringHelper.ensureSlashAtTheEnd(dir)))
	        return;

	    String base_dir = FileIo.getDirectoryFromPath(dir);

	    // now create base dir
	    createDirectoryRecursive(base_dir);

	    // createDirectory swallows errors and returns false, so prefixes that cannot be created do
	    // not stop the recursion.
	    createDirectory(StringHelper.ensureSlashAtTheEnd(dir));
	}

	/**
	 * Delete a resource from the FileSystem
	 *
	 * @param filename The filename of the resource to delete
	 * @param existsCheck Check the existence prior to delete
	 * @throws Exception WmException any while performing the delete action
	 */
	@SuppressWarnings("resource")
    private static void delete(String filename, boolean existsCheck, IProgressListener progressListener) throws Exception
	{
		FileConnection fc = (FileConnection)Connector.open(filename, Connector.READ_WRITE);

		try
		{
			if (existsCheck && !fc.exists())
			{
				throw new WmException(StringTable.mError_0049, filename);
			}

			if (fc.isDirectory())
			{
				// A directory is emptied by recursing into each entry before its own fc.delete().
				// Nested calls skip the existence check.
				Enumeration en = fc.list("*", true);
				while(en.hasMoreElements())
				{
					String fn = en.nextElement().toString();
					String r = fc.getURL()+ fn;
					delete(r, false, progressListener);
				}
			}

			// stop if canceled
			if(progressListener != null && progressListener.isCanceled())
				return;

			fc.delete();

			mCount++;
			// mCount counts every deleted file and directory in the whole call, and progress is
			// reported on every 10th.
			if (mCount % 10 == 0 && progressListener != null)
				progressListener.updateProgress(" gelöscht:" + mCount);
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if (fc != null)
				fc.close();
		}
	}

	/**
	 * Copies an entire directory, along with all its files and subdirectories, from
	 * the specified sourceDir to another directory specified by targetDir.
	 *
	 * @param  src The directory to copy
	 * @param  dest The directory to place the copy within
	 * @exception IOException If an I/O error occurs
	 */
	@SuppressWarnings("resource")
	public static void copyDirectory(String src, String dest, String excluded, IProgressListener progressListener) throws IOException
	{
		try
		{
			if(src == null || src.length() == 0 || dest == null || dest.length() == 0)
				return;

			if(progressListener != null)
				progressListener.beginProgress("Dateien", "Dateien kopieren");

			StringTokenizer folders = new StringTokenizer(dest, "/");
			String folder = "";

			while (folders.hasMoreTokens())
			{
				folder = folder + folders.nextToken() + "/";
				if (!folder.endsWith(":/"))
				{
					FileConnection c = (FileConnection)Connector.open(folder, Connector.READ_WRITE);
					if (!c.exists())
					{
						c.mkdir();
					}
					c.close();
				}
				else
				{
					folder += "//";
				}
			}

			mCount = 0;
			// All recursive calls share this one buffer. The private copyDirectory relies on it
			// being set here, and finally releases it.
			mBuffer = new byte[4096];
			copyDirectory((FileConnection)Connector.open(src, Connector.READ),
					(FileConnection)Connector.open(dest, Connector.READ_WRITE), excluded, progressListener);
		}
		catch(IOException e)
		{
			throw e;
		}
		finally
		{
			mBuffer = null;
			if(progressListener != null)
				progressListener.endProgress();
		}
	}

	@SuppressWarnings("resource")
    private static void copyDirectory(FileConnection src, FileConnection dest, String excluded, IProgressListener progressListener) throws IOException
  {
	    if(progressListener != null)
        {
            if(progressListener.isCanceled())
            {
                return;
            }
        }

		if (!src.exists())
		{
			throw new IOException("copyFiles: Can not find source: "+ src.getPath() + '.');
		}
		else if (!src.canRead())
		{
			throw new IOException("copyFiles: No right to source: "+ src.getPath() + '.');
		}

		if (src.isDirectory())
		{
			try
			{
				if (!dest.exists())
				{
					dest.mkdir();
				}

				FileConnection src1, dest1;
				Enumeration en = src.list("*", true);
				while(en.hasMoreElements())
				{
					// Names are lowercased only for the exclusion test; both URLs use the original name.
					// excluded is a prefix test, so it matches only lowercase text.
					String name = en.nextElement().toString();
					String fn = name.toLowerCase();
					if(excluded != null && fn.startsWith(excluded))
						continue;

					dest1 = (FileConnection)Connector.open(dest.getURL()+ name, Connector.READ_WRITE);
					src1 = (FileConnection)Connector.open( src.getURL()+ name, Connector.READ);
					copyDirectory(src1, dest1, excluded, progressListener);
				}
			}
			finally
			{
				try { dest.close(); } catch(Exception e) {}
				try { src.close(); } catch(Exception e) {}
			}
		}
		else
		{
			InputStream in = null;
			OutputStream out = null;

			try
			{
				if (dest.exists())
				{
					dest.delete();
				}

				dest.create();

				in = src.openInputStream();
				out = dest.openOutputStream();
				// to reduce update calls to GUI
				long size = src.fileSize();
				// Byte progress is used only for files of 1,000,000 bytes or more. For example,
				// with 2,000,000 bytes dataDel is 200,000 and step p fires once dataCount exceeds
				// 200,000*p, shown as p*10 %. dataCount is added after the test, so the report
				// lags one chunk.
				boolean dataProgress = (size >= 1000000);
				long dataCount = 0L;
				long dataDel = (size / 10);
				int p = 0;

				int bytesRead;
				// On cancel the loop stops and the partly written destination is still closed.
				while (((bytesRead = in.read(mBuffer)) >= 0)
						&& (progressListener == null || !progressListener.isCanceled()))
				{
					if (bytesRead > 0)
						out.write(mBuffer, 0, bytesRead);

					// show data progress ?
					if (dataProgress)
					{
						if (dataCount > dataDel * p)
						{
							if(progressListener != null)
								progressListener.updateProgress(" kopiert:" + mCount + "(" + (p*10) + "%)");
							p++;
						}

						dataCount += bytesRead;
					}

				}

				mCount++;
				if(progressListener != null && mCount % 10 == 0)
					progressListener.updateProgress(" kopiert:" + mCount);

			}
			catch(IOException e)
			{
				// The new exception reports only the two URLs.
				throw new IOException("copyFiles: Unable to copy file: "	+ src.getURL() + " to " + dest.getURL());
			}
			finally
			{
				if (out != null)
				{
					try
					{
						out.flush();
						out.close();
					}
					catch(Exception e)
					{
					}
				}

				if (in != null)
				{
					try
					{
						in.close();
					}
					catch(Exception e)
					{
					}
				}

				if (dest != null)
				{
					try
					{
						dest.close();
					}
					catch(Exception e)
					{
					}
				}

				if (src != null)
				{
					try
					{
						src.close();
					}
					catch(Exception e)
					{
					}
				}
			}
		}
	}

	public static String getFileFromPath(String path)
	{
		// A trailing slash is dropped first, so "a/b/" gives "b".
		if (path.endsWith("/") )
		{
			path = path.substring(0, path.length()-1);
		}

		int pos = path.lastIndexOf('/');

		if (pos < 0)
			return path;

		return path.substring(pos + 1);
	}

	public static String removeExt(String fileName)
	{
		if(fileName == null)
			return fileName;

		// Only the last dot counts, so "a.tar.gz" gives "a.tar" here and ".gz" from getExt.
		int pos = fileName.lastIndexOf('.');

		if (pos >= 0)
			return fileName.substring(0, pos);

		return fileName;
	}

	public static String getExt(String fileName)
	{
		if(fileName == null)
			return fileName;

		int pos = fileName.lastIndexOf('.');

		if (pos >= 0)
			return fileName.substring(pos);

		return "";
	}

	public static String getFileFromPathNoExt(String path)
	{
		return removeExt(getFileFromPath(path));
	}


	public static String getDirectoryFromPath(String path)
	{
		if (path == null)
			return null;

		int pos = path.lastIndexOf('/');

		// A path without a slash has no directory part.
		if (pos < 0)
			return "";

		return path.substring(0, pos);
	}

	/**
	 * Creates an directory
	 *
	 * @param filename
	 * @return Returns true if folder has been created
	 */
	@SuppressWarnings("resource")
    public static boolean createDirectory(String filename)
	{
		// Returns false for an existing file or directory and on any error. It returns true only
		// after mkdir.
		if(FileIo.exists(filename))
			return false;

		FileConnection fc = null;

		try
		{
			fc = (FileConnection)Connector.open(filename, Connector.READ_WRITE);
			if(FileIo.exists(filename, fc) && fc.isDirectory())
			{
				// this is no error
				return false;
			}

			fc.mkdir();
			// Cache keys are lowercased.
			setExists(filename.toLowerCase(), true);
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			if (fc != null)
			{
				try { fc.close(); } catch(Exception e) {}
			}
		}

		return true;
	}

	public static String combinePath(String path, String file)
	{
		// Exactly one separator joins the parts, so ("a/", "/b") and ("a", "b") both give "a/b".
		if (file.startsWith("/"))
			file = file.substring(1);

		if (path.endsWith("/"))
			return path + file;

		return path + "/" + file;

	}

	/**
	 * Move a resource in the FileSystem
	 * The new name will not be checked
	 *
	 * @param filename The filename of the resource
	 * @param newname The new filename of the resource to move
	 * @throws Exception Any exception (incl. WmException) while performing the move action
	 */
	@SuppressWarnings("resource")
    public static void rename(String filename, String newname) throws Exception
	{
		// The whole exists cache is cleared because both the old and the new name change state.
		deleteCache();

		FileConnection fc = (FileConnection)Connector.open(filename, Connector.READ_WRITE);

		try
		{
			if (!fc.exists())
			{
				throw new WmException(StringTable.mError_0051, filename);
			}

			fc.rename(newname);

			fc.getPath();
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if (fc != null)
				fc.close();
		}
	}

	/**
	 * This class allows to be informed in case of a progress
	 */
	public static interface IProgressListener
	{
		public void beginProgress(String title, String text);
		public void endProgress();
		public void updateProgress(String text);
		public boolean isCanceled();
	}

	public static class InterruptedByProgressHandlerException extends Exception
	{
		public InterruptedByProgressHandlerException()
		{
			super(StringTable.mCanceledByUser);
		}
	}

	/**
	 * Copy a stream to another stream
	 *
	 * @param srcStream The source to read data from
	 * @param dstStream The destination to write to
	 * @throws InterruptedByProgressHandlerException*
	 * @return number of read bytes
	 */
	public static long copyStreamContent(InputStream srcStream, OutputStream dstStream,
			IDataProcessedCb dataProcessedCb) throws Exception
			{
		byte[] data = new byte[4096];
		long totalRead = 0;
		int zeroCount = 0;

		while(true)
		{
			int l = srcStream.read(data);

			// A 0-byte read is retried. More than 100 in a row fail the copy, and any positive
			// read resets the count.
			if(l == 0)
			{
				// rough limit for repeated empty reads
				if(++zeroCount > 100)
					throw new Exception("Read 0 bytes for too long!");
				continue;
			}

			if(l < 0)
			{
				break;
			}
			else
				zeroCount = 0;

			dstStream.write(data, 0, l);
			totalRead += l;
			if(dataProcessedCb != null)
			{
				// Returning true aborts with InterruptedByProgressHandlerException after the chunk
				// was already written.
				if(dataProcessedCb.onDataProcessed(l, totalRead))
				{
					throw new InterruptedByProgressHandlerException();
				}
			}
		}

		return totalRead;
			}

	/**
	 * Copy a stream to another stream
	 *
	 * @param srcStream The source to read data from
	 * @param dstStream The destination to write the data to
	 * @throws Exception
	 */
	public static void copyStreamContent(InputStream srcStream, OutputStream dstStream) throws Exception
	{
		copyStreamContent(srcStream, dstStream, null);
	}

	public static boolean areFilesEqual(final String file1, final String file2) throws Exception
	{
		// The cheap size test comes first. getFileSize gives 0 for missing files, so two missing
		// files pass it and are rejected by the exists check below.
		if(getFileSize(file1) != getFileSize(file2))
			return false;

		if(!FileIo.existsDirect(file1) || !FileIo.existsDirect(file2))
			return false;

		final boolean equal[] = new boolean[]{true};
		new FileIo(file1)
		{
			protected void process(final InputStream src1_istream, OutputStream src_ostream, Object src_context) throws Exception
			{
				// Both files are open at once. Equality needs each pair of reads to return the
				// same length.
				new FileIo(file2)
				{
					protected void process(InputStream src2_istream, OutputStream dst_ostream, Object dst_context) throws Exception
					{
						byte[] buf1 = new byte[2048];
						byte[] buf2 = new byte[2048];

						while(true)
						{
							int read1 = src1_istream.read(buf1);
							int read2 = src2_istream.read(buf2);

							if(read1 != read2)
							{
								equal[0] = false;
								break;
							}

							// Both streams ending on the same read means the files are equal.
							if(read1 <= 0)
								break;

							if(!StringHelper.equals(buf1, buf2, read1))
							{
								equal[0] = false;
								break;
							}
						}
					}
				}.process();
			}
		}.process();

		return equal[0];
	}

	/**
	 * copy srcFile to dstFile. If a file already exists, a postfix is automatically added.
	 * @param srcFile the source file
	 * @param dstFile the destination file
	 * @throws Exception
	 * @return name of result destination file (may contain postfix)
	 */
	public static String copyFileChecked(String srcFile, String dstFile) throws Exception
	{
		if(!existsDirect(dstFile))
		{
			copyFile(srcFile, dstFile);
			return dstFile;
		}

		IVectorNsRead<String> fileCandidates = getExistingFileCandidates(dstFile, 16);

		// Candidates are checked from the highest suffix down, and an identical existing copy is
		// reused instead of copied again.
		for(int i = fileCandidates.size() - 1; i >= 0; i--)
		{
			String curDstFile = fileCandidates.elementAt(i);
			if(areFilesEqual(srcFile, curDstFile))
				return curDstFile;
		}

		// now create and copy to suitable new name
		String newDstFile = getFileCandidate(dstFile, fileCandidates.size() + 1);
		copyFile(srcFile, newDstFile);

		return newDstFile;
	}

	/**
	 * @param file the base file
	 * @param maxCount the max-count to consider (typically 16)
	 * @return all the candidates of existing files (e.g. xy_3.jpg, xy_4.jpg, ...)
	 */
	public static IVectorNsRead<String> getExistingFileCandidates(String file, int maxCount)
	{
		// add base file first
		VectorNS<String> ret = new VectorNS<String>();

		if(existsDirect(file))
			ret.add(file);

		// Stops at the first missing suffix and goes up to _maxCount, so 16 allows _2 to _16.
		for(int i = 2; i < maxCount + 1; i++)
		{
			String blockFile = getFileCandidate(file, i);
			if(!existsDirect(blockFile))
				break;
			ret.add(blockFile);
		}

		return ret;
	}

	public static String getFileCandidate(String file, int nr)
	{
		String dir = getDirectoryFromPath(file);
		String fileName = getFileFromPathNoExt(file);
		String ext = getExt(file);
		// For example "dir/xy.jpg" with nr 3 gives "dir/xy_3.jpg".
		return  combinePath(dir, fileName + '_' + nr + ext);
	}

	public static void copyFile(final String srcfile, final String dstfile) throws Exception
	{
		new FileIo(srcfile)
		{
			protected void process(InputStream src_istream, OutputStream src_ostream, Object src_context) throws Exception
			{
				new FileIo(dstfile, FileIo.MODE_WRITE)
				{

					protected void process(InputStream dst_istream, OutputStream dst_ostream, Object dst_context) throws Exception
					{
						byte[] buf = new byte[2 * 1024];
						int bytes_read = 0;

						while(true)
						{
							// A 0-byte read loops again, and only -1 ends the copy.
							bytes_read = src_istream.read(buf);
							if(bytes_read > 0)
								dst_ostream.write(buf,0,bytes_read);

							else if(bytes_read == -1)
								break;
						}
					}
				}.process();
			}
		}.process();
	}

	public static byte[] file2buffer(String file_path) throws Exception
	{
		// The stream is read to its end, so sources without a FileConnection (res: or .pk names)
		// are read as well.
		return getFileData(file_path);
	}

	public static IComparator OrderAscending = new IComparator()
	{
		public int compare(Object o1, Object o2)
		{
			// return lexicographic order
			String s1 = o1.toString();
			String s2 = o2.toString();
			return s1.compareTo(s2);
		}
	};

	public static IComparator OrderDescending = new IComparator()
	{
		public int compare(Object o1, Object o2)
		{
			// return reversed lexicographic order
			String s1 = o1.toString();
			String s2 = o2.toString();
			return s2.compareTo(s1);
		}
	};

	@SuppressWarnings("resource")
	public static Object[] listFilesSorted(FileConnection fc, String filter, boolean f, IComparator orderMode) throws IOException
	{
		// The second argument of list includes hidden entries when true.
		Enumeration en = fc.list(filter, f);
		VectorNS filesVector = new VectorNS();

		while(en.hasMoreElements())
		{
			final Object entry = en.nextElement();
			filesVector.addElement(entry);
		}

		filesVector.trimToSize();
		Object[] elements = filesVector.getAllElements();
		Object[] destElements = new Object[elements.length];
		MathUtil.mergeSort(elements, destElements, 0, orderMode);
		return destElements;
	}

	/**
	 * Returns the content of a file.
	 * Make sure that the file is not too big!
	 * @param fileName
	 * @return the file content as byte buffer
	 */
	public static byte[] getFileData(String fileName) throws Exception
	{
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();

		new FileIo(fileName)
		{
			protected void process(InputStream istream, OutputStream ostream, Object context) throws Exception
			{
				copyStreamContent(istream, bos, null);
			}
		}.process();

		return bos.toByteArray();
	}

	public static Vector<String> file2LinesFromEnd(String fileName, final int maxLines) throws Exception
	{
		// For example, 20 lines read the last 3000 bytes. The product is computed in int.
		final long offsetFromEnd = maxLines * 150; // heuristic value, since lines may be broken
		final Vector<String> ret = new Vector<String>();

		new FileIo(fileName)
		{
			protected void process(final InputStream istream, OutputStream ostream, Object context) throws Exception
			{
				long fileSize = getFileSize();
				// A negative maxLines reads the whole file. A file smaller than the window is read
				// from the start.
				long offset = offsetFromEnd < 0 ? 0 : fileSize - offsetFromEnd;

				if(offset > 0)
					istream.skip(offset);

				String line = null;
				BufferedReader2 rd =
						new BufferedReader2(new InputStreamReader(istream));

				// skip the probably incomplete first line
				if(offset > 0)
					rd.readLine();

				while(true)
				{
					line = rd.readLine();
					if(line == null)
						break;
					ret.addElement(line);
				}

				rd.close();

				if(maxLines > 0)
				{
					// remove from begin!
					int tooMuchLines = ret.size() - maxLines;
					if(tooMuchLines > 0)
					{
						for(int i = 0; i < tooMuchLines; i++)
						{
							ret.removeElementAt(0);
						}
					}
				}
			}
		}.process();

		return ret;
	}

	public static byte[] file2Data(String fileName) throws Exception
	{
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final byte[] buffer = new byte[1024];

		new FileIo(fileName)
		{
			protected void process(final InputStream istream, OutputStream ostream, Object context) throws Exception
			{
				while(true)
				{
					int dataRead = istream.read(buffer);
					// A 0-byte read ends the loop here, unlike copyStreamContent which retries.
					if(dataRead <= 0)
						break;
					data.write(buffer, 0, dataRead);
				}
			}
		}.process();

		return data.toByteArray();
	}

	public static void data2File(final byte[] data, String fileName) throws Exception
	{
		new FileIo(fileName, FileIo.MODE_WRITE)
		{
			protected void process(final InputStream istream, OutputStream ostream, Object context) throws Exception
			{
				ostream.write(data);
			}
		}.process();
	}
}
