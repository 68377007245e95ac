/*
 * Contract for accumulating calories from timestamped coordinates, with a sentinel constant for an
 * invalid value.
 */
package shared.onyx.track;

import shared.onyx.location.Coordinate;

/**
 * 
 * <p/>
 * Interface for calorie calculation
 */

public interface ICalorieCalculator
{
    public final int InvalidCalorieValue = -1;

    public void updateCalories(long timestamp, Coordinate location);

    public int getCurrentCalories();
}
