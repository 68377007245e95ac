package shared.onyx.json;

/**
 * org.json's JSONArray whose nested objects come back as the shared JSONObject.
 */
public class JSONArray extends org.json.JSONArray
{
	public JSONArray()
	{
		super();
	}

	public JSONArray(String source)
	{
		super(source);
	}

	@Override
	public JSONObject getJSONObject(int index)
	{
		org.json.JSONObject value = super.getJSONObject(index);
		if (value instanceof JSONObject)
		{
			return (JSONObject)value;
		}
		JSONObject ret = new JSONObject(value.toString());
		super.put(index, ret);
		return ret;
	}
}
