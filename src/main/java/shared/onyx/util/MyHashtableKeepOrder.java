/*
 * Records keys in first-insertion order in a Vector, so keys(), and the saves and toString built
 * on it, follow that order. keySet() returns an unordered HashSet copy.
 */
package shared.onyx.util;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class MyHashtableKeepOrder extends MyHashtable
{
  Vector mKeys = new Vector();
  
  @Override
  public void clear()
  {
    super.clear();
    mKeys.clear();
  }

  @Override
  public Object put(Object key, Object object)
  {
    Object ret;
    // Hashtable values are never null, so a null here means a new key, which is appended once.
    // Overwriting a key keeps its original position.
    if (get(key) == null)
    {
      ret = super.put(key, object);
      mKeys.addElement(key);
    }
    else
    {
      ret = super.put(key, object);
    }
    return ret;
  }

  @Override
  public Object remove(Object key)
  {
    mKeys.remove(key);
    return super.remove(key);
  }

  @Override
  public Enumeration<Object> keys()
  {
    return mKeys.elements();
  }

  @Override
  public Set<Object> keySet()
  {
    return new HashSet<Object>(mKeys);
  }
}
