/*
 * Read-only contract for one location reading: a Coordinate with timestamp, precision, course,
 * speed, satellite count, quality level, method and LocationDescription.
 */
package shared.onyx.location;

public interface ILocation {

	final static int MTY_NETWORKBASED = 0x00020000;

	Integer getBaroAltitude();

	Coordinate getLocation();

	public long getTimeStamp();

	public float getPrecision();

	public float getPrecisionVertical();

	public boolean isComplete();

	public boolean hasLocation();

	public float getCourse();

	public float getSpeed();

	public int getQualityLevel();

	public int getSatelliteCount();

	public int getLocationMethod();

	LocationDescription getDescription();

}
