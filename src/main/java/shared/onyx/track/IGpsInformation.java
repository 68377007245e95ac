package shared.onyx.track;

import shared.onyx.location.ILocation;

/**
 * 
 * <p/>
 * Interface for GPS status and data
 */

public interface IGpsInformation extends ILocation
{
	/**
	 * SIU "quality undefined"
	 */
	public final static int QUALITY_UNDEFINED = -1;

	/**
	 * SIU "no GPS or stored data"
	 */
	public final static int QUALITY_INVALID = 0;

	/**
	 * SIU "GPS with stored initialization data"
	 */
	public final static int QUALITY_LOW = 1;

	/**
	 * SIU "GPS only"
	 */
	public final static int QUALITY_NORMAL = 2;

	/**
	 * SIU "GPS and Encoder"
	 */
	public final static int QUALITY_HIGH = 3;

	/**
	 * Regarded to be undefined if smaller than zero
	 */
	public final static float VELOCITY_UNDEFINED = -1.0f;

	/**
	 * Regarded to be undefined if smaller than -100000
	 */
	public final static float HEIGHT_UNDEFINDED = -100000f;

	/**
	 * Generic undefined marker. It equals QUALITY_UNDEFINED, and both are negative so zero stays
	 * distinct as QUALITY_INVALID.
	 */
	public final static int UNDEFINED = -1;

	public int getQuality();

	public boolean isNewGpRmc();

	public boolean isNewGpGga();

	public IGpsInformation cloneGpsInformation();
}
