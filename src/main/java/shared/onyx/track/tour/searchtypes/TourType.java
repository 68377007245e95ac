/*
 * Sport types as single-bit values, each with a label and an icon file name. Each type adds itself
 * to a private list, and its index is its position there. toInt and fromInt convert between a list
 * of types and a combined bit mask, and getTypes splits the types by the ext flag.
 */
package shared.onyx.track.tour.searchtypes;

import shared.onyx.langjava.StringTable;
import shared.onyx.util.VectorNS;

public class TourType 
{
   /**
    * Declared before the constants so it exists while their constructors run; its order defines
    * each type's index.
    */
   private static VectorNS<TourType> all = new VectorNS<TourType>();
   
   /**
    * Each value is 1 << index, so a type's bit position equals its index in all.
    */
   public static final TourType TYPE_WANDERN            = new TourType(0x0001, StringTable.mSportsWandern, "wandern.svg", false);
   public static final TourType TYPE_BIKEN              = new TourType(0x0002, StringTable.mSportsMountainbiken, "mtb.svg", false);
   public static final TourType TYPE_RADFAHREN          = new TourType(0x0004, StringTable.mSportsRadfahren, "rad.svg", false);
   public static final TourType TYPE_SKITOUREN          = new TourType(0x0008, StringTable.mSportsSkitouren, "ski.svg", false);
   public static final TourType TYPE_NORDIC_WALKING     = new TourType(0x0010, StringTable.mSportsNordicWalking, "walking.svg", true);
   public static final TourType TYPE_REITEN             = new TourType(0x0020, StringTable.mSportsReiten, "reiten.svg", true);
   public static final TourType TYPE_RODELN             = new TourType(0x0040, StringTable.mSportsRodeln, "rodeln.svg", true);
   public static final TourType TYPE_SCHNEEESCHUH       = new TourType(0x0080, StringTable.mSportsSchneeschuh, "sschuh.svg", true);
   public static final TourType TYPE_SNOWBOARD          = new TourType(0x0100, StringTable.mSportsSnowboard, "board.svg", true);
   public static final TourType TYPE_KLETTERN           = new TourType(0x0200, StringTable.mSportsKlettern, "klettern.svg", true);
   public static final TourType TYPE_KLETTERSTEIG       = new TourType(0x0400, StringTable.mSportsKlettersteig, "klettersteig.svg", true);
   public static final TourType TYPE_BARRIEREFREI       = new TourType(0x0800, StringTable.mSportsBarrierefrei, "barrierefrei.svg", true);
   
   private int index;
   private int value;
   private String name;
   private String icon;
   private boolean ext;
   
   
   private TourType(int val, String name, String icon, boolean ext)
   {
      // Read before the add below, so the first type gets index 0.
      index = TourType.all.size();
      this.value = val;
      this.name = name;
      this.icon = icon;
      this.ext = ext;
      all.add(this);
   }
   
   public int getValue()
   {
      return value;
   }
   
   public static TourType fromIndex(int idx)
   {
      if ((idx >= 0) && (idx < all.size()))
      {
         return all.get(idx);
      }
      // Returns null rather than a default for an index outside 0 to 11.
      return null;
   }
   
   public int getIndex()
   {
      return index;
   }
   
   /**
    * ORs the values together: WANDERN and RADFAHREN give 0x1 | 0x4 = 5, and an empty list gives 0.
    */
   public static int toInt(VectorNS<TourType> types)
   {
      int ret = 0;
      
      for (TourType cur : types)
      {
         ret |= cur.getValue();
      }
      return ret;
   }
   
   /**
    * Walks all in registration order, so 5 yields WANDERN then RADFAHREN; bits that match no type
    * are ignored.
    */
   public static VectorNS<TourType> fromInt(int value)
   {
      VectorNS<TourType> ret = new VectorNS<TourType>();
      
      for (TourType cur : all)
      {
         if ((cur.getValue() & value) != 0)
         {
            ret.add(cur);
         }
      }
      return ret;
   }
   
   public String getIcon()
   {
      return icon;
   }

   public String toString()
   {
      return name;
   }
   
   /**
    * false returns the four types up to SKITOUREN, and true returns the other eight.
    */
   public static TourType[] getTypes(boolean ext)
   {
      VectorNS<TourType> ret = new VectorNS<TourType>();
      

      for (TourType cur : all)
      {
         if (cur.ext == ext)
         {
            ret.add(cur);
         }
      }
      return ret.toArray(new TourType[ret.size()]);
   }
   
}
