package shared.onyx.io.pk;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import shared.onyx.io.IHeaderMetaInfo;

/**
 * Header of a Pk2 file.
 */
public class Pk2Header implements IHeaderMetaInfo
{
	/**
	 * Serialized layout in DataOutput big-endian order: 64-byte magic, 16-byte version, then block
	 * size, block count and total size as longs. After that come info text, info URL and icon,
	 * each as an int length followed by that many bytes.
	 */
	public static final String MAGIC	= "ape@map";
	public static final int META_VERSION_LEN = 16;
	public static final int META_MAGIC_LEN = 64;

	public byte[] mMagic;
	public byte[] mVersion;
	public byte[] mInfoTxt;
	public byte[] mInfoUrl;
	public byte[] mInfoIcon;

	/** Size of the infotxt data block */
	public int mInfoTxtSize;
	/** Size of the infourl data block */
	public int mInfoUrlSize;
	/** Size of the infoicon data block */
	public int mInfoIconSize;
	/** Block size of the file blocks */
	public long mBlockSize;
	/** Block count */
	public long mBlockCount;
	/** Whole size */
	public long mSize;

	/** Initializes instance with "real" Pk2Header magic */
	public Pk2Header()
	{
		this(MAGIC);
	}

	/**
	 * Initializes instance with given magic.
	 * @param magic Magic the read header is compared against
	 */
	public Pk2Header(String magic)
	{
		// Encoded in the platform default charset, then zero-padded or cut to 64 bytes. mVersion
		// stays null, which makes read check the magic.
		byte[] tmpMagic = magic.getBytes();
		mMagic = new byte[META_MAGIC_LEN];
		int len = (tmpMagic.length > META_MAGIC_LEN) ? META_MAGIC_LEN : tmpMagic.length;
		System.arraycopy(tmpMagic, 0, mMagic, 0, len);
	}

	/**
	 * Initializes instance with given data.
	 * @param version Truncated to 16 bytes
	 * @param magic	Truncated to 64 bytes
	 * @param info	InfoText, can be null
	 * @param infoUrl InfoUrl, can be null
	 * @param icon	InfoIcon, can be null
	 * @throws Exception 	Is thrown if the info text cannot be encoded.
	 */
	public Pk2Header(String version, String magic, String info, String infoUrl, byte[] icon) throws Exception
	{
		this(version, magic, 0, info, infoUrl, icon);
	}
	
	/**
	 * Version and magic are zero-padded or cut to 16 and 64 bytes. Info text is encoded as UTF-8
	 * and the URL in the platform default charset; getInfo and getInfoUrl decode them the same
	 * way.
	 */
	public Pk2Header(String version, String magic, long blockSize, String info, String infoUrl, byte[] icon) throws Exception
	{
		byte[] tmpMagic = version.getBytes();
		int len = (tmpMagic.length > META_VERSION_LEN) ? META_VERSION_LEN : tmpMagic.length;
		mVersion = new byte[META_VERSION_LEN];
		System.arraycopy(tmpMagic, 0, mVersion, 0, len);

		tmpMagic = magic.getBytes();
		len = (tmpMagic.length > META_MAGIC_LEN) ? META_MAGIC_LEN : tmpMagic.length;
		mMagic = new byte[META_MAGIC_LEN];
		System.arraycopy(tmpMagic, 0, mMagic, 0, len);

		mBlockSize = blockSize;

		// A null or empty value leaves size 0 and the array null, so write emits only the length.
		if (info != null && !info.isEmpty())
		{
			mInfoTxt = info.getBytes("UTF-8");
			mInfoTxtSize = mInfoTxt.length;
		}

		if (infoUrl != null && !infoUrl.isEmpty())
		{
			mInfoUrl = infoUrl.getBytes();
			mInfoUrlSize = mInfoUrl.length;
		}

		if (icon != null && icon.length > 0)
		{
			mInfoIcon = icon;
			mInfoIconSize = mInfoIcon.length;
		}
	}

	/** Returns the contained infoTxt */
	public String getInfo()
	{
		if (mInfoTxt != null)
		{
			String info = null;

			try
			{
				info = new String(mInfoTxt, "UTF-8");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			return info;
		}
		return "";
	}

	/** Returns the contained icon */
	public byte[] getIconData()
	{   return mInfoIcon; }

	/** Returns the whole size */
	public long getSize()
	{   return mSize; }

	/** Returns the block count */
	public long getBlockCount()
	{   return mBlockCount; }

	/** Returns the contained infoUrl */
	public String getInfoUrl()
	{
		if (mInfoUrl != null)
		{
			String infoUrl = null;

			try
			{
				infoUrl = new String(mInfoUrl);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			return infoUrl;
		}
		return "";
	}

	
	// DAO
	
	/* (non-Javadoc)
	 * @see IHeaderMetaInfo#read(java.io.InputStream)
	 */
	@Override
	public boolean read(InputStream in) throws Exception
	{
		return read((DataInput) new DataInputStream(in));
	}
	
	/**
	 * On a magic-only instance, the first MAGIC.length() bytes (seven) are compared with the
	 * expected magic. On a mismatch it returns false with the stream already 64 bytes in.
	 * Otherwise the magic is read unchecked, and the mVersion from the constructor receives the
	 * version.
	 */
	public boolean read(DataInput in) throws Exception
	{
		if (mMagic != null && mVersion == null)
		{
			// compare desired header with read magic value
			byte[] newFileMagic = new byte[META_MAGIC_LEN];
			mVersion = new byte[META_VERSION_LEN];

			in.readFully(newFileMagic);

			for (int i = 0; i < MAGIC.length(); i++)
			{
				if (newFileMagic[i] != mMagic[i])
				{
					return false;
				}
			}
			mMagic = newFileMagic;
		}
		else
		{
			// read magic value too
			mMagic = new byte[META_MAGIC_LEN];
			in.readFully(mMagic);
		}

		// read version
		in.readFully(mVersion);
		mBlockSize = in.readLong();
		mBlockCount = in.readLong();
		mSize = in.readLong();

		// Limits are checked before the variable blocks are read: at most 16 blocks and
		// 100000000000 bytes in total.
		if (mBlockCount > 16 || mBlockCount < 0 || mSize > 100000000000l)
		{
			return false;
		}

		mInfoTxtSize = in.readInt();

		// A zero or negative size means the block is absent.
		if (mInfoTxtSize > 0)
		{
			mInfoTxt = readBytes(in, mInfoTxtSize);
		}

		mInfoUrlSize = in.readInt();

		if (mInfoUrlSize > 0)
		{
			mInfoUrl = readBytes(in, mInfoUrlSize);
		}

		mInfoIconSize = in.readInt();

		if (mInfoIconSize > 0)
		{
			mInfoIcon = readBytes(in, mInfoIconSize);
		}
		return true;
	}

	/** Reads len bytes in chunks, so the buffer only grows with data actually present. */
	private static byte[] readBytes(DataInput in, int len) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[Math.min(len, 8192)];
		int remaining = len;
		while (remaining > 0)
		{
			int n = Math.min(remaining, buf.length);
			in.readFully(buf, 0, n);
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Must keep the same field order as read. Arrays are written only when their size is above 0,
	 * so each size must match its array.
	 */
	public void write(DataOutput out) throws Exception
	{
		// WRITE MAGIC

		out.write(mMagic);
		out.write(mVersion);
		out.writeLong(mBlockSize);
		out.writeLong(mBlockCount);
		out.writeLong(mSize);

		out.writeInt(mInfoTxtSize);

		if (mInfoTxtSize > 0)
		{
			out.write(mInfoTxt);
		}

		out.writeInt(mInfoUrlSize);

		if (mInfoUrlSize > 0)
		{
			out.write(mInfoUrl);
		}

		out.writeInt(mInfoIconSize);

		if (mInfoIconSize > 0)
		{
			out.write(mInfoIcon);
		}
	}

	
	/**
	 * Byte length of the serialized header; the reader uses it to find the directory. Example:
	 * with no info blocks it is 64+16+24+12 = 116.
	 */
	public int getDataLength() throws Exception
	{
	  ByteArrayOutputStream resArray = new ByteArrayOutputStream();
	  write(new DataOutputStream(resArray));
	  return resArray.size();
	}	
	
	// Other
	public String toString()
	{
		return new String(mVersion) + "," + new String(mMagic) + "," + mBlockSize + "," + mBlockCount + "," + mSize;
	}
}
