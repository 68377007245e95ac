package shared.onyx.nav;

import shared.onyx.location.Coordinate;
import shared.onyx.mapobject.Poi;

/**
 * Represents Information for the User that he may need at a given location.
 * It may carry a Text and an Image.
 *
 */
public interface INavCommand {
  
  /**
   * Required!
   * Underlying Poi having the location information
   */
  Poi getPoi();
  
  /**
   * Optional, may be null
   * The information text to show the user
   */
  String getText();
  
  /**
   * Required!
   * The command type of this navigation command
   */
  NavCommandType getNavCommandType();

  /**
   * Optional, may be null
   * The Path where import images are stored
   */
  String getInfoImagePath();

  /**
   * Takes the current position. The shown implementation keeps state between calls and may return
   * null, so feed positions in order.
   */
  NavProximityInfo getProximity(Coordinate currentPos);
}
