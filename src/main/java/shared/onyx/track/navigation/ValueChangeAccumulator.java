/*
 * Reports a trend from successive value pairs: update counts consecutive rises as a positive run
 * and consecutive falls as a negative run. The reported change is INCREASING or DECREASING only
 * once that run reaches the threshold, and STANDSTILL otherwise. The copy constructor carries a
 * run and its last result into a new instance.
 */
package shared.onyx.track.navigation;

public class ValueChangeAccumulator 
{
	private int increaseDecreaseThreshold;

	private int increaseDecreaseCounter;
	
	private IndexChangeType currentIndexChangeType;					
	
	
	public ValueChangeAccumulator(int increaseDecreaseThreshold)
	{
		this.increaseDecreaseThreshold = increaseDecreaseThreshold;
		this.currentIndexChangeType = IndexChangeType.NOTHING;
	}
	
	public ValueChangeAccumulator(ValueChangeAccumulator prevAccumulator)
	{
		// A null argument leaves the threshold at 0 and the change type null.
		if (prevAccumulator != null)
		{
			this.increaseDecreaseThreshold = prevAccumulator.increaseDecreaseThreshold;
			this.increaseDecreaseCounter   = prevAccumulator.increaseDecreaseCounter;
			this.currentIndexChangeType    = prevAccumulator.currentIndexChangeType;
		}
	}
	
	public IndexChangeType getChange()
	{
		return currentIndexChangeType;
	}
	
	public void update( double prevValue, double newValue )
	{
		 IndexChangeType tempType = IndexChangeType.STANDSTILL;
		 
		 if (newValue > prevValue)
		 {
		 	 // Changing direction restarts the run, so with threshold 3 the updates down, up, up,
		 	 // up report INCREASING only on the last one.
		 	 if (increaseDecreaseCounter < 0) { increaseDecreaseCounter = 0; }
			 
			 increaseDecreaseCounter++;
			 
			 if (increaseDecreaseCounter >= increaseDecreaseThreshold) { tempType = IndexChangeType.INCREASING; }
		 }
		 else
		 if (newValue < prevValue) 
		 {
			 if (increaseDecreaseCounter > 0) { increaseDecreaseCounter = 0; }
			 
			 increaseDecreaseCounter--; 
			      
			 if (increaseDecreaseCounter <= (-1 * increaseDecreaseThreshold)) { tempType = IndexChangeType.DECREASING; }
		 }
		 
		 // Clears the run on an equal pair after a reported trend, and after a first update that
		 // stays below the threshold; with threshold 2 the first rise is thus dropped and
		 // INCREASING first appears on the third rise in a row.
		 if((currentIndexChangeType != IndexChangeType.STANDSTILL) && (tempType == IndexChangeType.STANDSTILL)
				 && ((newValue == prevValue) || (currentIndexChangeType == IndexChangeType.NOTHING)))
		 {
			 increaseDecreaseCounter = 0;
		 }
		 
		 currentIndexChangeType = tempType;
	}
	
	
	public String toString()
	{
		return "Counter: " + increaseDecreaseCounter + " | Threshhold: " + increaseDecreaseThreshold;
	}
	
	public void reset()
	{
		increaseDecreaseCounter = 0;
	}
}
