/*
 * Extends a map object with a vector of point paths and a bounding box.
 */
package shared.onyx.mapobject;

import shared.onyx.location.BoundingBox;
import shared.onyx.util.VectorNS;

public class MapTrack extends MapObject
{

    private VectorNS<VectorNS<GeoPoint>> mPaths;
    private BoundingBox mBoundingBox;

}
