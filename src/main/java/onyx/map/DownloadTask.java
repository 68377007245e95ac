/*
 * A task is built with a URL source and a target file, run once (for example on a pool thread),
 * and then asked for isSuccessful, getException and getBytes. The whole response body is kept in
 * memory before anything is written to disk.
 */
package onyx.map;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a file. The data goes to "<dst>.tmp" first and is renamed when complete,
 * so a broken download never looks like a present tile. run() records a failure instead of
 * throwing it.
 */
public class DownloadTask implements Runnable
{
	private IUrlProvider mUrlProvider;
	private File mDst;
	private Exception mException;
	private long mBytes;

	public DownloadTask(IUrlProvider urlProvider, File dst)
	{
		mUrlProvider = urlProvider;
		mDst = dst;
	}

	public boolean doesDestinationExist()
	{
		return mDst.exists();
	}

	public void run()
	{
		try
		{
			URL url = mUrlProvider.getUrl();
			// A provider returns null for a URL it cannot build; this turns that into a recorded
			// failure instead of a NullPointerException.
			if (url == null) throw new Exception("No URL for '" + mDst + "'!");

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(60000);
			try
			{
				int status = conn.getResponseCode();
				// Only 200 counts as success; any other status, such as 204 or 304, is recorded as
				// a failure and no file is written.
				if (status != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + status + " for " + url);

				ByteArrayOutputStream data = new ByteArrayOutputStream();
				InputStream in = conn.getInputStream();
				try
				{
					in.transferTo(data);
				}
				finally
				{
					in.close();
				}

				File parent = mDst.getAbsoluteFile().getParentFile();
				// The result of mkdirs is not checked; a missing folder shows up as an exception
				// from the FileOutputStream below.
				if (!parent.exists()) parent.mkdirs();
				File tmp = new File(mDst.getPath() + ".tmp");
				FileOutputStream out = new FileOutputStream(tmp);
				try
				{
					data.writeTo(out);
				}
				finally
				{
					out.close();
				}
				if (!tmp.renameTo(mDst)) throw new Exception("Renaming '" + tmp + "' failed!");
				// Set only after the rename succeeds, so a failed task reports 0 bytes.
				mBytes = data.size();
			}
			finally
			{
				conn.disconnect();
			}
		}
		catch (Exception e)
		{
			// Every failure path ends here, and isSuccessful depends on this field alone.
			mException = e;
		}
	}

	public boolean isSuccessful()
	{
		return mException == null;
	}

	public Exception getException()
	{
		return mException;
	}

	public long getBytes()
	{
		return mBytes;
	}
}
