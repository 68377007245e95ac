package shared.onyx.sql;

import java.util.Map;
import java.util.Set;

/**
 * A set of typed values keyed by column name, as passed to IDatabase.insert and update. get
 * returns only String, Boolean, Number or byte[] values. The numeric getAs methods return null
 * when the key is missing or the value cannot be converted, so check the result before unboxing it
 * into a primitive, or a NullPointerException follows. getAsByteArray never converts from other
 * types. putNull stores the key with a null value, so the key counts in containsKey and size, and
 * update writes it as NULL.
 */
public interface IContentValues {
	/**
	 * Adds a value to the set.
	 * 
	 * @param key
	 *            the name of the value to put
	 * @param value
	 *            the data for the value to put
	 */
	void put(String key, String value);

	/**
	 * Adds all values from the passed in ContentValues.
	 * 
	 * @param other
	 *            the ContentValues from which to copy
	 */
	void putAll(IContentValues other);

	/**
	 * Adds a value to the set.
	 * 
	 * @param key
	 *            the name of the value to put
	 * @param value
	 *            the data for the value to put
	 */
	void put(String key, byte value);

	/**
	 * Adds a value to the set.
	 * 
	 * @param key
	 *            the name of the value to put
	 * @param value
	 *            the data for the value to put
	 */
	void put(String key, short value);

	/**
	 * Adds a value to the set.
	 * 
	 * @param key
	 *            the name of the value to put
	 * @param value
	 *            the data for the value to put
	 */
	void put(String key, int value);

	/**
	 * Adds a value to the set.
	 * 
	 * @param key
	 *            the name of the value to put
	 * @param value
	 *            the data for the value to put
	 */
	void put(String key, long value);

	/**
	 * Adds a value to the set.
	 * 
	 * @param key
	 *            the name of the value to put
	 * @param value
	 *            the data for the value to put
	 */
	void put(String key, double value);

	/**
	 * Adds a value to the set.
	 * 
	 * @param key
	 *            the name of the value to put
	 * @param value
	 *            the data for the value to put
	 */
	void put(String key, boolean value);

	/**
	 * Adds a value to the set.
	 * 
	 * @param key
	 *            the name of the value to put
	 * @param value
	 *            the data for the value to put
	 */
	void put(String key, byte[] value);

	/**
	 * Adds a null value to the set.
	 * 
	 * @param key
	 *            the name of the value to make null
	 */
	void putNull(String key);

	/**
	 * Returns the number of values.
	 * 
	 * @return the number of values
	 */
	int size();

	/**
	 * Remove a single value.
	 * 
	 * @param key
	 *            the name of the value to remove
	 */
	void remove(String key);

	/**
	 * Removes all values.
	 */
	void clear();

	/**
	 * Returns true if this object has the named value.
	 * 
	 * @param key
	 *            the value to check for
	 * @return {@code true} if the value is present, {@code false} otherwise
	 */
	boolean containsKey(String key);

	/**
	 * Gets a value. Valid value types are {@link String}, {@link Boolean},
	 * {@link Number} implementations, and {@code byte[]} implementations.
	 * 
	 * @param key
	 *            the value to get
	 * @return the data for the value
	 */
	Object get(String key);

	/**
	 * Gets a value and converts it to a String.
	 * 
	 * @param key
	 *            the value to get
	 * @return the String for the value
	 */
	String getAsString(String key);

	/**
	 * Gets a value and converts it to a Long.
	 * 
	 * @param key
	 *            the value to get
	 * @return the Long value, or null if the value is missing or cannot be
	 *         converted
	 */
	Long getAsLong(String key);

	/**
	 * Gets a value and converts it to an Integer.
	 * 
	 * @param key
	 *            the value to get
	 * @return the Integer value, or null if the value is missing or cannot be
	 *         converted
	 */
	Integer getAsInteger(String key);

	/**
	 * Gets a value and converts it to a Short.
	 * 
	 * @param key
	 *            the value to get
	 * @return the Short value, or null if the value is missing or cannot be
	 *         converted
	 */
	Short getAsShort(String key);

	/**
	 * Gets a value and converts it to a float
	 * 
	 * @param key
	 *            the value to get
	 * @return the {@code float} value, or {@code null} if it is missing or
	 *         cannot be converted
	 */
	Float getAsFloat(String key);

	/**
	 * Gets a value that is a byte array. Note that this method will not
	 * convert any other types to byte arrays.
	 * 
	 * @param key
	 *            the value to get
	 * @return the byte[] value, or null is the value is missing or not a byte[]
	 */
	byte[] getAsByteArray(String key);

	/**
	 * Returns a set of all of the keys and values
	 * 
	 * @return a set of all of the keys and values as Map.Entry objects
	 */
	Set<Map.Entry<String, Object>> valueSet();

	/**
	 * Returns a set of all of the keys
	 * 
	 * @return a set of all of the keys
	 */
	Set<String> keySet();


}
