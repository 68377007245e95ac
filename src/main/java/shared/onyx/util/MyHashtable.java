/*
 * Stores settings in a java.util.Hashtable and adds typed reads, "Key=Value; ..." parsing, and
 * line-based saving and loading. Getters come in pairs. The *Throw variants raise a
 * RuntimeException when a key is absent or its value does not parse. The others fall back to an
 * empty string, zero, false or a caller default. toString and the saves without a key list walk
 * keys(), while processValues and removeKeysStartingWith walk keySet(), so a subclass that
 * overrides those two methods controls the order and the keys they see.
 */
package shared.onyx.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import shared.onyx.io.BufferedReader2;
import shared.onyx.langjava.StringTable;

/**
 * Wrapper which uses a Hashtable internally to store the values.
 */
public class MyHashtable
{
  private Hashtable hashtable;

  public MyHashtable(final int init_capacity)
  {
    this.hashtable = new Hashtable(init_capacity);
  }

  public MyHashtable()
  {
    this.hashtable = new Hashtable();
  }
  
  /**
   * Erzeugt eine Hashtable
   * @param str "Key1=Value1; Key2=Value2; ..."
   */
  public MyHashtable(final String str)
  {
    this.hashtable = new Hashtable();    
    // Parts split at ';' with a limit of 999 are skipped when blank. Every other part goes through
    // setValueString, so a malformed part makes the constructor throw IllegalArgumentException,
    // and a repeated key keeps its last value.
    final String[] parts = StringHelper.split(str, ';', 999);
    for (int i=0 ; i<parts.length ; i++)
    {
      if (parts[i].trim().length() > 0)
      {
        setValueString(parts[i]);
      }
    }
  }

  public void processValues(IFunction1<String, String> processor)
  {
    // Values are cast to String, so a non-string value throws ClassCastException, and Hashtable
    // rejects a null result from the processor. Only existing keys are overwritten, so the table
    // does not change shape while its key set is being iterated.
    for (Object key : keySet())
    {
      String value = (String) this.get(key);
      hashtable.put(key, processor.getValue(value));
    }
  }
  
  /**
   *
   * @param key An object
   * @param value An object
   * @return previous value or null
   */
  public Object put(final Object key, final Object value)
  {
    return this.hashtable.put(key, value);
  }

  /**
   *
   * @param key An object
   * @return value or null
   */
  public Object get(final Object key)
  {
    return this.hashtable.get(key);
  }

  public void putTyped(final String key, final String value)
  {
    this.put(key, value);
  }

  public String getThrow(final String name)
    // wirft Exception, wenn nicht vorhanden
  {
    final Object obj = this.get(name);
    if (obj == null)
    {
      throw new RuntimeException(StringTable.mProperty+" \"" + name + "\" "+StringTable.mNotFound+"!");
    }    
    return obj.toString();
  }
  
  /**
   *
   * @param name Property name
   * @return the value as string, empty string if not found
   */
  public String getString(final String name)
  {
    final Object obj = this.get(name);
    if (obj == null)
    {
      return "";
    }
    return obj.toString();
  }

  public boolean contains(final String name)
  // prüft, ob name vorhanden, ob der Wert nicht "" ist, spielt
  // dabei keine Rolle
  {
    final Object obj = this.get(name);

    if (obj != null)
    {
      return true;
    }
    return false;
  }

  //dezimal oder speziell hex
  private static int parseInt(String val)
  {
    // "#ff" and "0xff" are both read in base 16 and give 255, and anything else is read as
    // decimal. Bad text, or a value beyond the int range, throws NumberFormatException, which the
    // callers turn into an exception or a default.
    if (val.startsWith("#"))
    {
      return Integer.parseInt(val.substring(1), 0x10);
    }
    if (val.startsWith("0x"))
    {
      return Integer.parseInt(val.substring(2), 0x10);
    }
    return Integer.parseInt(val);
  }
  
  public int getIntThrow(final String name)
    // wirft Exception, wenn keine Zahl
  {
    final String val = this.getThrow(name);    
    try
    {
      return parseInt(val);
    }
    catch(Exception e)
    {
      throw new RuntimeException(StringTable.mProperty + " \"" + name + "\" "+StringTable.mNotAWholeNumber+"!");
    }
  }
  
  /**
   *
   * @param name Property name
   * @return the value as int, 0 if not found or not a number
   */
  public int getInt(final String name)
  {
    return getInt(name, 0);
  }
  
  public int getInt(final String name, final int defaultValue)
  {
    // An absent key comes back from getString as "", so absent, empty and unparsable values all
    // give defaultValue, while "0x10" gives 16.
    final String val = this.getString(name);
    if (val == null || val.length() == 0)
    {
      return defaultValue;
    }
    try
    {
      return parseInt(val);
    }
    catch (final Exception e)
    {
      return defaultValue;
    }
  }

  /**
   *
   * @param name Property name
   * @return the value as boolean, false if not found or not equal to "true" (ignoring case)
   */
  public boolean getBool(final String name)
  {
    final String val = this.getString(name);
    if (val == null)
    {
      return false;
    }
    if (val.length() == 0)
    {
      return false;
    }
    // "TRUE" gives true, while "1", "yes" or " true" give false.
    return val.toLowerCase().equals("true");
  }

  public long getLongThrow(final String name)
    // wirft Exception, wenn keine Zahl
  {
    final String val = this.getThrow(name);
    try
    {
      return Long.parseLong(val);
    }
    catch(Exception e)
    {
      throw new RuntimeException(StringTable.mProperty + " \"" + name + "\" "+StringTable.mNotAWholeNumber+"!");
    }
  }
  
  public long getLong(final String name)
  {
    // Only decimal text is read here, unlike the int getters, so "0x10" gives 0 and fails in
    // getLongThrow. Absent, empty or unparsable values also give 0.
    final String val = this.getString(name);
    if (val == null)
    {
      return 0;
    }
    if (val.length() == 0)
    {
      return 0;
    }
    try
    {
      return Long.parseLong(val);
    }
    catch (final Exception e)
    {
      return 0;
    }
  }
  
  public float getFloatThrow(final String name)
    // wirft Exception, wenn keine Nummer
  {
    final String val = this.getThrow(name);    
    try
    {
      return Float.parseFloat(val);
    }
    catch(Exception e)
    {
      throw new RuntimeException(StringTable.mProperty + " \"" + name + "\" "+StringTable.mNotANumber);
    }
  }
  
  public double getDoubleThrow(final String name)
    // wirft Exception, wenn keine Nummer
  {
    final String val = this.getThrow(name);    
    try
    {
      return Double.parseDouble(val);
    }
    catch(Exception e)
    {
      throw new RuntimeException(StringTable.mProperty + " \"" + name + "\" "+StringTable.mNotANumber);
    }
  }
  
  public double getDouble(final String name, final double defaultValue)
  {
    final String val = this.getString(name);
    if (val == null || val.length() == 0)
    {
      return defaultValue;
    }
    try
    {
      return Double.parseDouble(val);
    }
    catch (final Exception e)
    {
      return defaultValue;
    }
  }
  
  public int getColorValueThrow(final String name) throws Exception
    // wirft Exception, wenn keine Zahl
  {
    // A missing key fails in getThrow. Otherwise the text goes to StringHelper.hexColor2int, and
    // any failure there propagates.
    final String val = this.getThrow(name);
    return StringHelper.hexColor2int(val);
  }
  
  /**
   * Hash wird vorher nicht geleert!
   * @param key_and_value "Key=Value"
   */
  public void setValueString(final String key_and_value)
  {
    final String[] parts = StringHelper.split2(key_and_value, '=');
    if (parts.length != 2)
    {
      throw new IllegalArgumentException("MyHashtable.setValueString(\""+key_and_value+"\") missing \"=\"?");
    }
    // Only the key is trimmed; the value keeps any surrounding spaces.
    this.put(parts[0].trim(), parts[1]);
  }
  
  public Enumeration keys()
  {
    return this.hashtable.keys();
  }

  public void clear()
  {
    this.hashtable.clear();
  }

 public boolean containsKey(Object key)
  {
    return this.hashtable.containsKey(key);
  }

  public Set keySet()
  {
    return this.hashtable.keySet();
  }

 public int size()
  {
    return this.hashtable.size();
  }

 public Object remove(Object key)
  {
    return this.hashtable.remove(key);
  }

  public VectorNS<Object> removeKeysStartingWith(String startPattern)
  {
    // Matches are collected first and removed afterwards, because removing while iterating the
    // base table's live key set view would throw ConcurrentModificationException. Keys are matched
    // through toString, and an empty pattern removes every key.
    final VectorNS<Object> matchedKeys = new VectorNS<Object>();
    for (Object key : keySet())
    {
      if (key.toString().startsWith(startPattern))
      {
        matchedKeys.add(key);
      }
    }
    for (Object key : matchedKeys)
    {
      this.remove(key);
    }
    return matchedKeys;
  }
  
  public void save(PrintStream pstream) throws IOException
  {
    final Enumeration<Object> keys_emum = this.keys();
    while (keys_emum.hasMoreElements())
    {
      final Object key = keys_emum.nextElement();
      pstream.println(key + "=" + this.get(key));
      // PrintStream records write errors instead of throwing, so checkError after each line turns
      // a failure into an IOException and stops the save.
      if (pstream.checkError())
      {
        throw new IOException("Hash writing error!");
      }
    }
  }
  
  @Override
  public String toString()
  {
    final StringBuffer sb = new StringBuffer();
    final Enumeration<Object> keys_emum = this.keys();
    while (keys_emum.hasMoreElements())
    {      
      final Object key = keys_emum.nextElement();
      // Every entry is prefixed with CRLF and ends with ';', so the output starts with a line
      // break, and an empty table gives "".
      sb.append("\r\n" + key + "=" + this.get(key)+";");
    }
    return sb.toString();
  }

  public void save(OutputStreamWriter writer) throws IOException
  {
    // Lines end in CRLF and nothing is flushed here, so callers must flush or close the writer.
    final Enumeration<Object> keys_emum = this.keys();
    while (keys_emum.hasMoreElements())
    {
      final Object key = keys_emum.nextElement();
      final String line = key+"=" + this.get(key);
      writer.write(line, 0, line.length());
      writer.write("\r\n", 0, 2);
    }
  }

  public void save(OutputStreamWriter writer, VectorNS<String> propsOrdered) throws IOException
  {
    // Writes only the listed keys, in list order. A listed key that is absent is written as
    // key=null through string concatenation.
    for (String key : propsOrdered)
    {
      final String line = key+"=" + this.get(key);
      writer.write(line, 0, line.length());
      writer.write("\r\n", 0, 2);
    }
  }
  
  public byte[] saveToBytes(String encoding) throws Exception
  {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    OutputStreamWriter writer = (encoding!=null) ? new OutputStreamWriter(os, encoding) : new OutputStreamWriter(os);
    save(writer);
    // OutputStreamWriter buffers encoded bytes, so without this flush toByteArray could miss the
    // tail. A null encoding uses the platform default charset.
    writer.flush();
    return os.toByteArray();
  }
  
  public MyHashtable load(final InputStream dis) throws Exception
  {
    load(dis, null);
    return this;
  }
  
  public void load(final InputStream dis, VectorNS<String> propertiesOrdered) throws Exception
  {
    load(new InputStreamReader(dis, "ISO-8859-1"), propertiesOrdered);
  }

  public void load(final InputStreamReader reader, VectorNS<String> propertiesOrdered) throws Exception
  {
    final BufferedReader2 br = new BufferedReader2(reader);
    
    // Pairs are added until readProperty returns null, and the table is not cleared first, so
    // loaded keys overwrite existing ones and other keys remain. When propertiesOrdered is given,
    // it receives each key in read order, including repeats, which save(writer, list) can replay.
    String[] p = br.readProperty();
    while (p != null)
    {
      if (propertiesOrdered != null) propertiesOrdered.addElement(p[0]);
      this.put(p[0], p[1]);
      p = br.readProperty();
    }
  }
}
