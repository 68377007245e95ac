/*
 * Files each object under the grid cells that hold its points, in a Hashtable from cell address to
 * ObjectSet. The calculator given at construction fixes the grid used both for adding and for
 * querying. addObject walks an object's points and registers it per cell. getObjectInRange asks
 * the calculator which cells cover a rectangle and collects their objects.
 */
package shared.onyx.clustering;

import java.util.Hashtable;
import java.util.Map;

import shared.onyx.geometry.Point2d;
import shared.onyx.location.BoundingBox;
import shared.onyx.location.ClusterAddressSet;
import shared.onyx.util.VectorNS;

public class ObjectCluster<T extends IObjectWithCoordinate> {
    private Hashtable<Long, ObjectSet<T>> mClusterHash = new Hashtable<Long, ObjectSet<T>>();
    private IClusterAddressCalculator mClusterAddressCalculator;

    public ObjectCluster(IClusterAddressCalculator addressCalculator) {
        super();
        mClusterAddressCalculator = addressCalculator;
    }

    /**
     * An object whose getPoints returns null is rejected with an exception, and an empty array
     * files nothing.
     */
    public void addObject(T object) throws Exception {
        Point2d[] points = object.getPoints();

        if (points == null) {
            throw new Exception("No Points? "+object);
        }
        calculateClusterAddressesForPoints(mClusterHash, object, points);
    }

    public void addObjects(VectorNS<T> objects) throws Exception {
        for (T cur : objects) {
            addObject(cur);
        }
    }

    /**
     * Prints per-cell statistics: the largest object count, and the minimum, maximum and average
     * of summed point counts. Each object's full point count is added to every cell it is in. With
     * no cells, min stays Integer.MAX_VALUE and the average is NaN.
     */
    public void dbgShowInfo() {
        System.out.println("Clustercount:" + mClusterHash.size());
        int max = 0;
        int min = Integer.MAX_VALUE;
        int totalPointCnt = 0;

        int maxObjectCount = 0;

        for (Map.Entry<Long, ObjectSet<T>> cur : mClusterHash.entrySet()) {
            int pntCount = 0;

            int objectCount = cur.getValue().getObjects().size();

            if (objectCount > maxObjectCount) {
                maxObjectCount = objectCount;
            }

            for (T curObject : cur.getValue().getObjects()) {
                pntCount += curObject.getPoints().length;
            }
            if (pntCount < min) {
                min = pntCount;
            }
            if (pntCount > max) {
                max = pntCount;
            }
            totalPointCnt += pntCount;
        }
        System.out.println("Max.Object in one cluster Count: " + maxObjectCount + " Max: " + max + " Min: " + min + " Avg: "
                + ((double) totalPointCnt / (double) mClusterHash.size()));
    }

    /**
     * The calculator fills in row start addresses and a column span, and each row is read from its
     * start to start + mAddressRange inclusive. Results are not deduplicated, so an object filed
     * in three of the covered cells appears three times.
     */
    public VectorNS<T> getObjectInRange(double yOrLatStart, double yOrLatEnd, double xOrLonStart, double xOrLonEnd) {
        VectorNS<T> ret = new VectorNS<T>();
        ClusterAddressSet clusterAddresses = new ClusterAddressSet();
        mClusterAddressCalculator.calculateClusterAddressesForRange(yOrLatStart, yOrLatEnd, xOrLonStart, xOrLonEnd, clusterAddresses);

        for (long curStart : clusterAddresses.mAddressStartValues) {
            for (long y = 0; y <= clusterAddresses.mAddressRange; y++) {
                long curClusterAddress = curStart + y;
                ObjectSet<T> objectSet = mClusterHash.get(new Long(curClusterAddress));
                if (objectSet != null) {
                    VectorNS<T> objects = objectSet.getObjects();
                    if (objects != null) {
                        ret.addAll(objects);
                    }
                }
            }
        }
        return ret;
    }

    public VectorNS<T> getObjectInRange(BoundingBox boundingBox) {
        // The BoundingBox's lat values go to the y parameters and its lon values to the x
        // parameters.
        return getObjectInRange(boundingBox.getLatStart(), boundingBox.getLatEnd(), boundingBox.getLonStart(), boundingBox.getLonEnd());
    }

    /**
     * Consecutive points in the same cell register the object once. A later return to a cell is
     * passed on again and filtered by the contains check. Objects are filed only under cells that
     * contain one of their points.
     */
    private void calculateClusterAddressesForPoints(Hashtable<Long, ObjectSet<T>> curClusterAddressHash, T ovl, Point2d[] points) {
        // erst mal nur die höchst aufgelöste version...

        long previousClusterAddress = -1;
        for (int z = 0; z < points.length; z++) {
            Point2d point = points[z]; // netto in grad...

            long clusterAddress = mClusterAddressCalculator.calculateClusterAddress(point.y, point.x);

            if (clusterAddress != previousClusterAddress) {
                // The first point is added without a contains check, so adding the same object
                // twice lists it twice in its first cell.
                boolean isFirstCallForOverlay = z == 0;
                addOverlayToCluster(curClusterAddressHash, clusterAddress, ovl, isFirstCallForOverlay);
                previousClusterAddress = clusterAddress;
            }
        }
    }

    private void addOverlayToCluster(Hashtable<Long, ObjectSet<T>> curClusterAddressHash, long clusterAddress, T overlay,
            boolean isFirstCallForOverlay) {
        ObjectSet<T> cluster = curClusterAddressHash.get(new Long(clusterAddress));
        if (cluster == null) {
            cluster = new ObjectSet<T>();
            // A cell is created on first use, with this object as its only member.
            curClusterAddressHash.put(clusterAddress, cluster);
            cluster.getObjects().addElement(overlay);
        } else {
            if (isFirstCallForOverlay || cluster.getObjects().contains(overlay) == false) {
                cluster.getObjects().addElement(overlay);
            }
        }
    }
}
