package shared.onyx.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * A BufferedReader that can also be built on a byte stream, and reads the "key=value" lines that
 * MyHashtable.save writes.
 */
public class BufferedReader2 extends BufferedReader
{
	public BufferedReader2(Reader in)
	{
		super(in);
	}

	/**
	 * Decodes the bytes as ISO-8859-1, the encoding Track.save writes .trk files in.
	 */
	public BufferedReader2(InputStream in)
	{
		super(new InputStreamReader(in, java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	/**
	 * Returns {key, value} of the next line holding a '=', split at the first '='. Only the key is
	 * trimmed, as in MyHashtable.setValueString. Blank lines, lines starting with '#' and lines
	 * without '=' are skipped. Returns null at the end of the input.
	 */
	public String[] readProperty() throws IOException
	{
		String line;
		while ((line = readLine()) != null)
		{
			if (line.trim().startsWith("#"))
				continue;
			int idx = line.indexOf('=');
			if (idx < 0)
				continue;
			return new String[] { line.substring(0, idx).trim(), line.substring(idx + 1) };
		}
		return null;
	}
}
