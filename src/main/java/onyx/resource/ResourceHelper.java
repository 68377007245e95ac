package onyx.resource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Opens the "res:" names of the shared code from the class path.
 */
public class ResourceHelper
{
	private ResourceHelper() {}

	/**
	 * "res:/a/b.pk" and "res:a/b.pk" both name the class path entry "a/b.pk". The content is read
	 * into memory, so available() gives its full length (Pk2FileRead sizes its buffer by it).
	 * Returns null when the resource is missing or cannot be read; never throws.
	 */
	public static InputStream getResourceAsStream(String name)
	{
		if (name == null)
			return null;
		if (name.startsWith("res:"))
			name = name.substring("res:".length());
		if (!name.startsWith("/"))
			name = "/" + name;

		try (InputStream in = ResourceHelper.class.getResourceAsStream(name))
		{
			if (in == null)
				return null;
			return new ByteArrayInputStream(in.readAllBytes());
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
