/*
 * Extends a license request with a free-form info string and a KEY_LEN signature, serialized after
 * the request fields. The signature is an XOR of keys built from the request's timestamp, user id,
 * device id, content id and a remote key. The info string holds either a validity window (a marker
 * plus two 4-byte little-endian second counts packed into chars) or a marker plus a serialized
 * bounding box. The static getters decode either form from any info string.
 */
package shared.onyx.license;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import shared.onyx.location.BoundingBox;

public class License extends LicenseRequest implements ILicense {
	private static final String StartEndTimeMagic = "#00#";
	private static final String BoundingBoxMagic = "#01#";

	public static final int LIC_MOD_DEFAULT = 0;
	public static final int LIC_MOD_NO_RSA = 1;

	/**
	 * toStream cuts longer info strings to this many chars, so a long bounding box serialization
	 * set here does not survive a stream round trip whole.
	 */
	public static final int MAX_INFO_STR_LEN = 26;

	public byte[] mSignature = new byte[KEY_LEN];
	public String mInfo = "";

	/**
	 * Cache for the parsed bounding box, filled only once a parse succeeds.
	 */
	private Object mObject;

	// ############################## crypto
	static int RsaKeyLen = 128;

	
	/**
	 * XORs the first KEY_LEN bytes of both arrays into a new array; each input must hold at least
	 * KEY_LEN bytes or indexing throws.
	 */
	public static byte[] combineKeys(byte[] k1, byte[] k2) {
		byte[] ret = new byte[KEY_LEN];
		for (int i = 0; i < KEY_LEN; i++) {
			ret[i] = (byte) (k1[i] ^ k2[i]);
		}
		return ret;
	}

	public License() throws Exception {
	}

	/**
	 * Stores whole seconds and widens the window by one second on each side, so dropping the
	 * milliseconds cannot shrink it: 5000 ms to 9000 ms becomes 4 s to 10 s, read back as 4000 and
	 * 10000. The result is 12 chars, within MAX_INFO_STR_LEN.
	 */
	public void setStartEndTimeStamp(long starttime, long endtime) {
    	StringBuffer sb = new StringBuffer();
    	sb.append(StartEndTimeMagic);

		appendInt(sb, (int)(starttime/1000)-1);
		appendInt(sb, (int)(endtime/1000)+1);
    	mInfo = sb.toString();
	}	
	
	public void setBoundingBox(BoundingBox box) {
    	mInfo = BoundingBoxMagic + box.serializeToString();
	}

	/**
	 * Info that is not a box gives null, which is not cached, so it is checked again on every
	 * call.
	 */
	public BoundingBox getBoundingBox() throws Exception {
		if (mObject != null && mObject instanceof BoundingBox ) {
			return (BoundingBox)mObject;
		}
		
		BoundingBox ret = getBoundingBoxStatic(mInfo);
		if (ret != null) {
			mObject = ret;
		}
		return ret;
	}

	public static BoundingBox getBoundingBoxStatic(String info) throws Exception {
		if (info.startsWith(BoundingBoxMagic)) {
			return new BoundingBox(info.substring(BoundingBoxMagic.length()));
		}
		return null;
	}

	public long getStartTime() {
		return getStartTimeStatic(mInfo);
	}

	/**
	 * The start seconds sit right after the 4-char marker and the end seconds 4 chars later; info
	 * without the marker gives 0.
	 */
	public static long getStartTimeStatic(String info) {
		if (info.startsWith(StartEndTimeMagic)) {
			return extractInt(info, StartEndTimeMagic.length()+0)*1000L;
		}
		return 0;
	}

	public long getEndTime() {
		return getEndTimeStatic(mInfo);
	}

	public static long getEndTimeStatic(String info) {
		if (info.startsWith(StartEndTimeMagic)) {
			return extractInt(info, StartEndTimeMagic.length()+4)*1000L;
		}
		return 0;
	}

	/**
	 * Reads in the order toStream writes: the request fields, then the UTF info string, then the
	 * signature bytes.
	 */
	public void fromStream(InputStream is) throws Exception {
		super.fromStream(is);
		DataInputStream dis = convert2datainputstream(is);
		mInfo = dis.readUTF();
		dis.read(mSignature);
	}
	
	/**
	 * Copies the request fields, then XORs five keys into the signature; since XOR is commutative,
	 * their order does not change the result.
	 */
	public License(LicenseRequest r, byte[] remote_key, String info)
			throws Exception {
		super(r);

		mSignature = combineKeys(mSignature, int2key(mCreationTimeStamp));
		mSignature = combineKeys(mSignature, userid2key(mUserId));
		mSignature = combineKeys(mSignature, mDeviceId);
		mSignature = combineKeys(mSignature, mContentId);
		mSignature = combineKeys(mSignature, remote_key);

		mInfo = info;
	}

	public void toStream(OutputStream os) throws Exception {
		super.toStream(os);
		DataOutputStream dos = convert2dataoutputstream(os);
		
		String info_limited = mInfo;
		if (info_limited.length() > MAX_INFO_STR_LEN) {
			info_limited = info_limited.substring(0, MAX_INFO_STR_LEN);
		}
		dos.writeUTF(info_limited);
		dos.write(mSignature);
	}

	/**
	 * Repeats the input cyclically up to KEY_LEN bytes: 8 input bytes fill positions 0-7, 0-7,
	 * 0-3. An empty input throws ArithmeticException from the modulo.
	 */
	public static byte[] padKey(byte[] inp) {
		byte[] ret = new byte[KEY_LEN];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = inp[i % inp.length];
		}
		return ret;
	}

	public static boolean equalBytes(byte[] d1, byte[] d2) {
		if (d1.length != d2.length) {
			return false;
		}
		for (int i = 0; i < d1.length; i++) {
			if (d1[i] != d2[i]) {
				return false;
			}
		}
		return true;
	}

	public static byte[] userid2bytes(String user_id_str) {
		byte[] user_id = new byte[user_id_str.length()];
		for (int i = 0; i < KEY_LEN; i++) {
			user_id[i] = (byte) user_id_str.charAt(i);
		}
		return user_id;
	}

	public static byte[] int2key(int val) {
		return int2byte(new int[] { val, val, val, val, val });
	}

	/**
	 * Inverse of int2byte for one value: byte z fills bits 8z to 8z+7, so bytes 04 03 02 01 give
	 * 0x01020304. The XOR acts as OR because the positions never overlap.
	 */
	private static int byte2intSingle(byte[] input) {
		int ret = 0;
		for (int z = 0; z < 4; z++) {
			int tmp = (int) (input[z] & 0xff);
			ret ^= (tmp << (8 * z));
		}
		return ret;
	}

	/**
	 * Writes each int least significant byte first, 4 bytes per int.
	 */
	public static byte[] int2byte(int[] input) {
		byte[] ret = new byte[input.length * 4];

		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) (0);
		}

		for (int i = 0; i < input.length; i++) {
			// swap Big / Little endian
			ret[i * 4 + 0] ^= (byte) (input[i] >>> 0);
			ret[i * 4 + 1] ^= (byte) (input[i] >>> 8);
			ret[i * 4 + 2] ^= (byte) (input[i] >>> 16);
			ret[i * 4 + 3] ^= (byte) (input[i] >>> 24);
		}
		return ret;
	}

	/**
	 * A negative byte sign-extends to a char above 0xFF00, but extractInt casts back to byte, so
	 * the low 8 bits come back intact.
	 */
	private static void appendInt(StringBuffer sb, int value) {
		byte[] bytes = int2byte(new int[]{value});
		for (int i=0; i<bytes.length; i++) {
			sb.append((char)bytes[i]);
		}
	}

	private static int extractInt(String str, int off) {
		byte[] bytes = new byte[4];
		for (int i=0; i<bytes.length; i++) {
			bytes[i] = (byte)str.charAt(off+i);
		}
		return byte2intSingle(bytes);
	}

	@Override
	public byte[] getContentId() {
		return mContentId;
	}
}
