/*
 * Gives the integer weighted mean of the last windowLen values from two running sums in a
 * SlidingSum: value×weight and weight.
 */
package shared.onyx.filter;

public class WeightedAverageFilter
{	
	private int mWindowLen;
	private SlidingSum mSlidingSum;
	
	public WeightedAverageFilter(int windowLen)
	{
		mWindowLen = windowLen;
		mSlidingSum = new SlidingSum(windowLen, 2);
	}
	
	public int getValue()
	{
		int sumWeightedValues = mSlidingSum.getSum(0);
		int sumWeights = mSlidingSum.getSum(1);
		// A non-positive weight sum is replaced by 1, so an empty window yields 0 instead of
		// dividing by zero.
		if (sumWeights <= 0) sumWeights = 1;
		return sumWeightedValues / sumWeights;
	}
	
	public int filterValue(int value, int weight)
	{
		mSlidingSum.add(value * weight, weight);
		return getValue();
	}
	
    @Override public String toString()
    {
    	return "WeightedAverageFilter(WindowLength: " + mWindowLen + ")";
    }
}
