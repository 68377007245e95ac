package shared.onyx.util;

/**
 * The java.util tokenizer under the name the shared code imports.
 */
public class StringTokenizer extends java.util.StringTokenizer
{
	public StringTokenizer(String str, String delim)
	{
		super(str, delim);
	}
}
