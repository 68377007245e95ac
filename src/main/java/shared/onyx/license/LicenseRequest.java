/*
 * Holds the fields of a license request and converts them to and from a fixed binary layout
 * through Data streams. getBytes and the byte-array constructor add a Seal cipher pass on top of
 * that layout. toStream and fromStream must list fields in the same order, and the three id arrays
 * are written raw but read back as exactly KEY_LEN bytes each. License appends its own fields
 * after this layout.
 */
package shared.onyx.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import shared.onyx.crypt.KeyCreator;
import shared.onyx.crypt.Seal;

public class LicenseRequest extends KeyCreator {
	public static final int KEY_LEN = 20;

	// versions
	public static final int VERSION_REQUEST_START = 30000;

	// Types
	public static final short TYPE_LICENSE = 0x200;

	// languagues
	public static final byte LANGUAGE_ID_ENGLISH = 0;
	public static final byte LANGUAGE_ID_GERMAN = 1;
	public static final byte LANGUAGE_ID_LAST = 2;

	// common data
	public int mVersion = VERSION_REQUEST_START + 1;

	// special operations
	public static final byte OPERATION_NO = 0;
	public static final byte OPERATION_CLEAR_LICENSES = 1;

	public int mCreationTimeStamp = 0;
	public byte mSpecialOperation = OPERATION_NO;

	public byte mLanguageId = LANGUAGE_ID_ENGLISH;
	public int mInstallationId = 0;

	public String mUserId = "";
	public byte[] mDeviceId = null;

	public byte[] mContentId = null;
	public byte[] mLicenseId = null;

	public int mRemoteKeyNr = 0;

	public int getGroupIdShort() {
		return getGroupIdShortFromLicenseId(mLicenseId);
	}

	/**
	 * False for a missing id or for one made only of zero bytes.
	 */
	public boolean isValidContentId() {
		if (mContentId == null) {
			return false;
		}

		for (int i = 0; i < mContentId.length; i++) {
			if (mContentId[i] != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shifts the int that byte2int reads at offset 0 up by 8 bits and adds the last byte,
	 * unsigned: 3 with a last byte of 0x05 gives 3*256+5 = 773.
	 */
	public static int getGroupIdShortFromLicenseId(byte[] bytes) {
		int licNumber = byte2int(bytes, 0);
		int groupIdShort = licNumber * 256 + (bytes[bytes.length - 1] & 0xFF);
		return groupIdShort;
	}

	/**
	 * Copies references, so the id arrays are shared with the source request.
	 */
	public LicenseRequest(LicenseRequest other) {
		mVersion = other.mVersion;
		mCreationTimeStamp = other.mCreationTimeStamp;
		mSpecialOperation = other.mSpecialOperation;
		mLanguageId = other.mLanguageId;
		mInstallationId = other.mInstallationId;
		mUserId = other.mUserId;
		mDeviceId = other.mDeviceId;
		mContentId = other.mContentId;
		mLicenseId = other.mLicenseId;
		mRemoteKeyNr = other.mRemoteKeyNr;
	}

	public LicenseRequest(byte[] content_id, byte[] license_id,
			int remote_key_nr, String user_id, byte[] device_id,
			int installation_id) throws Exception {
		// Creation time in whole seconds since the epoch, held as an int.
		mCreationTimeStamp = (int) (new Date().getTime() / 1000);
		mInstallationId = installation_id;

		mLanguageId = LANGUAGE_ID_GERMAN;

		mContentId = content_id;
		mLicenseId = license_id;
		mRemoteKeyNr = remote_key_nr;

		mUserId = user_id;
		mDeviceId = device_id;
	}

	public LicenseRequest(byte[] data) throws Exception {
		fromStream(new ByteArrayInputStream(encrypt(false, data, 0, data.length,
				null)));
	}

	protected LicenseRequest() throws Exception {
	}
	
	/**
	 * Any read failure, such as running out of data in readShort, readInt or readUTF, is rethrown
	 * as a plain Exception whose message names this method and the cause.
	 */
	protected void fromStream(InputStream is) throws Exception {
		try {
			DataInputStream dis = convert2datainputstream(is);
			mVersion = dis.readShort();
			mCreationTimeStamp = dis.readInt();
			mSpecialOperation = dis.readByte();
			mLanguageId = dis.readByte();
			mInstallationId = dis.readInt();

			mDeviceId = new byte[KEY_LEN];
			mContentId = new byte[KEY_LEN];
			mLicenseId = new byte[KEY_LEN];

			mUserId = dis.readUTF();
			dis.read(mDeviceId);
			dis.read(mContentId);
			dis.read(mLicenseId);
			mRemoteKeyNr = dis.readInt();
		} catch (Exception e) {
			throw new Exception("LicenseRequest.fromStream " + e);
		}
	}

	public void toStream(OutputStream os) throws Exception {
		DataOutputStream dos = convert2dataoutputstream(os);
		dos.writeShort(mVersion);
		dos.writeInt(mCreationTimeStamp);
		dos.writeByte(mSpecialOperation);
		dos.writeByte(mLanguageId);
		dos.writeInt(mInstallationId);

		dos.writeUTF(mUserId);
		dos.write(mDeviceId);
		dos.write(mContentId);
		dos.write(mLicenseId);
		dos.writeInt(mRemoteKeyNr);
	}

	/**
	 * Serializes with toStream and then runs the Seal encrypt pass; the byte-array constructor
	 * undoes this by decrypting before it calls fromStream.
	 */
	public byte[] getBytes() throws Exception {
		byte[] data = getBytesInt();
		return encrypt(true, data, 0, data.length, null);
	}

	public byte[] getBytesInt() throws Exception {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		toStream(bs);
		return bs.toByteArray();
	}

	/**
	 * Builds a KEY_LEN key through generate and keys a Seal cipher with it. It then encrypts or
	 * decrypts the given range depending on f, and returns the same array it was handed.
	 */
	public static byte[] encrypt(boolean f, byte[] data, int offset, int len,
			byte[] pre_key) throws Exception {
		byte[] key = new byte[KEY_LEN];
		key = generate(key);
		Seal seal = new Seal();
		seal.seal_key(key, 0);
		if (f) {
			seal.seal_encrypt(data, offset, len);
		} else {
			seal.seal_decrypt(data, offset, len);
		}
		return data;
	}
}
