/*
 * Sort choices added to the static all list as each constant is built. fromValue maps an int back
 * to its constant, and toString shows the label through getName.
 */
package shared.onyx.track.tour.searchtypes;

import shared.onyx.langjava.StringTable;
import shared.onyx.util.IVectorNsRead;
import shared.onyx.util.VectorNS;

public class SearchSort 
{
   /**
    * Must precede the constants, since each constructor adds to it while the class initializes.
    */
   public static IVectorNsRead<SearchSort> all = new VectorNS<SearchSort>();
   
   public static final SearchSort SORT_DISTANCE             = new SearchSort(0, StringTable.mSortDistance);
   public static final SearchSort SORT_BY_NAME              = new SearchSort(1, StringTable.mSortName);
   public static final SearchSort SORT_BY_SCHWIERIGKEIT     = new SearchSort(2, StringTable.mSortDifficulty);
   public static final SearchSort SORT_BY_HOEHENMETER       = new SearchSort(3, StringTable.mSortHohe);
   public static final SearchSort SORT_BY_ERLEBNIS          = new SearchSort(4, StringTable.mSortErlebnis);
   
   private int value;
   private String name;
   
   private SearchSort(int val, String name)
   {
      this.value = val;
      this.name = name;
      ((VectorNS<SearchSort>) all).add(this);
   }
   
   public int getValue()
   {
      return value;
   }
   
   public static SearchSort fromValue(int sortValue)
   {
      for (SearchSort cur : all)
      {
         if (cur.getValue() == sortValue)
         {
            return cur;
         }
      }
      // Any value outside 0 to 4 gives SORT_DISTANCE.
      return SORT_DISTANCE;
   }
   
   public String toString()
   {
      return getName();
   }

   public String getName() 
   {
	   return name;
   }
}
