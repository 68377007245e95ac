package shared.onyx.sql;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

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
		Object value = mValues.get(key);
		if (value instanceof Number)
		{
			return Long.valueOf(((Number)value).longValue());
		}
		try
		{
			return value instanceof String ? Long.valueOf((String)value) : null;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public Integer getAsInteger(String key)
	{
		Object value = mValues.get(key);
		if (value instanceof Number)
		{
			return Integer.valueOf(((Number)value).intValue());
		}
		try
		{
			return value instanceof String ? Integer.valueOf((String)value) : null;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public Short getAsShort(String key)
	{
		Object value = mValues.get(key);
		if (value instanceof Number)
		{
			return Short.valueOf(((Number)value).shortValue());
		}
		try
		{
			return value instanceof String ? Short.valueOf((String)value) : null;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public Float getAsFloat(String key)
	{
		Object value = mValues.get(key);
		if (value instanceof Number)
		{
			return Float.valueOf(((Number)value).floatValue());
		}
		try
		{
			return value instanceof String ? Float.valueOf((String)value) : null;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public byte[] getAsByteArray(String key)
	{
		Object value = mValues.get(key);
		return value instanceof byte[] ? (byte[])value : null;
	}

	public Set<Map.Entry<String, Object>> valueSet()
	{
		return mValues.entrySet();
	}

	public Set<String> keySet()
	{
		return mValues.keySet();
	}

	public String toString()
	{
		return mValues.toString();
	}
}
