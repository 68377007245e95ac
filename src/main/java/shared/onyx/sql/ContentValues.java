/*
 * Stores column values keyed by column name and boxes each primitive into its wrapper, so one map
 * holds every type. The getAs* readers convert the values back. They accept a stored String or a
 * different number type, and they return null instead of throwing when a value does not fit.
 */
package shared.onyx.sql;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * IContentValues on a LinkedHashMap: keeps the insertion order (SQL text and bound values walk
 * keySet() in the same order) and null values.
 */
public class ContentValues implements IContentValues
{
	private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<String, Object>();

	public ContentValues()
	{
	}

	public void put(String key, String value)
	{
		// Putting a key that is already present replaces its value but keeps its first position,
		// because LinkedHashMap orders entries only by their first insertion.
		mValues.put(key, value);
	}

	public void putAll(IContentValues other)
	{
		for (Map.Entry<String, Object> e : other.valueSet())
		{
			mValues.put(e.getKey(), e.getValue());
		}
	}

	public void put(String key, byte value)
	{
		mValues.put(key, Byte.valueOf(value));
	}

	public void put(String key, short value)
	{
		mValues.put(key, Short.valueOf(value));
	}

	public void put(String key, int value)
	{
		mValues.put(key, Integer.valueOf(value));
	}

	public void put(String key, long value)
	{
		mValues.put(key, Long.valueOf(value));
	}

	public void put(String key, double value)
	{
		mValues.put(key, Double.valueOf(value));
	}

	public void put(String key, boolean value)
	{
		mValues.put(key, Boolean.valueOf(value));
	}

	public void put(String key, byte[] value)
	{
		mValues.put(key, value);
	}

	public void putNull(String key)
	{
		// The key stays present with a null value: containsKey returns true while get returns
		// null, unlike remove, which drops the key.
		mValues.put(key, null);
	}

	public int size()
	{
		return mValues.size();
	}

	public void remove(String key)
	{
		mValues.remove(key);
	}

	public void clear()
	{
		mValues.clear();
	}

	public boolean containsKey(String key)
	{
		return mValues.containsKey(key);
	}

	public Object get(String key)
	{
		return mValues.get(key);
	}

	public String getAsString(String key)
	{
		Object value = mValues.get(key);
		return value != null ? value.toString() : null;
	}

	public Long getAsLong(String key)
	{
		return getAsNumber(key, Number::longValue, Long::valueOf);
	}

	public Integer getAsInteger(String key)
	{
		return getAsNumber(key, Number::intValue, Integer::valueOf);
	}

	public Short getAsShort(String key)
	{
		// Narrowing keeps only the low 16 bits, so a stored Integer 70000 comes back as 4464.
		return getAsNumber(key, Number::shortValue, Short::valueOf);
	}

	public Float getAsFloat(String key)
	{
		return getAsNumber(key, Number::floatValue, Float::valueOf);
	}

	/**
	 * A number converts, a String parses; anything else, a missing key or an unparsable text is null.
	 */
	private <T> T getAsNumber(String key, Function<Number, T> convert, Function<String, T> parse)
	{
		Object value = mValues.get(key);
		if (value instanceof Number)
		{
			// A Boolean or a byte array is neither a Number nor a String, so it gives null.
			return convert.apply((Number)value);
		}
		try
		{
			return value instanceof String ? parse.apply((String)value) : null;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public byte[] getAsByteArray(String key)
	{
		Object value = mValues.get(key);
		// Returns the stored array itself, so writes into it change the value held here.
		return value instanceof byte[] ? (byte[])value : null;
	}

	public Set<Map.Entry<String, Object>> valueSet()
	{
		// A live view of the map: an entry removed through it leaves the map too.
		return mValues.entrySet();
	}

	public Set<String> keySet()
	{
		return mValues.keySet();
	}
}
