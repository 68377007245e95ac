package shared.onyx.json;

/**
 * org.json's JSONObject with a dirty flag: every put or remove sets it, MapObject and MetaInfo
 * reset it after writing the properties back. Nested objects and arrays come back as the shared
 * types. getString is lenient: any non-null value is returned as its text.
 */
public class JSONObject extends org.json.JSONObject
{
	private boolean mMapDirty;

	public JSONObject()
	{
		super();
	}

	public JSONObject(String source)
	{
		super(source);
		mMapDirty = false;
	}

	public boolean isMapDirty()
	{
		return mMapDirty;
	}

	public void setMapDirty(boolean mapDirty)
	{
		mMapDirty = mapDirty;
	}

	@Override
	public org.json.JSONObject put(String key, Object value)
	{
		super.put(key, value);
		mMapDirty = true;
		return this;
	}

	@Override
	public Object remove(String key)
	{
		mMapDirty = true;
		return super.remove(key);
	}

	@Override
	public String getString(String key)
	{
		return get(key).toString();
	}

	@Override
	public JSONObject getJSONObject(String key)
	{
		org.json.JSONObject value = super.getJSONObject(key);
		if (value instanceof JSONObject)
		{
			return (JSONObject)value;
		}
		JSONObject ret = new JSONObject(value.toString());
		super.put(key, ret);
		return ret;
	}

	@Override
	public JSONArray getJSONArray(String key)
	{
		org.json.JSONArray value = super.getJSONArray(key);
		if (value instanceof JSONArray)
		{
			return (JSONArray)value;
		}
		JSONArray ret = new JSONArray(value.toString());
		super.put(key, ret);
		return ret;
	}
}
