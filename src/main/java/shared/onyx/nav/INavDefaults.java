/*
 * Supplies navigation defaults, currently only the distance rule for showing a navigation point.
 */
package shared.onyx.nav;

import shared.onyx.nav.impl.AlgorithmicDistance;

public interface INavDefaults {
  
  void init();
  
  // /////////////
  // Our Defaults
  // /////////////
  
  AlgorithmicDistance getShowNavPointDistance();
  
}
