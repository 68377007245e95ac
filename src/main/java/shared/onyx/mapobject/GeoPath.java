/*
 * Path of geographic points, with a bounding box supplied by the caller rather than computed from
 * the points.
 */
package shared.onyx.mapobject;

import shared.onyx.location.BoundingBox;
import shared.onyx.util.VectorNS;

public class GeoPath extends GeoObject
{
	private VectorNS<GeoPoint> mPoints;
	private BoundingBox mBoundingBox;
	
	public GeoPath(VectorNS<GeoPoint> points, BoundingBox boundingBox)
	{
		mPoints = points;
		mBoundingBox = boundingBox;
	}
}
