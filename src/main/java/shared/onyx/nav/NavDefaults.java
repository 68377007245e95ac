/*
 * Holds the process-wide INavDefaults used by navigation code, starting with NavDefaultsDefault
 * until setup replaces it.
 */
package shared.onyx.nav;

import shared.onyx.nav.impl.AlgorithmicDistance;

public class NavDefaults {

  private static INavDefaults mInstance = new NavDefaultsDefault();
    
  private AlgorithmicDistance mShowNavpointDistance = new AlgorithmicDistance(100, 10);

  /**
   * Call before creating NavCommand objects, because each command reads the distance rule once
   * when it is built.
   */
  public static void setup(INavDefaults navDefaults) {
    if (navDefaults == null) {
      throw new NullPointerException("navDefaults must not be null!");
    }
    mInstance = navDefaults;
  }
  
  public static INavDefaults getInstance() {
    return mInstance;
  }
  
}
