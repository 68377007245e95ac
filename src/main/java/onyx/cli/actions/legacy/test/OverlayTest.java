/*
 * JUnit test that fills a ClusterAddressSet through
 * ClusterAddressCalculator.calculateClusterAddressesForRange and prints the results. It asserts
 * nothing, so it fails only if the calculation throws.
 */
package onyx.cli.actions.legacy.test;

import org.junit.Test;

import shared.onyx.location.ClusterAddressCalculator;
import shared.onyx.location.ClusterAddressSet;

public class OverlayTest {
	
	
	@Test
	public void addressCalculation() throws Exception {
		
		ClusterAddressSet clusterAddresses = new ClusterAddressSet();
		ClusterAddressCalculator.calculateClusterAddressesForRange(2,46.0,47.0,12.0,13.0,clusterAddresses);
		
		System.out.println("clusterAddresses: " + clusterAddresses.mAddressStartValues.length);
		
		for (int i=0;i<clusterAddresses.mAddressStartValues.length;i++) {			
			// Each line shows a start value, the start plus the shared mAddressRange as end, and
			// that range, which is the same for every entry.
			System.out.println("[" + i + "] Range: " + clusterAddresses.mAddressStartValues[i] + " - " + (clusterAddresses.mAddressStartValues[i] + clusterAddresses.mAddressRange) + ": " + clusterAddresses.mAddressRange);
		}
	
	}
}
