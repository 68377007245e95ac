/*
 * Hands out sequential Integer ids starting at 1 and maps them back, keeping two HashMaps in step
 * under one lock. An object equal to one seen before gets its earlier id. Entries are never
 * removed, and toObj returns null for an unknown id.
 */
package shared.onyx.util;

import java.util.HashMap;

public class Object2Id<T >
{
  private Object lock = new Object();
  private int nextId = 1;
  private HashMap<Integer, T> id2Object = new HashMap<Integer, T>();
  private HashMap<T, Integer> object2id = new HashMap<T, Integer>();

 public Integer toId(T obj)
  {
    synchronized (lock)
    {
      Integer ret = object2id.get(obj);
      if (ret != null)
      {
        return ret;
      }
      else
      {
        int newId = nextId;
        nextId++;
        id2Object.put(Integer.valueOf(newId), obj);
        object2id.put(obj, Integer.valueOf(newId));
        return Integer.valueOf(newId);
      }
    }
  }

 public T toObj(Integer id)
  {
    synchronized (lock)
    {
      return id2Object.get(id);
    }
  }
}
