package onyx.cli.actions.legacy.exec;

import java.util.Hashtable;
import java.util.Vector;

import onyx.tour.Tour;

import shared.onyx.location.Coordinate;

/**
 * Sorts tours inside a bounding box into grid cells counted from the top-left corner; tours
 * outside the box are dropped.
 */
public class TourGrouper {

	
	public static class TourCluster {
		
		public String			mAddress;
		public Vector<Tour>		mTouren = new Vector<Tour>();
				
		public TourCluster(String address) {
			mAddress = address;
		}
	}
	
	/**
	 * Degrees per km, about 1/108, i.e. 108 km per degree.
	 */
	private static final double	delta_grad_1km=0.009259259258; //Approx.
	
	private double		mClusterSizeKm;	
	private Coordinate	mTopLeft;
	private Coordinate	mBottomRight;

	
	public TourGrouper(Coordinate topLeft, Coordinate bottomRight, double clusterSizeKm) {
		mClusterSizeKm = clusterSizeKm;
		mTopLeft = topLeft;
		mBottomRight = bottomRight;
	}
	
	
	/**
	 * Returns one cluster per occupied cell, keyed "row_col"; tours keep input order; empty input
	 * gives an empty table.
	 */
	public Hashtable<String, TourCluster> process(Vector<Tour> touren) {
		
		//The result-clusters (identified by an address)
		Hashtable<String, TourCluster> result = new Hashtable<String, TourCluster>();
		
		//The size of the clusters in grad
		double deltalat = delta_grad_1km * mClusterSizeKm;
		// Longitude uses the same degree step as latitude, so each cell spans equal degrees both
		// ways.
		double deltalon = delta_grad_1km * mClusterSizeKm;
						
		//Go through all tours
		for (Tour t:touren) {
			
			//The position
			double lat = t.mLocation.getLatitude();
			// Comparisons are strict, so tours on the border are kept; topLeft must hold the
			// larger latitude and the smaller longitude.
			double lon = t.mLocation.getLongitude();
						
			//The are of the whole map clustering
			//We are not interested in tour which's location is outside of this area
			if (lat > mTopLeft.getLatitude() || lat < mBottomRight.getLatitude() || lon < mTopLeft.getLongitude() || lon > mBottomRight.getLongitude())
				continue;
						
			//Calculate the offset in longitude and latitude
			//Origin is the TopLeft position from which we start
			double offset_lat = mTopLeft.getLatitude() - lat;
			// Both offsets are non-negative after the bounds check, so the int cast below floors
			// them.
			double offset_lon = lon - mTopLeft.getLongitude();

			//Calculate the number of the cluster
			int cluster_nr_lat = (int)(offset_lat / deltalat);
			// Example: 2 km cells (0.0185 deg), a tour 0.05 deg south and 0.03 deg east lands in
			// key 2_1.
			int cluster_nr_lon = (int)(offset_lon / deltalon);
			
			//Now make the address
			String address_key = cluster_nr_lat + "_" + cluster_nr_lon;

			//Find the corresponding cluster in the result
			TourCluster curCluster = result.get(address_key);
			if (curCluster == null) {
				
				//If there is not yet a cluster, make one and save it
				curCluster = new TourCluster(address_key);
				result.put(address_key, curCluster);
			}
			
			//Put the current tour into this cluster
			curCluster.mTouren.addElement(t);
			
		}
		
		return result;	
	}
}
