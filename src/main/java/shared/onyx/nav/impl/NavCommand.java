/*
 * Wraps a Poi as a navigation command and writes the type id into the Poi's properties.
 * createFromPoi can later rebuild a command from such a Poi by looking the id up in
 * NavCommandType's registry. Text and image path come straight from the Poi. Each command keeps
 * its own ProximityDetector, so repeated getProximity calls follow the user's approach over time.
 */
package shared.onyx.nav.impl;

import shared.onyx.location.Coordinate;
import shared.onyx.log.OnyxLogger;
import shared.onyx.mapobject.Poi;
import shared.onyx.nav.INavCommand;
import shared.onyx.nav.NavCommandType;
import shared.onyx.nav.NavDefaults;
import shared.onyx.nav.NavProximityInfo;

public class NavCommand implements INavCommand {

  private Poi mPoi;
  private NavCommandType mNavCommandType;
  
  /**
   * Reads the defaults at construction, so a later NavDefaults.setup call does not change commands
   * that already exist.
   */
  private ProximityDetector mProximityDetector = new ProximityDetector(NavDefaults.getInstance().getShowNavPointDistance());

  private static final String PropNavCommandTypeId = "NavCommand.TypeId";
  private static final boolean AddNavCommandTypeId = true;
  private static final boolean DontAddNavCommandTypeId = false;

  /**
   * Convert the given Poi to NavCommand of the given NavCommandType 
   */
  public NavCommand(NavCommandType navCommandType, Poi poi) {
    this(navCommandType, poi, AddNavCommandTypeId);
  }

  private NavCommand(NavCommandType navCommandType, Poi poi, boolean addTypeId) {
    mPoi = poi;
    mNavCommandType = navCommandType;
    // store NavCommandType in Poi
    if (addTypeId) {
      // Any old type id is cleared first and then replaced, so the Poi always ends up with this
      // command's type id.
      if (mPoi.getProperties().has(PropNavCommandTypeId) == true) {
        mPoi.getProperties().remove(PropNavCommandTypeId); 
      }
      mPoi.getProperties().put(PropNavCommandTypeId, navCommandType.getId());
    }
  }
  
  public static INavCommand createFromPoi(Poi poi) {
    // Returns null when the Poi has no stored id, has a null id, or has an id that no registered
    // type matches; the last two cases are logged.
    if (poi.getProperties().has(PropNavCommandTypeId) == true) {
      String navCommandTypeId = poi.getProperties().getString(PropNavCommandTypeId);
      if (navCommandTypeId == null) {
        OnyxLogger.error("navCommandTypeId ist null? for Poi: "+poi);
        return null;
      }
      NavCommandType navCommandType = NavCommandType.getById(navCommandTypeId);
      if (navCommandType == null) {
        OnyxLogger.error("navCommandType \""+navCommandTypeId+"\" not found! for Poi: "+poi);
        return null;
      }
      // Does not rewrite the id, since it was just read from this Poi.
      return new NavCommand(navCommandType, poi, DontAddNavCommandTypeId);
    }
    return null;
  }

  @Override
  public Poi getPoi() {
    return mPoi;
  }

  @Override
  public String getText() {
    return mPoi.getName();
  }

  /**
   * Required!
   * The command type of this navigation command
   */
  @Override
  public NavCommandType getNavCommandType() {
    return mNavCommandType;
  }

  @Override
  public String getInfoImagePath() {
    return mPoi.getImagePath();
  }

  @Override
  public NavProximityInfo getProximity(Coordinate pos) {
    // Uses wall-clock time, so each call is one timed sample for the detector's speed and approach
    // counting.
    return mProximityDetector.updateAndCheckIfApproaching(System.currentTimeMillis(), pos, mPoi);
  }
  
}
