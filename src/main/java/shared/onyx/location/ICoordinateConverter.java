/*
 * An interface that maps an x, y pair to a double array; NoCoordinateConversion is null.
 */
package shared.onyx.location;

public interface ICoordinateConverter
{
	ICoordinateConverter NoCoordinateConversion = null;

	double[] convertCoordinate(double x, double y);
}
