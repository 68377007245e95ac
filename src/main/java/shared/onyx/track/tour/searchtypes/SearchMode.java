/*
 * Two search modes kept in a private list; fromValue returns the constant with the given value, or
 * SEARCH_MODE_POS for any other value.
 */
package shared.onyx.track.tour.searchtypes;

import shared.onyx.langjava.StringTable;
import shared.onyx.util.VectorNS;

public class SearchMode 
{
   /**
    * Declared above the constants so their constructors can append to it during class
    * initialization.
    */
   private static VectorNS<SearchMode> all = new VectorNS<SearchMode>();
   
   public static final SearchMode SEARCH_MODE_POS       = new SearchMode(0, StringTable.mSearchModeAktuelleKartenPos);
   public static final SearchMode SEARCH_MODE_TOUR_NAME = new SearchMode(1, StringTable.mSearchModeTourenName);
   
   private int value;
   private String name;
   
   private SearchMode(int val, String name)
   {
      this.value = val;
      this.name = name;
      all.add(this);
   }
   
   public int getValue()
   {
      return value;
   }
   
   public static SearchMode fromValue(int modeValue)
   {
      for (SearchMode cur : all)
      {
         if (cur.getValue() == modeValue)
         {
            return cur;
         }
      }
      return SEARCH_MODE_POS;
   }
   
   public String toString()
   {
      return name;
   }
}
