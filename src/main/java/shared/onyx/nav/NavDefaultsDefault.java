/*
 * Fallback navigation defaults: init does nothing, and a navigation point shows within 100 meters
 * or ten seconds of travel, whichever is farther.
 */
package shared.onyx.nav;

import shared.onyx.nav.impl.AlgorithmicDistance;

public class NavDefaultsDefault implements INavDefaults {

  private AlgorithmicDistance mShowNavpointDistance = new AlgorithmicDistance(100, 10);

  @Override
  public void init() {
    // nothing to do
  }
  
  @Override
  public AlgorithmicDistance getShowNavPointDistance() {
    return mShowNavpointDistance;
  }
  
}
