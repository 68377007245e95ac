package shared.onyx.crypt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Int/byte encoding, key derivation and stream wrappers for the licence classes.
 * The derivations are SHA-1 over the inputs (20 bytes, the Seal key length). They are this tool's
 * own: requests, licences and tiles of other builds are not readable with them.
 */
public class KeyCreator
{
	/**
	 * A derived key.
	 */
	public static class ContentKey
	{
		public byte[] Key;

		public ContentKey(byte[] key)
		{
			Key = key;
		}
	}

	public KeyCreator()
	{
	}

	/**
	 * Four bytes, little-endian, as License.int2byte(int[]).
	 */
	public static byte[] int2byte(int val)
	{
		byte[] ret = new byte[4];
		for (int i = 0; i < 4; i++)
		{
			ret[i] = (byte) (val >>> (8 * i));
		}
		return ret;
	}

	/**
	 * Inverse of int2byte(int): reads four little-endian bytes at off.
	 */
	public static int byte2int(byte[] b, int off)
	{
		int ret = 0;
		for (int i = 0; i < 4; i++)
		{
			ret |= (b[off + i] & 0xFF) << (8 * i);
		}
		return ret;
	}

	/**
	 * The transport key that LicenseRequest.encrypt derives from key.
	 */
	public static byte[] generate(byte[] key)
	{
		return sha1(key, null);
	}

	/**
	 * The key of a user (download) id.
	 */
	public static byte[] userid2key(String userId)
	{
		return sha1(userId.getBytes(java.nio.charset.StandardCharsets.UTF_8), null);
	}

	/**
	 * The tile key of a content id and remote key number.
	 */
	public ContentKey createContentKey(byte[] contentId, int keyNr)
	{
		return new ContentKey(sha1(contentId, int2byte(keyNr)));
	}

	/**
	 * Unbuffered: a later wrapper on the same stream reads on where this one stopped.
	 */
	public DataInputStream convert2datainputstream(InputStream is)
	{
		if (is instanceof DataInputStream)
		{
			return (DataInputStream) is;
		}
		return new DataInputStream(is);
	}

	/**
	 * Unbuffered, so nothing waits for a flush.
	 */
	public DataOutputStream convert2dataoutputstream(OutputStream os)
	{
		if (os instanceof DataOutputStream)
		{
			return (DataOutputStream) os;
		}
		return new DataOutputStream(os);
	}

	private static byte[] sha1(byte[] data, byte[] more)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(data);
			if (more != null)
			{
				md.update(more);
			}
			return md.digest();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
