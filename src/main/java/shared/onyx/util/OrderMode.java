/*
 * Describes one sort criterion: an id, a display name, a comparator and a direction, plus the text
 * form "id;1" or "id;0" for storing the choice. Fields are never changed after construction.
 * getAscending yields a copy with the opposite direction and a comparator wrapped once more in
 * InvertedComparator. Restoring a mode looks up the id in a caller-supplied array and then applies
 * the stored direction.
 */
package shared.onyx.util;

import shared.onyx.langjava.StringTable;

public class OrderMode
{
  private String mId;
  private String mName;
  private IComparator mComparator;
  private boolean mIsAscending = false;
  
  public OrderMode(String id, String displayname, IComparator comparatorAscending)
  {
    mId = id;
    mName = displayname;
    // New modes start descending, so the given ascending comparator is always stored inverted, and
    // getAscending(true) inverts it again to get ascending order.
    mComparator = mIsAscending ? comparatorAscending : new InvertedComparator(comparatorAscending);
  }
  
  private OrderMode(OrderMode other, boolean invert)
  {
    mId = other.mId;
    mName = other.mName;
    mComparator = invert ? new InvertedComparator(other.mComparator) : other.mComparator;
    mIsAscending = other.mIsAscending;
    if (invert) { mIsAscending = !mIsAscending; }
  }
  
  public OrderMode getAscending(boolean ascending)
  {
    if (mIsAscending != ascending)
    {
      return new OrderMode(this, true);
    }
    return this;
  }

  public String getComponentId()
  {
    return mId;
  }
  
  public boolean isAscending()
  {
    return mIsAscending;
  }
  
  public String toSerializedString()
  {
    return mId+";"+(mIsAscending ? "1" : "0");
  }
  
  public static OrderMode getOrderModeFromSerializedString(OrderMode[] orderModes, String serializedOrderMode) throws Exception
  {
   String[] parts = StringHelper.split(serializedOrderMode, ';', 2);
   if (parts.length < 2) throw new Exception("#getOrderModeFromSerializedString - not enough parts:"+parts.length+"\""+serializedOrderMode+"\"!");
   String id = parts[0];
   // Any direction text other than "1" means descending. The first mode with a matching id wins,
   // so "name;1" picks the mode with id name and returns its ascending copy.
   boolean ascending = parts[1].equals("1");
   OrderMode retOrderMode = null;
   for (int i = 0; i < orderModes.length; i++)
   {
     if (orderModes[i].getComponentId().equals(id))
     {
       retOrderMode = orderModes[i]; break;
     }
   }
   if (retOrderMode == null) throw new Exception("#getOrderModeFromSerializedString - no OrderMode found for id \""+id+"\"!");
   return retOrderMode.getAscending(ascending);
  }
  
  public String getDisplayName()
  {
    return mName;
  }

  public String getDisplayNameFull()
  {
    return getDisplayName()+": "+(mIsAscending ? StringTable.mSortAscending : StringTable.mSortDescending);
  }
  
  public IComparator getComparator()
  {
    return mComparator;
  }
}
