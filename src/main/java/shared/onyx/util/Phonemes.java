/*
 * Turns names into rough phonetic keys and scores how alike two names are. fromString lowercases
 * the text and maps separators to spaces. It then replaces a few German words and accented
 * letters, merges letters that sound alike and collapses doubled letters, in an order where later
 * rules rely on earlier ones. similarity builds keys for both names with spaces removed, drops the
 * inn word and compares the common start and end of the keys.
 */
package shared.onyx.util;

public class Phonemes
{
  /**
   * Ersetzt Trennzeichen: '-', '.', '/' und "'" durch ' '
   */
  private static String consolidateWhiteSpaceChars(String str)
  {
    if (str != null)
    {
      str = str.replace('-', ' ');
      str = str.replace('.', ' ');
      str = str.replace('/', ' ');
      str = str.replace('\'', ' ');
    }
    return str;
  }
  
  /**
   * Ersetzt Trennzeichen: '-', '.', '/' und "'" durch ' ' 
   * und entfernt alle Leerzeichen aus dem String
   */
  private static String consolidateAndStripWhiteSpaceChars(String str)
  {
    if (str != null)
    {
      str = consolidateWhiteSpaceChars(str);
      str = str.replaceAll(" ", "");
    }
    return str;
  }

  public static String fromString(String str)
  {
    // A null or empty string is returned unchanged.
    String p = str;
    if (str != null && str.length() > 0)
    {
      p = p.toLowerCase();
      
      p = consolidateWhiteSpaceChars(p);

      p = p.replaceAll("`", ""); 
      p = p.replaceAll("'", "");
      // deutsch
      p = p.replaceAll("hütte", "alm");
      // The inn synonyms are mapped to one word before the letter rules run, so they all end up as
      // the same key.
      p = p.replace("gasthof", "gasthaus");
      p = p.replace("wirtshaus", "gasthaus");
      p = p.replace("restaurant", "gasthaus");
      p = p.replace('à', 'a');
      p = p.replace('á', 'a');
      p = p.replace('é', 'e');
      p = p.replace('ó', 'o');
      p = p.replace('ú', 'u');
      p = p.replace('č', 'c');
      p = p.replace('ç', 'c');
      p = p.replace('ś', 's');
      p = p.replace('ż', 'z');
      
      // sankt
      p = p.replaceAll("sankt ", "st ");
      p = p.replaceAll("saint ", "st ");
      p = p.replaceAll("st. ", "st ");

      // Doppel-Buchstabenkombinationen
      p = p.replaceAll("äu", "eu");
      p = p.replaceAll("oi", "eu");
      p = p.replaceAll("oy", "eu");

      // Buchstaben
      p = p.replace('ž', 'z');
      p = p.replaceAll("zz", "z");
      // "zz" is collapsed before 'z' becomes "ts", so "pizza" gives "pitsa" rather than "pitstsa".
      p = p.replaceAll("z", "ts");
      
      // 'd' becomes 't' before the "tt" rule runs, so "dd" and "dt" both end as a single 't'.
      p = p.replace('d', 't');
      p = p.replace("dt", "t");
      p = p.replaceAll("th", "t");
      p = p.replaceAll("tt", "t");
      p = p.replaceAll("nn", "n");
      
      p = p.replace('š', 's');
      p = p.replace('ß', 's');
      p = p.replaceAll("sch", "s");
      p = p.replaceAll("sh", "s");
      p = p.replaceAll("ss", "s");
      
      p = p.replaceAll("ah", "a");
      p = p.replaceAll("aa", "a");
      p = p.replaceAll("rh", "r");
      p = p.replaceAll("rr", "r");
      p = p.replaceAll("el", "l");
      p = p.replaceAll("ll", "l");
      
      p = p.replaceAll("öh", "ö");
      p = p.replace('v', 'f');
      p = p.replaceAll("ph", "f");
      p = p.replaceAll("ff", "f");
      p = p.replaceAll("gh", "g");
      p = p.replaceAll("gg", "g");
      // 'g' turns into 'k' before the "ck" and "kk" rules, so "gg", "ck" and "kg" all end as one
      // 'k'. 'b' to 'p' before "pp" works the same way.
      p = p.replace('g', 'k');
      p = p.replaceAll("ck", "k");
      p = p.replaceAll("kk", "k");
      p = p.replaceAll("mm", "m");
      p = p.replaceAll("bb", "b");
      p = p.replace('b', 'p');
      p = p.replaceAll("pp", "p");

      // Vokale
      p = p.replaceAll("ei", "ai");
      p = p.replaceAll("ieh", "i");
      p = p.replaceAll("ie", "i");
      
      p = p.replaceAll("ih", "i");
      p = p.replace('y', 'i');
      p = p.replaceAll("ii", "i");
      
      p = p.replaceAll("eh", "e");
      p = p.replaceAll("ee", "e");
      p = p.replaceAll("uh", "u");
      p = p.replaceAll("ou", "u");
      p = p.replaceAll("uu", "u");
      
      p = p.replaceAll("üh", "ü");

      p = p.replaceAll("eau", "o");
      p = p.replaceAll("oh", "o");
      p = p.replaceAll("oo", "o");

      // Konsonanten
      p = p.replaceAll("x", "ks");
      p = p.replaceAll("ff", "f");
      p = p.replaceAll("qu", "q");
      p = p.replaceAll("wh", "w");
      
      // Klammerausdruck am Ende entfernen
      int i = p.lastIndexOf('(');
      // Only a bracket group that closes the string and does not start it is removed. "alm (nur)"
      // becomes "alm", while "(nur) alm" and "alm (nur) x" stay as they are.
      if (i > 0)
      {
        final int j = p.indexOf(')', i);
        if (j == (p.length()-1)) // zu Ende
        {
          p = p.substring(0, i).trim();
        }        
      }
    }
    return p;
  }

  static int c = 0;
  
  public static double similarity(final String name1, final String name2)
  {
    // Two nulls count as equal and score 1, and one null counts as unrelated and scores 0. Names
    // starting with "{o" always score 0.
    if (name1 == null || name2 == null) return (name1 == name2) ? 1 : 0;
    if (name1.startsWith("{o") || name2.startsWith("{o")) return 0;
    
    double similarity = 0.0;    
    
    // Separators and spaces are removed before the keys are built, so "Alm-Hof" and "Almhof" get
    // the same key.
    final String p1 = Phonemes.fromString(consolidateAndStripWhiteSpaceChars(name1));
    final String p2 = Phonemes.fromString(consolidateAndStripWhiteSpaceChars(name2));
    
    // "gasthaus" (phonetisch "kastaus") immer entfernen
    String p1xx = p1.replaceAll("kastaus","");
    String p2xx = p2.replaceAll("kastaus","");
    
    // Länge des gemeinsamen Anfangs
    int beginning = 0;
    
    for (int i = beginning ; i < p1xx.length() && i < p2xx.length() ; ++i)
    {
      if (p1xx.charAt(i) == p2xx.charAt(i)) ++beginning;
      else break;
    }
 
    // The end indexes walk backwards while characters match, but never below the common prefix, so
    // no letter is counted twice. "aa" against "a" has a prefix of 1 and no further suffix match,
    // giving 1 of 2, which is 0.5.
    int end1 = p1xx.length()-1;
    int end2 = p2xx.length()-1;

    // gemeinsames Ende, ohne den gemeinsamen Anfang zu überlappen
    while(end1 >= beginning && end2 >= beginning)
    {
      if (p1xx.charAt(end1) == p2xx.charAt(end2)) {--end1;--end2;}
      else
          break;
    }
    
    // For "abcd" against "abxd": beginning 2, end 1, sameLen 3, pLen 4, similarity 0.75. Two
    // keys that both end up empty are equal and score 1.
    final int end = p1xx.length()-1-end1;
    final int sameLen = beginning+end;
    final double pLen = Math.max(p1xx.length(), p2xx.length());
    final double difference = pLen-sameLen;
    similarity = pLen == 0 ? 1.0 : (1.0 - (double) (difference/pLen));
    
    return similarity;
  }
}
