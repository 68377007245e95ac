/*
 * Declares a header's meta data, which an implementation fills by reading an input stream via
 * read.
 */
package shared.onyx.io;

import java.io.InputStream;

/** Meta information read from a header. */
public interface IHeaderMetaInfo {
	boolean read(InputStream openInputStream) throws Exception;

	public String getInfo();

	public String getInfoUrl();

	public byte[] getIconData();

	public long getSize();

	public long getBlockCount();
}
