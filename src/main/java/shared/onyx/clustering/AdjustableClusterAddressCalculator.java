/*
 * Maps a coordinate to a single long cell number on a grid of square cells clusterSize wide. The
 * number is row y times cells-per-row plus column x, where cells-per-row is maxX / clusterSize,
 * with maxX 360 by default. The range and NxN methods describe a block of cells as one start
 * address per row plus a column span shared by all rows.
 */
package shared.onyx.clustering;

import shared.onyx.location.ClusterAddressSet;

public class AdjustableClusterAddressCalculator implements IClusterAddressCalculator {
    private double mClusterSize;
    private double mMaxX;

    public AdjustableClusterAddressCalculator(double clusterSize, double maxX) {
        mMaxX = maxX;
        mClusterSize = clusterSize;
    }

    public AdjustableClusterAddressCalculator(double clusterSize) {
        this(clusterSize, 360.0);
    }

    @Override
    public long calculateClusterAddress(double latOrY, double lonOrX) {
        double deltaGrad = mClusterSize;

        long fullx = (long) (mMaxX / deltaGrad);

        long y = (long) (latOrY / deltaGrad);
        long x = (long) (lonOrX / deltaGrad);

        return fullx * y + x;
    }

    @Override
    public void calculateClusterAddressesForRange(double latStart, double latEnd, double lonStart, double lonEnd,
            ClusterAddressSet clusterAddresses) {

        // wir nutzen ab auf den langenkreisen und einmalige ab - aufrundungen...
        double deltaGrad = mClusterSize;
        long fullx = (long) (mMaxX / deltaGrad);

        // lon and lat geben gleichzeitig auch den ax/ay index für den cluster

        long tl_y = (long) (latEnd / deltaGrad);
        long tl_x = (long) (lonStart / deltaGrad);
        long br_y = (long) (latStart / deltaGrad);
        long br_x = (long) (lonEnd / deltaGrad);
        // Rows br_y to tl_y each get the start fullx * y + tl_x. The range is the column count
        // minus one, so readers loop from 0 to the range inclusive. For lat 47.1–47.9 and lon
        // 8.2–9.3 at 0.5, rows 94 and 95 start at 67696 and 68416 with range 2. If latStart
        // exceeds latEnd, the row array is empty or has a negative size.
        int dx = (int) (br_x - tl_x);
        int dy = (int) (tl_y - br_y) + 1;

        long[] startValues = new long[dy];
        int pos = 0;
        for (long y = br_y; y <= tl_y; y++) {
            startValues[pos] = fullx * y + tl_x;
            pos++;
        }

        clusterAddresses.mAddressRange = dx;
        clusterAddresses.mAddressStartValues = startValues;
    }

    /**
     * Builds the n-by-n block centred on the point's cell: rows y-half to y+half, each starting at
     * column x-half, with range n-1. For n = 3 at row 94, column 17, the starts are fullx*93+16,
     * fullx*94+16 and fullx*95+16, with range 2.
     */
    public ClusterAddressSet calculateClusterAddressesNxN(int n, double latOrY, double lonOrX) {
        if (n % 2 == 0) {
            throw new IllegalArgumentException("n must be an odd number (n%2==1). n=" + n);
        }
        int half = n / 2;
        double deltaGrad = mClusterSize;
        long fullx = (long) (mMaxX / deltaGrad);

        long y = (long) (latOrY / deltaGrad);
        long x = (long) (lonOrX / deltaGrad);

        long[] startAddresses = new long[n];

        startAddresses[half+0] = fullx * (y + 0) + (x - half);

        for (int i=1; i<=half; i++) {
            startAddresses[half-i] = fullx * (y - i) + (x - half);
            startAddresses[half+i] = fullx * (y + i) + (x - half);
        }

        ClusterAddressSet clusterAddressSet = new ClusterAddressSet();
        clusterAddressSet.mAddressStartValues = startAddresses;
        clusterAddressSet.mAddressRange = n - 1;

        return clusterAddressSet;
    }
}
