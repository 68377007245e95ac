package shared.onyx.crypto;

/**
 * Asmmetric cipher engine, RSA, etc.
 */
public interface AsymmetricBlockCipher
{
	/**
	 * Initialise the cipher.
	 *
	 * @param forEncryption if true we are encrypting, else decrypting.
	 * @param param the key and other data required by the cipher.
	 * @exception IllegalArgumentException if the params argument is
	 * inappropriate.
	 */
	void init(boolean forEncryption, CipherParameters param);

	/**
	 * Returns the maximum size, in bytes, of the blocks this transformation
	 * will encrypt. For example, for RSA with a 1024 bit modulus, this would
	 * return 127.
	 * 
	 * @return the maximum size, in bytes, of blocks that can be encrypted with
	 *         this transformation.
	 */
	int getInputBlockSize();

	/**
	 * Returns the block size produced after encryption. For example, for RSA
	 * with a 1024 bit modulus, this would return 128.
	 * 
	 * @return the size, in number of bytes, of blocks produced as a result of
	 *         encryption.
	 */
	int getOutputBlockSize();

	/**
	 * Process a single block using the basic cipher algorithm.
	 *
	 * @param in the input array.
	 * @param inOff the offset into the input buffer where the data starts.
	 * @param inLen the length of the data to be processed.
	 * @exception Exception if the block cannot be processed.
	 */
	byte[] processBlock(byte[] in, int inOff, int inLen)	throws Exception;
}
