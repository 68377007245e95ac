/*
 * Patches map image bytes. The constructor reads the encryption mode and, when content id and key
 * number are set, keys a Seal cipher. patchFile rewrites a whole image under an .npg name via
 * patchFileData, which in mode 4 encrypts the leading bytes and otherwise XORs the first bytes
 * with a fixed table.
 */
package onyx.io.pk;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import shared.onyx.crypt.KeyCreator;
import shared.onyx.crypt.Seal;
import shared.onyx.util.MyHashtable;
import shared.onyx.util.StringHelper;

public class ApemapMapImagePatcher implements IFilePatcher, IFileDataPatcher {

	public static final String ENCRYPTION_MODE_ID = "EncryptionMode";
	public static final String CONTENT_ID = "ContentId";
	public static final String REMOTEKEY_NR = "Remotekeynr";
	
	public static final int CRYPT_MODE_XOR = 0;
	public static final int CRYPT_MODE = 4;
	public static final int CRYPT_LEN = 512;
	
	private static final int[] JPG_PATCH_XOR = { 0x00, 0x00, 0x00, 0x00 };

	private int cryptMode;
	private Seal seal;

	public ApemapMapImagePatcher(MyHashtable atlasProps) throws Exception {
		cryptMode = atlasProps.getInt(ENCRYPTION_MODE_ID, 0);
		Object id = atlasProps.get(CONTENT_ID);
		Object nr = atlasProps.get(REMOTEKEY_NR);
		if (id != null && nr != null) {
			String sid = id.toString();
			String snr = nr.toString();
			// Both values must be non-empty and not "0"; otherwise seal stays null, and only mode
			// 4 uses it.
			if (!sid.isEmpty() && !snr.isEmpty() && !sid.equals("0") && !snr.equals("0")) {
				int keyNr = Integer.parseInt(snr);
				byte[] mKey = new KeyCreator().createContentKey(StringHelper.hex2bytes(sid), keyNr).Key;
				Seal seal = new Seal();
				seal.seal_key(mKey, 0);
				this.seal = seal;
			}
		}
	}

	@Override
	public void patchFile(File file) throws Exception {
		if (!isImage(file.getName())) {
			return;
		}

		// The patch works in place on this array, and null is later passed as name because the
		// extension was already checked.
		int len = (int) file.length();
		byte[] data = new byte[len];

		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}

		// The patched bytes go to the same path with the extension .npg, and the original is
		// deleted only after they are written.
		patchFileData(data, null);
		
		String fn = file.getAbsolutePath();
		int i = fn.lastIndexOf('.');
		if(i!=-1) {
			fn = fn.substring(0,i)+".npg";
		
			FileOutputStream out = new FileOutputStream(fn);
			out.write(data);
			out.close();

			// A file already ending in .npg was overwritten in place and is kept; a name without a
			// dot is patched in memory only and never written.
			if(!fn.equals(file.getAbsolutePath()) && !file.delete()) {
				System.out.println("Deleting file '"+file+"' failed!");
			}
		}
	}

	@Override
	public synchronized void patchFileData(byte[] data, String name) throws Exception {
		if (isImage(name)) {
			switch (cryptMode) {
			case CRYPT_MODE: {
				seal.seal_reset();
				// Only the head is encrypted: a 300-byte image has all 300 bytes encrypted, and a
				// 2000-byte one only its first 512.
				int encryptLen = data.length >= CRYPT_LEN ? CRYPT_LEN : data.length;
				seal.seal_encrypt(data, 0, encryptLen);
				break;
			}
			case CRYPT_MODE_XOR: 
			default: {
				patchXor(data);
				break;
			}
			}
		}
	}
	
	/**
	 * @param name if null returns always true
	 * @return true if it is an image file
	 */
	public static boolean isImage(String name) {
		if(name == null) {
			return true;
		}
		// Matches the suffix without a dot, so any name ending in those three letters counts.
		return name.endsWith("npg")
			|| name.endsWith("jpg")
			|| name.endsWith("png");
	}
	
	private static void patchXor(byte[] data) {
		if(data.length>=JPG_PATCH_XOR.length) {
			for(int i = 0; i < JPG_PATCH_XOR.length; i++) {
				data[i] ^= JPG_PATCH_XOR[i];
			}
		}
	}
}
