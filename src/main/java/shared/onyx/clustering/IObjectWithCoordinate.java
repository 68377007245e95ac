package shared.onyx.clustering;

import shared.onyx.geometry.Point2d;

/**
 * These points decide which clusters an object joins. ObjectCluster rejects null.
 */
public interface IObjectWithCoordinate {

    /**
     * All points of the object.
     */
    public Point2d[] getPoints();

}
