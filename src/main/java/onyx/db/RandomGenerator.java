/*
 * Supplies cryptographically strong random bytes from one SecureRandom, shared through the lazily
 * created instance from me(); KEY_LEN is the key size used for license ids.
 */
package onyx.db;

import java.security.SecureRandom;
import java.util.Random;

public class RandomGenerator 
{
	public static final int KEY_LEN = 20;
	
	public byte[] getRandomBytes(int byte_count)
	{
		byte[] ret = new byte[byte_count];
		mRandomGenerator.nextBytes(ret);
		return ret;
	}
	
    private Random mRandomGenerator = new SecureRandom();
    private static RandomGenerator mRandom = null;
	public static RandomGenerator me()
	{
		if (mRandom == null)
			mRandom = new RandomGenerator();
		return mRandom;
	}
		
}
