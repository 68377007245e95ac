package shared.onyx.track.cluster;

import shared.onyx.geometry.Point2d;
import shared.onyx.location.ClusterAddressSet;

/**
 * Convenient for matching cluster addresses against each other.
 * 
 * <pre>
 * Cluster address:
 *    (long)(x/deg(clusterSize)) + fullx(=360/deg(myClusterSize))*(long)(y/myDeg(clusterSize))
 * 
 * Distance between two clusters:
 *    y1 = nearest row of c1/fullx(myMaxX,myDeg(myClusterSize))
 *    x1 = c1-y1*fullx(myMaxX,myDeg(myClusterSize))
 *    y2 = nearest row of c2/fullx(myMaxX,myDeg(myClusterSize))
 *    x2 = c2-y2*fullx(myMaxX,myDeg(myClusterSize))
 *    distX = x1-x2
 *    distY = y1-y2
 *    distance = distX*distX+distY*distY
 * </pre>
 * 
 */
final class TrackpointClusterAddressCalculator {
	
	private double	mClusterSize;
	private double	mMaxX;
	
	/**
	 * Instantiate the cluster address helper with a cluster size value.
	 * @param pClusterSize - Default is 0.01 - this is 1 kilometer.
	 * @param pMaxX - Default is 360;
	 * */
	public TrackpointClusterAddressCalculator(double pClusterSize, double pMaxX) {
		mMaxX = pMaxX;
		mClusterSize = pClusterSize;
	}

	/**
	 * Same as the two-argument form with a 360 wide x axis.
	 */
	public TrackpointClusterAddressCalculator(double pClusterSize) {
		this(pClusterSize,360.0);
	}

	public double getClusterSize() {
		return mClusterSize;
	}
	
	/** Calculate a cluster address for the lower left edge of the mCluster at given xy position. */
	public long calculateClusterAddress(Point2d xyOrLatLon) {
		final double deltaGrad = mClusterSize;
		// -----------------------------------------------------------------------------------------------------
		// mMaxX is 360 for degrees. Hence 360/deg(0.01) is the maximum value for x when calculating map mCluster address,
		// which means that the smallest mCluster address possible (consisting on the angle mCluster's x and y part) 
		// is (long)(360/deg(0.01)) which is the factor for the y-value addend.
		// For example: Using angle as size, the map is 360 degrees wide and 180 degrees high,
		// if an mCluster's size is 1 degree by 1 degree.
		// The address now is y * 360 + x.  
		// -----------------------------------------------------------------------------------------------------
		long fullx = (long)(mMaxX/deltaGrad);
		// The (long) cast truncates toward zero, so -0.005 and 0.005 both give 0. The cells
		// touching the zero lines are therefore twice as wide.
		long y = (long)(xyOrLatLon.y/deltaGrad);
		long x = (long)(xyOrLatLon.x/deltaGrad);
		// Example with size 1.0: lon 8.5, lat 47.3 gives fullx 360, x 8, y 47 and addr 47*360+8 =
		// 16928.
		return fullx*y+x;
	}
	
	/** Hint: y = nearest row of addr/fullx; x = addr-y*fullx; distance = (x1-x2)*(x1-x2)+(y1-y2)*(y1-y2)*/
	public long distance(long address1, long address2) {
		// Decodes addresses the inverse way to calculateClusterAddress, using the same fullx.
		long fullx = (long)(mMaxX/mClusterSize);
		long y1 = rowOf(address1, fullx);
		long x1 = address1-y1*fullx;
		long y2 = rowOf(address2, fullx);
		long x2 = address2-y2*fullx;
		long dx = x1-x2;
		long dy = y1-y2;
		// Squared, with no square root, so callers must compare it only against other values from
		// this method. Example: (x 8, y 47) to (x 10, y 44) gives 4+9 = 13.
		return dx*dx+dy*dy;
	}

	/** Row of an address whose x part may be negative, keeping x within half a row width. */
	private static long rowOf(long pAddress, long pFullx) {
		long y = pAddress/pFullx;
		long x = pAddress-y*pFullx;
		if (x > pFullx/2) {
			y++;
		} else if (x < -(pFullx/2)) {
			y--;
		}
		return y;
	}
	
	/** Calculate a list of cluster addresses around given mCluster address, forming a square (n times n clusters).
	 * Example: calculateClusterAddressesNxN(3, address) will return the address rows of the 9 clusters around the mCluster.
	 * Only odd values are supported for n.
	 * @param pN int Number, representing the width and/or height of the block. Must be an odd number (pN%2==1)
	 * @param pAddress long Mapcluster Address the block center should be, if possible.
	 * @return ClusterAddressSet
	 */
	public ClusterAddressSet calculateClusterAddressesNxN(int pN, long pAddress) {
		// Also rejects negative n, since Java's % gives -1 for negative odd numbers.
		if (pN%2!=1) {
			throw new IllegalArgumentException("n must be an odd number (n%2==1). n="+pN);
		}
		final int half = (pN-1)/2;
		final double deltaGrad = mClusterSize;

		// -----------------------------------------------------------------------
		// [-] mMaxX is 360 for degrees. Hence 360/deg(0.01) is the maximum value
		//     for x when calculating map mCluster address.
		// -----------------------------------------------------------------------
		long fullx = (long)(mMaxX/deltaGrad);
		// Lower-left corner of the block. Example: n 3, fullx 36000 gives pAddress-36001, and the
		// rows start 36000 apart.
		long startAddress = pAddress-half*fullx-half;
		long[] startAddresses = new long[pN];
		for (int i = 0; i<pN; i++) {
			startAddresses[i] = startAddress+i*fullx;
		}
		ClusterAddressSet clusterAddressSet = new ClusterAddressSet();
		clusterAddressSet.mAddressStartValues = startAddresses;
		// Each row is pN consecutive addresses starting at its start value.
		clusterAddressSet.mAddressRange = pN;
		return clusterAddressSet;
	}
}
