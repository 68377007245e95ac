package shared.onyx.filter;

/**
 * Running sums over a ring buffer of the last windowLen vectors. windowLen must be at least 1. The
 * slot at mNextValueIndex always holds the oldest vector, so it is subtracted and then
 * overwritten. Slots start at zero, so the first windowLen adds subtract nothing. Example with
 * window 3: adding 5, 7, 9 gives 21; then adding 4 gives 21-5+4=20.
 */
public class SlidingSum
{
	/** for each value in a vector: one sliding window */
	private int[][] mWindow;
	private int mNextValueIndex;
	/**
	 * The int sums may wrap, but they wrap the same way on add and subtract. The result is
	 * therefore exact whenever the true window sum fits in an int.
	 */
	private int[] mSum;

	public SlidingSum(int windowLen, int vectorlen)
	{
		mWindow = new int[windowLen][];
		for (int i = 0; i < windowLen; i++)
		{
			mWindow[i] = new int[vectorlen];
		}

		mSum = new int[vectorlen];
		mNextValueIndex = 0;
	}

	public void add(int value)
	{
		// subtract previous value
		mSum[0] -= mWindow[mNextValueIndex][0];
		// add new value
		mSum[0] += value;

		// and store the new value at the end
		mWindow[mNextValueIndex][0] = value;
		
		// Each add advances the shared index for every component, but only overwrites the
		// components it receives. Untouched components keep their older slot value, which stays in
		// the sum. Use one arity consistently per instance.
		mNextValueIndex = (mNextValueIndex + 1) % (mWindow.length);
	}

	public void add(int value1, int value2)
	{
		// subtract previous value of vector
		mSum[0] -= mWindow[mNextValueIndex][0];
		// add new value
		mSum[0] += value1;
		// and store the new value at the end
		mWindow[mNextValueIndex][0] = value1;

		// subtract previous value of vector
		mSum[1] -= mWindow[mNextValueIndex][1];
		// add new value
		mSum[1] += value2;
		// and store the new value at the end
		mWindow[mNextValueIndex][1] = value2;

		mNextValueIndex = (mNextValueIndex + 1) % (mWindow.length);
	}

	public void add(int value1, int value2, int value3)
	{
		// subtract previous value of vector
		mSum[0] -= mWindow[mNextValueIndex][0];
		// add new value
		mSum[0] += value1;
		// and store the new value at the end
		mWindow[mNextValueIndex][0] = value1;

		// subtract previous value of vector
		mSum[1] -= mWindow[mNextValueIndex][1];
		// add new value
		mSum[1] += value2;
		// and store the new value at the end
		mWindow[mNextValueIndex][1] = value2;
		
		// subtract previous value of vector
		mSum[2] -= mWindow[mNextValueIndex][2];
		// add new value
		mSum[2] += value3;
		// and store the new value at the end
		mWindow[mNextValueIndex][2] = value3;
		
		mNextValueIndex = (mNextValueIndex + 1) % (mWindow.length);
	}

	public void add(int value1, int value2, int value3, int value4)
	{
		// subtract previous value of vector
		mSum[0] -= mWindow[mNextValueIndex][0];
		// add new value
		mSum[0] += value1;
		// and store the new value at the end
		mWindow[mNextValueIndex][0] = value1;

		// subtract previous value of vector
		mSum[1] -= mWindow[mNextValueIndex][1];
		// add new value
		mSum[1] += value2;
		// and store the new value at the end
		mWindow[mNextValueIndex][1] = value2;
		
		// subtract previous value of vector
		mSum[2] -= mWindow[mNextValueIndex][2];
		// add new value
		mSum[2] += value3;
		// and store the new value at the end
		mWindow[mNextValueIndex][2] = value3;

		// subtract previous value of vector
		mSum[3] -= mWindow[mNextValueIndex][3];
		// add new value
		mSum[3] += value4;
		// and store the new value at the end
		mWindow[mNextValueIndex][3] = value4;
		
		mNextValueIndex = (mNextValueIndex + 1) % (mWindow.length);
	}

	public void add(int value1, int value2, int value3, int value4, int value5)
	{
		// subtract previous value of vector
		mSum[0] -= mWindow[mNextValueIndex][0];
		// add new value
		mSum[0] += value1;
		// and store the new value at the end
		mWindow[mNextValueIndex][0] = value1;

		// subtract previous value of vector
		mSum[1] -= mWindow[mNextValueIndex][1];
		// add new value
		mSum[1] += value2;
		// and store the new value at the end
		mWindow[mNextValueIndex][1] = value2;
		
		// subtract previous value of vector
		mSum[2] -= mWindow[mNextValueIndex][2];
		// add new value
		mSum[2] += value3;
		// and store the new value at the end
		mWindow[mNextValueIndex][2] = value3;
		
		// subtract previous value of vector
		mSum[3] -= mWindow[mNextValueIndex][3];
		// add new value
		mSum[3] += value4;
		// and store the new value at the end
		mWindow[mNextValueIndex][3] = value4;
		
		// subtract previous value of vector
		mSum[4] -= mWindow[mNextValueIndex][4];
		// add new value
		mSum[4] += value5;
		// and store the new value at the end
		mWindow[mNextValueIndex][4] = value5;
		
		mNextValueIndex = (mNextValueIndex + 1) % (mWindow.length);
	}

	public void add(int value1, int value2, int value3, int value4, int value5, int value6)
	{
		// subtract previous value of vector
		mSum[0] -= mWindow[mNextValueIndex][0];
		// add new value
		mSum[0] += value1;
		// and store the new value at the end
		mWindow[mNextValueIndex][0] = value1;

		// subtract previous value of vector
		mSum[1] -= mWindow[mNextValueIndex][1];
		// add new value
		mSum[1] += value2;
		// and store the new value at the end
		mWindow[mNextValueIndex][1] = value2;
		
		// subtract previous value of vector
		mSum[2] -= mWindow[mNextValueIndex][2];
		// add new value
		mSum[2] += value3;
		// and store the new value at the end
		mWindow[mNextValueIndex][2] = value3;
		
		// subtract previous value of vector
		mSum[3] -= mWindow[mNextValueIndex][3];
		// add new value
		mSum[3] += value4;
		// and store the new value at the end
		mWindow[mNextValueIndex][3] = value4;
		
		// subtract previous value of vector
		mSum[4] -= mWindow[mNextValueIndex][4];
		// add new value
		mSum[4] += value5;
		// and store the new value at the end
		mWindow[mNextValueIndex][4] = value5;
		
		// subtract previous value of vector
		mSum[5] -= mWindow[mNextValueIndex][5];
		// add new value
		mSum[5] += value6;
		// and store the new value at the end
		mWindow[mNextValueIndex][5] = value6;
		
		mNextValueIndex = (mNextValueIndex + 1) % (mWindow.length);
	}

	/**
	 * arbitrary length of values-vector
	 * 
	 * @param values
	 */
	public void add(int[] values)
	{
		int[][] wnd = mWindow;
		for (int i = 0, limit = values.length; i < limit; i++)
		{
			// subtract previous value of vector
			int sum = mSum[i];
			sum -= wnd[mNextValueIndex][i];
			// add new value
			sum += values[i];
			mSum[i] = sum;
			// and store the new value at the end
			wnd[mNextValueIndex][i] = values[i];
		}

		mNextValueIndex = (mNextValueIndex + 1) % (mWindow.length);
	}

	/**
	 * idx must be below the vector length given to the constructor.
	 */
	public int getSum(int idx)
	{
		return mSum[idx];
	}
}
