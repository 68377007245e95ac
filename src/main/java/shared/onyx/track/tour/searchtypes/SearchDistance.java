/*
 * Search radius choices, each added to the static all list in declaration order. fromIndex looks
 * one up by that position and fromValue by its value, and both return DEFAULT when nothing
 * matches.
 */
package shared.onyx.track.tour.searchtypes;

import shared.onyx.langjava.StringTable;
import shared.onyx.util.IVectorNsRead;
import shared.onyx.util.VectorNS;

public class SearchDistance 
{
   /**
    * Must stay above the constants, whose constructors append to it while the class initializes.
    */
   public static IVectorNsRead<SearchDistance> all = new VectorNS<SearchDistance>();
   
   public static final SearchDistance DISTANCE_NO = new SearchDistance(0, StringTable.mDifficultyEgal);
   public static final SearchDistance DISTANCE_5 = new SearchDistance(5, StringTable.mDifficulty5km);
   public static final SearchDistance DISTANCE_20 = new SearchDistance(20, StringTable.mDifficulty20km);
   public static final SearchDistance DISTANCE_50 = new SearchDistance(50, StringTable.mDifficulty50km);
   public static final SearchDistance DISTANCE_100 = new SearchDistance(100, StringTable.mDifficulty100km);
   
   /**
    * Refers to an existing constant, so it adds no sixth entry to all.
    */
   public static final SearchDistance DEFAULT = DISTANCE_20; 
   
   private int value;
   private String name;
   
   private SearchDistance(int val, String name)
   {
      this.value = val;
      this.name = name;
      ((VectorNS<SearchDistance>) all).add(this);
   }
 
   public int getValue()
   {
      return value;
   }
   
   /**
    * Positions follow declaration order, so 0 gives DISTANCE_NO, 2 gives DISTANCE_20, and 5 or -1
    * gives DEFAULT.
    */
   public static SearchDistance fromIndex(int idx)
   {
      if ((idx >= 0) && (idx < all.size()))
      {
         return all.get(idx);
      }
      return DEFAULT;
   }
   
   public static SearchDistance fromValue(int distanceValue)
   {
      for (SearchDistance cur : all)
      {
         if (cur.getValue() == distanceValue)
         {
            return cur;
         }
      }
      return DEFAULT;
   }
   
   public String toString()
   {
      return name;
   }
}
