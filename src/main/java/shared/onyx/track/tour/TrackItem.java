/*
 * Encodes a tour's attributes as an underscore-separated name and parses it back. toUrl writes the
 * escaped name, type, difficulty, experience, altitude, length, duration, location as ddmmss
 * digits, flags and an optional id. fromUrl takes the same fields by position from the file-name
 * part of a path, and the string constructors run it at once to fill the public fields. Equality
 * and hashing go by mName, and updateDistanceFrom fills mDistance from mLocation.
 */
package shared.onyx.track.tour;

import shared.onyx.location.Coordinate;
import shared.onyx.util.StringHelper;

public class TrackItem 
{
   /**
    * Positions of the parts in the split string, read by the switch in fromUrl; toUrl appends the
    * fields in this same order.
    */
   private static final int NAME        = 0;
   private static final int TYPE        = 1;
   private static final int DIFFICULTY  = 2;
   private static final int EXPERIENCE  = 3;
   private static final int ALT         = 4;
   private static final int LENGTH      = 5;
   private static final int DURATION    = 6;
   private static final int LOCATION    = 7;
   private static final int FLAGS       = 8;
   private static final int ID          = 9;
   
   public static final int FLAG_FREE_TOUR   = 0x1;

   public String      mUrl;
   public String      mFromUrl;
   public String      mName;
   public Object      mOwner;
   public int         mType;
   public int         mTypeIdx;
   public int         mDifficulty;
   public int         mExperience;
   public int         mAlt;
   public int         mLength;
   public int         mDuration;
   public Coordinate  mLocation;
   public int         mFlags;
   public String      mId;
   
   public double      mDistance;
   
   /**
    * Parses the first argument as the encoded name; the second is only kept in mFromUrl.
    */
   public TrackItem(String name, String url)
   {
      super();
      fromUrl(name);
      mUrl = name;
      mFromUrl = url;
   }
   
   public TrackItem(String url)
   {
      super();
      fromUrl(url);
   }
   
   protected TrackItem()
   {
   }
   
   public void setFreeTour(boolean f)
   {
      if (f)
      {
         mFlags |= FLAG_FREE_TOUR;
      }
      else
      {
         mFlags &= ~FLAG_FREE_TOUR;
      }
   }
   
   public boolean isFreeTour()
   {
      return (mFlags & FLAG_FREE_TOUR) != 0;
   }
   
   public String toUrl()
   {
      StringBuffer sb = new StringBuffer();
      
      escapeString(sb, mName);
      sb.append('_');
      // mType holds one bit, so its position plus one is written: 0x0008 becomes 4, which fromUrl
      // turns back into 1 << 3.
      sb.append(int2bitpos(mType)+1);
      sb.append('_');
      sb.append(mDifficulty);
      sb.append('_');
      sb.append(mExperience);
      sb.append('_');
      sb.append(mAlt);
      sb.append('_');
      sb.append(mLength);
      sb.append('_');
      sb.append(mDuration);
      sb.append('_');
      // Latitude and longitude are written back to back with no separator; fromUrl splits them
      // again by fixed widths, taking the longitude's minutes and seconds from the end.
      toDdmmss(sb, mLocation.getLatitude());
      toDdmmss(sb, mLocation.getLongitude());
      sb.append('_');
      sb.append(cryptFlags(mFlags));
      
      if (mId != null)
      {
         sb.append('_');
         sb.append(mId);
      }
      
      return sb.toString();
   }
   
   // XORs the flags with the first two characters of the name; applying it twice restores the value.
   private int cryptFlags(int f)
   {
      // Names shorter than two characters leave the flags unchanged. For the name "Ab", flags 1
      // become 1 ^ 0x41 ^ 0x62 = 34, and 34 gives 1 back. A character above 127 casts to a
      // negative byte, so written flags can be negative.
      if (mName.length() >= 2)
      {
         byte b1 = (byte)mName.charAt(0);
         byte b2 = (byte)mName.charAt(1);
         f ^= b1;
         f ^= b2;
      }
      return f;
   }
   
   private void fromUrl(String url)
   {
      mUrl = url;
      
      // Keeps only the text between the last slash and the last dot, so
      // "a/Ab_1_0_0_0_0_0_471515113000_34.x" yields the bare fields; with a slash but no dot after
      // it, the whole string is split.
      int s = mUrl.lastIndexOf('/');
      int e = mUrl.lastIndexOf('.');
      String sub = url;
      if ((s != -1) && (e > s))
      {
         sub = mUrl.substring(s + 1, e);
      }
      else if ((s == -1) && (e != -1))
      {
         sub = mUrl.substring(0, e);
      }
      
      // Fewer parts leave the later fields at their defaults, and parts after the id are ignored;
      // Integer.parseInt throws NumberFormatException on a non-numeric part.
      String[] parts = StringHelper.split(sub, '_', 'c');
      for (int i=0; i < parts.length; i++)
      {
         String t = parts[i];
         switch (i)
         {
         case NAME:
            StringBuffer sb2 = new StringBuffer();
            unescapeString(sb2, t);
            mName = sb2.toString();
            break;
            
         case TYPE:
            mTypeIdx = Integer.parseInt(t)-1;
            mType = 1 << mTypeIdx;
            break;
            
         case DIFFICULTY:
            mDifficulty = Integer.parseInt(t);
            break;
            
         case EXPERIENCE:
            mExperience = Integer.parseInt(t);
            break;
            
         case ALT:
            mAlt = Integer.parseInt(t);
            break;
            
         case LENGTH:
            mLength = Integer.parseInt(t);
            break;
            
         case DURATION:
            mDuration = Integer.parseInt(t);
            break;
            
         case LOCATION:
            {
               // Rebuilds a separated form: "471515113000" becomes "47:15:15,11:30:00". Latitude
               // degrees take two digits, or three with a minus sign. The longitude's minutes and
               // seconds are counted from the end, so its degrees may have any width.
               StringBuffer sb = new StringBuffer(t);
               int o = (sb.charAt(0) == '-') ? 3 : 2;
               sb.insert(o, ':');
               o += 3;
               sb.insert(o, ':');
               o += 3;
               sb.insert(o, ',');
               sb.insert(sb.length() - 4, ':');
               sb.insert(sb.length() - 2, ':');
               mLocation = new Coordinate(sb.toString());
            }
            break;
            
         case FLAGS:
            // NAME is part 0, so mName is already set when cryptFlags undoes the XOR here.
            mFlags = cryptFlags(Integer.parseInt(t));
            break;

         case ID:
            mId = t;
            break;
         }
      }
   }
   
   /**
    * '_' would split fields and '.' would be read as the extension by fromUrl. These two, '+',
    * space, umlauts and ß therefore become '+' plus a code letter. ASCII letters and digits pass
    * through; any other character becomes "+b" and comes back as a space, and "Alm Weg" is written
    * "Alm+bWeg".
    */
   private static void escapeString(StringBuffer sb, String str)
   {
      int len = str.length();
      
      for (int i=0; i < len; i++)
      {
         char ch = str.charAt(i);
         if (ch == '\u00C4')
         {
            sb.append('+');
            sb.append('A');
         }
         else if (ch == '\u00E4')
         {
            sb.append('+');
            sb.append('a');
         }
         else
         if (ch == '\u00D6')
         {
            sb.append('+');
            sb.append('O');
         }
         else if (ch == '\u00F6')
         {
            sb.append('+');
            sb.append('o');
         }
         else if (ch == '\u00DC')
         {
            sb.append('+');
            sb.append('U');
         }
         else if (ch == '\u00FC')
         {
            sb.append('+');
            sb.append('u');
         }
         else if (ch == '\u00DF')
         {
            sb.append('+');
            sb.append('s');
         }
         else if (ch == ' ')
         {
            sb.append('+');
            sb.append('b');
         }
         else if (ch == '_')
         {
            sb.append('+');
            sb.append('l');
         }
         else if (ch == '+')
         {
            sb.append('+');
            sb.append('p');
         }
         else if (ch == '.')
         {
            sb.append('+');
            sb.append('d');
         }
         else if (
               (('A' <= ch) && (ch <= 'Z')) || 
               (('a' <= ch) && (ch <= 'z')) || 
               (('0' <= ch) && (ch <= '9')))
         {
            sb.append(ch);
         }
         else
         {
            sb.append('+');
            sb.append('b');
         }
      }      
   }
   
   /**
    * Each '+' consumes the next character as a code, and an unknown code is appended as itself. A
    * '+' at the very end makes charAt throw StringIndexOutOfBoundsException.
    */
   public static void unescapeString(StringBuffer sb, String str)
   {
      int len = str.length();
      
      for (int i=0; i < len; i++)
      {
         char ch = str.charAt(i);
         if (ch == '+')
         {
            ++i;
            ch = str.charAt(i);
            switch (ch)
            {
            case 'o' : sb.append('ö');  break;
            case 'O' : sb.append('Ö');  break;
            case 'a' : sb.append('ä');  break;
            case 'A' : sb.append('Ä');  break;
            case 'u' : sb.append('ü');  break;
            case 'U' : sb.append('Ü');  break;
            case 's' : sb.append('ß');  break;
            case 'l' : sb.append('_');  break;
            case 'b' : sb.append(' ');  break;
            case 'p' : sb.append('+');  break;
            case 'd' : sb.append('.');  break;
            default  : sb.append(ch); break;
            }
         }
         else
         {
            sb.append(ch);
         }
      }      
   }
   
   /**
    * Shifts right until one bit is left, giving the position of the highest set bit: 8 gives 3, 6
    * gives 2 and 1 gives 0. Negative input returns 0, and zero throws.
    */
   private static int int2bitpos(int value)
   {
      int cnt = 0;
      
      if (value < 0) { return 0; }
      
      while (value != 1) 
      {
         if (value == 0)
         {
            throw new IllegalArgumentException("int2bytepos - Ungültiger Wert " + value);
         }
         value = (value >> 1);
         cnt++;
      }

      return cnt;
   }
   
   /**
    * Each part is padded to two digits, and fractions are truncated, not rounded: 47.2542 gives
    * "471515" and -11.5 gives "-113000". Degrees of 100 or more take three digits.
    */
   private static void toDdmmss(StringBuffer sb, double value)
   {
      String sign = "";
      
      if (value < 0.0) 
      {
         sign  = "-";
         value = -1.0 * value;
      }
      
      int dd = (int)value;
      int mm = (int)((value - dd) * 60.0);
      int ss = (int)(((value - dd) * 60.0 - mm) * 60.0);
      
      sb.append(sign);
      
      if (dd < 10)
      {
         sb.append('0');
      }
      sb.append(dd);
      
      if (mm < 10)
      {
         sb.append('0');
      }
      sb.append(mm);
      
      if (ss < 10)
      {
         sb.append('0');
      }
      sb.append(ss);
   }

   @Override
   public String toString()
   {
      // Duration minutes are split without padding, so 135 shows "2.15" but 125 shows "2.5".
      return "Schwierikeit:" + (mDifficulty + 1) + " Dauer(h):" + (mDuration/60) + "." +
         (mDuration % 60) + " Höhe(m):" + mAlt;
   }

   public void updateDistanceFrom(Coordinate coord)
   {
      mDistance = 0.0;
      if ((coord != null) && (mLocation != null))
      {
         mDistance = coord.distance(mLocation);
      }
   }
   
   @Override
   public boolean equals(Object another) 
   {
	   // A null name never compares equal, and an argument of another type throws
	   // ClassCastException from the cast.
	   return mName != null && mName.equals(((TrackItem)another).mName);
   }
   
   @Override
   public int hashCode() 
   {
	   return mName != null ? mName.hashCode() : 0;
   }
}
