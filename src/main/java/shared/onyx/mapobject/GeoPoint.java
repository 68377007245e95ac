/*
 * Geographic point whose coordinate may be null; its pixel position fields are public and are set
 * only from outside.
 */
package shared.onyx.mapobject;

import shared.onyx.location.Coordinate;

/**
 * Geographical point with an optional pixel position.
 */
public class GeoPoint extends GeoObject
{
	private Coordinate mCoordinate;
	/**
	 * Both start at zero; no constructor sets them.
	 */
	public int mPixelPosX;
	public int mPixelPosY;
	
	/**
	 * Leaves the coordinate null until setCoordinate is called.
	 */
	public GeoPoint()
	{
		mCoordinate = null;
	}
	public GeoPoint(Coordinate coordinate)
	{
		mCoordinate = coordinate;
	}
	public GeoPoint(double latitude, double longitude, float altitude)
	{
		mCoordinate = new Coordinate(latitude, longitude, altitude);
	}
	public Coordinate getCoordinate()
	{
		return mCoordinate;
	}
	public void setCoordinate(Coordinate coordinate)
	{
		mCoordinate = coordinate;
	}
}
