/*
 * Duration filter choices that add themselves to the static all list as they are built; fromValue
 * maps a stored int back to its constant.
 */
package shared.onyx.track.tour.searchtypes;

import shared.onyx.langjava.StringTable;
import shared.onyx.util.IVectorNsRead;
import shared.onyx.util.VectorNS;

public class SearchDuration 
{
   private int value;
   private String name;

   /**
    * Initialized before the constants below it, which add themselves here during class
    * initialization.
    */
   public static IVectorNsRead<SearchDuration> all = new VectorNS<SearchDuration>();
   
   public static final SearchDuration DURATION_NO = new SearchDuration(0, StringTable.mDifficultyEgal);
   public static final SearchDuration DURATION_1 = new SearchDuration(1, StringTable.mDifficulty1h);
   public static final SearchDuration DURATION_2 = new SearchDuration(2, StringTable.mDifficulty2h);
   public static final SearchDuration DURATION_4 = new SearchDuration(4, StringTable.mDifficulty4h);
   
   
   private SearchDuration(int val, String name)
   {
      this.value = val;
      this.name = name;
      ((VectorNS<SearchDuration>) all).add(this);
   }
   
   public int getValue()
   {
      return value;
   }
   
   public static SearchDuration fromValue(int durationValue)
   {
      for (SearchDuration cur : all)
      {
         if (cur.getValue() == durationValue)
         {
            return cur;
         }
      }
      // Values with no constant, such as 3, give DURATION_NO.
      return DURATION_NO;
   }
   
   public String toString()
   {
      return name;
   }
}
