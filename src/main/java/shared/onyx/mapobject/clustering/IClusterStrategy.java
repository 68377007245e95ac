package shared.onyx.mapobject.clustering;

import shared.onyx.mapobject.Poi;
import shared.onyx.util.VectorNS;

/**
 * Contract for grouping pois within a range into clusters, optionally only within one category.
 */
public interface IClusterStrategy {
	
	VectorNS<Poi> clusterPois(VectorNS<Poi> pois, double clusterrange, boolean sameCategoryOnly);
}
