/*
 * Maps string keys to values in a HashMap; add stores a value under its key, replacing any earlier
 * entry, and returns it.
 */
package shared.onyx.json;

import java.util.HashMap;

class EntityCache<T> {
    private HashMap<String, T> mEntityCache = new HashMap<String, T>();

    public T get(String key) {
        return mEntityCache.get(key);
    }

    public T add(String key, T newValue) {

        mEntityCache.put(key, newValue);
        return newValue;
    }
}
