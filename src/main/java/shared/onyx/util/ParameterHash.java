/*
 * Reads and writes parameter strings like "a=1;b=2;" with ';' or a chosen separator. The
 * constructors and fromString delegate to static helpers that work on any MyHashtable, and
 * toString formats the table back.
 */
package shared.onyx.util;

import java.util.Enumeration;

public class ParameterHash extends MyHashtable
{
  public ParameterHash()
  {
    super();
  }
  
  public ParameterHash(final String params)
  {
    super();
    fromString(params);
  }
  
  public ParameterHash(final String params, final char sep)
  {
    super();
    fromString(params, sep);
  }
  
  public void fromString(final String str)
  {
    ParameterHash.fillHashFromString(this, str);
  }
  
  public void fromString(final String str, final char sep)
  {
    ParameterHash.fillHashFromString(this, str, sep);
  }
  
  @Override
  public String toString()
  {
    return ParameterHash.createStringFromHash(this);
  }
  
  /**
   * 
   * @param ht gefüller Hash
   * @param str "key1=value1; key2=value2; ..."
   */
  public static void fillHashFromString(final MyHashtable ht, final String str)
  {
    fillHashFromString(ht, str, ';');
  }
  
  public static void fillHashFromString(final MyHashtable ht, final String str, final char sep)
  {
    // A null table or string changes nothing. Otherwise the table is cleared first, so only the
    // parsed pairs remain.
    if (ht == null || str == null)
    {
      return;
    }
    ht.clear();
    
    final String[] elems = StringHelper.split(str, sep, StringHelper.NO_LIMIT);
    String cur;
    for (int i = 0; i < elems.length; i++)
    {
      cur = elems[i];
      final String[] pair = StringHelper.split2(cur, '=');
      if (pair.length > 0)
      {
        // An element without a value part is stored with "" as its value. Nothing is trimmed, and
        // a repeated key keeps its last value.
        if (pair.length < 2)
        {
          ht.put(pair[0], "");
        }
        else
        {
          ht.put(pair[0], pair[1]);
        }
      }
    }
  }
  
  /**
   * 
   * @param ht Hashtable with strings (keys and values)
   * @return a string like "key1=wert1;key2=wert2;key3=wert3;"
   */
  public static String createStringFromHash(final MyHashtable ht)
  {
    final Enumeration<Object> myenum = ht.keys();
    final StringBuffer ret = new StringBuffer();
    while (myenum.hasMoreElements())
    {
      // Keys and values are cast to String, so other types throw ClassCastException. Each pair
      // ends with ';', and pairs follow keys() order.
      final String key = (String) myenum.nextElement();      
      ret.append(key);
      ret.append("=");
      ret.append((String) ht.get(key));
      ret.append(";");
    }
    return ret.toString();
  }
  
}
