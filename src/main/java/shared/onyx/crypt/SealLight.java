package shared.onyx.crypt;

import java.util.Arrays;

public class SealLight
{


  private byte[] mXorPad = new byte[20];
  private int mXorPadPos = 0;
  private int mSubkeyNr = 0;
  
  
  public byte[] mId = null;
  

  
/**
 * Reset to previously set xorPad (from seal_key)
 */
  public void seal_reset()
  {
    // reuse old xor pad with subkey, pos aka minor subkey added
    this.mXorPadPos = (mSubkeyNr + 10) % mXorPad.length;    
  }
  
  public boolean compareId(byte[] id)
  {
    if (this.mId == null || id == null) return false;
    
    return Arrays.equals(mId, id);
  }



/**
 * 
 * Expand key and subkey number into seal state.
 * 
 * Implementation is a very simple unsecure xor stream.
 * Precondition: key.length <= this.mXorPad.length

 * @param key
 * @param subkey_nr
 */
  public void seal_key(byte[] key, int subkey_nr)
  {
    for (int i=0; i<key.length; i++)
    {
      int tmp = i + subkey_nr;
      this.mXorPad[i] = (byte) (key[i] ^ tmp);
    }
    mSubkeyNr = subkey_nr;
    
    // reuse xor pad with subkey added
    seal_reset();
  }

/**
 * 
 * xor XorPadding
 * 
 * @param data_ptr
 * @param offset
 * @param w
 */
  public void seal_encrypt(byte[] data_ptr, int offset, int w)
  {
    int pos = offset;
    int enc_len = w + offset;
    if (enc_len > data_ptr.length)
    {
      enc_len = data_ptr.length;
    }

    while (pos < enc_len)
    {
      data_ptr[pos] ^= mXorPad[mXorPadPos];
      
      pos++;
      
      
      mXorPadPos = (mXorPadPos + 1) % mXorPad.length;
    }
  }

/**
 * Decryption is the same xor as encryption.
 * @param data_ptr
 * @param offset
 * @param w
 */
  public void seal_decrypt(byte[] data_ptr, int offset, int w)
  {
    this.seal_encrypt(data_ptr, offset, w);
  }

}
