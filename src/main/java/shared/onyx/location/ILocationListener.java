/*
 * Callback contract: it receives provider and location updates and reports an int priority.
 */
package shared.onyx.location;

public interface ILocationListener
{
	final public static float QUALITY_UNDEF = 1000f;

	void locationUpdated(ILocationProvider provider, ILocation location);

	int getPriority();

}
