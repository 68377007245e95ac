/*
 * A point of interest fixed to the general camera category whose only clustering point is its own
 * position, built from longitude and latitude.
 */
package shared.onyx.mapobject.importer.feratel;

import shared.onyx.clustering.IObjectWithCoordinate;
import shared.onyx.geometry.Point2d;
import shared.onyx.location.Coordinate;
import shared.onyx.mapobject.Poi;
import shared.onyx.mapobject.importer.OsmCategories;

public class CamPoi extends Poi implements IObjectWithCoordinate {


    public CamPoi(String name, Coordinate coord) {

        super(name, OsmCategories.getInstance().GENERAL_CAMERA.getCategory(), coord);
    }
    
    @Override
    public Point2d[] getPoints() {
        
        // Longitude is passed first as the x value and latitude as y.
        return new Point2d[] {
                new Point2d(getPosition().getCoordinate().getLongitude(), getPosition().getCoordinate().getLatitude())
        };
    }


}
