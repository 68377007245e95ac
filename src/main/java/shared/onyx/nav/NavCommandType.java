/*
 * Defines kinds of navigation command. Each new type registers itself in a static list and in an
 * id lookup map, so all types can be listed and a type can be resolved from a stored id. Two types
 * can be paired as inverses: the link is set from the second type's constructor and written back
 * onto the first.
 */
package shared.onyx.nav;

import java.util.HashMap;

import shared.onyx.sound.ISound;
import shared.onyx.util.VectorNS;

/**
 * Represents a type of NavCommand like u-turn, left, right, ...
 */
public class NavCommandType {

  private static VectorNS<NavCommandType> AllTypes = new VectorNS<NavCommandType>();
  /**
   * Keyed by id, so a later type with the same id replaces the earlier entry here, while AllTypes
   * keeps both.
   */
  private static HashMap<String, NavCommandType> AllTypesById = new HashMap<String, NavCommandType>();
  
  private String mId;
  private String mName;
  private String mDescription;
  private String mNavImageName;
  private NavCommandType mInvertedType;
  private ISound mSound;
  
  public NavCommandType(String id, String name, String description, String navImageName, ISound sound,
                        NavCommandType invertedType) {
    mId = id;
    mName = name;
    mDescription = description;
    mNavImageName = navImageName;
    mInvertedType = invertedType;
    // Makes the inverse link two-way: building B with inverted type A also sets A's inverse to B,
    // replacing any earlier partner of A.
    if (mInvertedType != null) {
      mInvertedType.mInvertedType = this;
    }
    mSound = sound;
    AllTypes.addElement(this);
    AllTypesById.put(id, this);
  }
  
  public String getId() {
    return mId;
  }

  public String getName() {
    return mName;
  }
  
  public String getNavImageName() {
    return mNavImageName;
  }
  
  public ISound getSound() {
    return mSound;
  }

  public NavCommandType getInverted() {
    return mInvertedType;
  }

  public static VectorNS<NavCommandType> getAll() {
    return AllTypes;
  }
  
  public static NavCommandType getById(String id) {
    return AllTypesById.get(id);
  }
  
  public String getDescription() {
    return mDescription;
  }
}
