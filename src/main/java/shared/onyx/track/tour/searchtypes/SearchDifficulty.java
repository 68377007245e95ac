/*
 * Difficulty filter choices: each constant adds itself to the static all list as it is created.
 * fromValue maps a stored int back to its constant and falls back to DIFFICULTY_NO when none
 * matches.
 */
package shared.onyx.track.tour.searchtypes;

import shared.onyx.langjava.StringTable;
import shared.onyx.util.IVectorNsRead;
import shared.onyx.util.VectorNS;

public class SearchDifficulty 
{
   /**
    * Declared before the constants so it exists when their constructors add to it; placed below
    * them it would still be null during those calls.
    */
   public static IVectorNsRead<SearchDifficulty> all = new VectorNS<SearchDifficulty>();
   
   public static final SearchDifficulty DIFFICULTY_NO = new SearchDifficulty(0, StringTable.mDifficultyEgal);
   public static final SearchDifficulty DIFFICULTY_EASY = new SearchDifficulty(1, StringTable.mDifficultyLeicht);
   public static final SearchDifficulty DIFFICULTY_MEDIUM = new SearchDifficulty(2, StringTable.mDifficultyMittel);
   public static final SearchDifficulty DIFFICULTY_HARD = new SearchDifficulty(3, StringTable.mDifficultySchwer);
   
   private int value;
   private String name;
   
   private SearchDifficulty(int val, String name)
   {
      this.value = val;
      this.name = name;
      ((VectorNS<SearchDifficulty>) all).add(this);
   }
   
   
   public int getValue()
   {
      return value;
   }
   
   public static SearchDifficulty fromValue(int searchDifficulty)
   {
      for (SearchDifficulty cur : all)
      {
         if (cur.getValue() == searchDifficulty)
         {
            return cur;
         }
      }
      return DIFFICULTY_NO;
   }
   
   public String toString()
   {
      return name;
   }
}
