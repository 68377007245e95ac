/*
 * Returns null for any requested page and zero as the count.
 */
package onyx.cli.actions.legacy.exec;

import shared.onyx.util.VectorNS;

class PoiCluster {

	public VectorNS getClusteredPois(int offset, int count) {
		return null;
	}
		
	public int getClusteredPoisCount() {
		return 0;
	}

}
