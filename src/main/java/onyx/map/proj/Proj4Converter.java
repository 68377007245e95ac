package onyx.map.proj;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import shared.onyx.location.ICoordinateConverter;

/**
 * Converts coordinates of an EPSG coordinate system to WGS84 (EPSG:4326). An unknown code throws
 * when constructed.
 */
public class Proj4Converter implements ICoordinateConverter
{
	private CoordinateTransform mTransform;

	public Proj4Converter(int epsgCode)
	{
		CRSFactory factory = new CRSFactory();
		CoordinateReferenceSystem src = factory.createFromName("EPSG:" + epsgCode);
		CoordinateReferenceSystem dst = factory.createFromName("EPSG:4326");
		mTransform = new CoordinateTransformFactory().createTransform(src, dst);
	}

	/**
	 * @param x easting (or longitude) in the source system
	 * @param y northing (or latitude) in the source system
	 * @return {longitude, latitude} in WGS84 degrees
	 */
	public double[] convertCoordinate(double x, double y)
	{
		ProjCoordinate out = new ProjCoordinate();
		mTransform.transform(new ProjCoordinate(x, y), out);
		return new double[] { out.x, out.y };
	}
}
