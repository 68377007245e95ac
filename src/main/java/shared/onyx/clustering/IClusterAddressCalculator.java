package shared.onyx.clustering;

import shared.onyx.location.ClusterAddressSet;

/**
 * Maps coordinates to long cell addresses so objects can be bucketed and rectangles looked up by
 * address.
 */
public interface IClusterAddressCalculator {

    /**
     * Create a cluster address in one dimension.
     */
    long calculateClusterAddress(double latOrY, double lonOrX);

    /**
     * Find all cluster addresses that a rectangle has.
     */
    void calculateClusterAddressesForRange(double latStart, double latEnd, double lonStart, double lonEnd,
            ClusterAddressSet clusterAddresses);

}
