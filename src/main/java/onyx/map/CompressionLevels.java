package onyx.map;

import java.util.HashMap;

/**
 * JPEG quality in percent per zoom level, parsed from the -q text: "50" (default for all levels),
 * "12=80,13=70" or "1=20,16=30,x=50" where x sets the default.
 */
public class CompressionLevels
{
	private HashMap<Integer, Integer> mLevels = new HashMap<Integer, Integer>();
	private Integer mDefault = null;

	public CompressionLevels(String spec)
	{
		for (String part : spec.split(","))
		{
			part = part.trim();
			int eq = part.indexOf('=');
			if (eq < 0)
			{
				mDefault = Integer.valueOf(part);
			}
			else
			{
				String key = part.substring(0, eq).trim();
				Integer value = Integer.valueOf(part.substring(eq + 1).trim());
				if (key.equalsIgnoreCase("x")) mDefault = value;
				else mLevels.put(Integer.valueOf(key), value);
			}
		}
	}

	/**
	 * The quality of the zoom level, else the default, else null.
	 */
	public Integer getCompression(int zoomLevel)
	{
		Integer ret = mLevels.get(zoomLevel);
		return ret != null ? ret : mDefault;
	}
}
