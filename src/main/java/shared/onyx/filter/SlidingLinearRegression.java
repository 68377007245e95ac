/*
 * Fits a least-squares line y = a + b·x over the latest window of integer points: add feeds x, y,
 * x² and xy into a SlidingSum, and getA or getB recompute the coefficients from those running
 * sums.
 */
package shared.onyx.filter;

public class SlidingLinearRegression
{
	private static final int SUM_X = 0;
	private static final int SUM_Y = 1;
	private static final int SUM_XX = 2;
	private static final int SUM_XY = 3;
	private SlidingSum mSlidingSum;
	private int mWindowLength;

	private double mA;
	private double mB;
	private boolean mUpToDate;
	
	public SlidingLinearRegression(int windowLength)
	{
		mWindowLength = windowLength;
		mSlidingSum = new SlidingSum(windowLength, 4);
	}
	
	public void add(int x, int y)
	{
		mSlidingSum.add(x, y, x*x, x*y);
		mUpToDate = false;
	}

	public double getA()
	{
		requestCalculateCoefficients();
		return mA;
	}

	public double getB()
	{
		requestCalculateCoefficients();
		return mB;
	}

	private void requestCalculateCoefficients() 
	{
		if (!mUpToDate)
		{
			int x = mSlidingSum.getSum(SUM_X);
			int y = mSlidingSum.getSum(SUM_Y);
			int xx = mSlidingSum.getSum(SUM_XX);
			int xy = mSlidingSum.getSum(SUM_XY);
			int n = mWindowLength;
			// A zero denominator, which happens when every x in the window is equal, skips the
			// update and leaves the previous coefficients in place.
			if ((long)n * xx - (long)x * x != 0)
			{
				mB = ((long)n * xy - (long)x * y) / (double)((long)n * xx - (long)x * x);
				mA = y / (double)n - (mB * x) / (double)n;
			}
		}
	}
}
