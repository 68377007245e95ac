/*
 * Passes float values through WeightedAverageFilter as fixed-point integers scaled by
 * 10^numberOfCommas, then divides the results back to floats.
 */
package shared.onyx.filter;

public class WeightedAverageFilterFloat
{
	private float fixCommaFactor;
	private final WeightedAverageFilter filter;
	
	public WeightedAverageFilterFloat(int windowLen, int numberOfCommas)
	{
		this.filter = new WeightedAverageFilter(windowLen);
		this.fixCommaFactor = (float)(Math.pow(10, numberOfCommas)); 
	}
	
	public float getValue()
	{
		return filter.getValue() / fixCommaFactor;
	}
	
	public float filterValue(float value, int weight)
	{
		// The cast truncates toward zero, dropping finer digits: with 2 commas, 1.239 becomes 123
		// and comes back as 1.23.
		int fixCommaValue = (int)(value * fixCommaFactor);
		int fixCommaFilteredValue = filter.filterValue(fixCommaValue, weight);
		return fixCommaFilteredValue / fixCommaFactor;
	}
	
    @Override public String toString()
    {
    	return filter.toString();
    }
}
