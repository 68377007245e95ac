/*
 * Checked exception whose message is either given directly or produced by
 * StringHelper.replaceVariables from a text and parameters.
 */
package shared.onyx.util;

public class WmException extends Exception {

	public WmException(String errorstr, String[] params)
	{
		super(StringHelper.replaceVariables(errorstr, params));
	}
	
	public WmException(String errorstr, String param)
	{
		// Wraps the single parameter in a one-element array and delegates to the array
		// constructor.
		this(errorstr, new String[] { param });
	}
	
	public WmException(String errorstr)
	{		
		super(errorstr);
	}
	
}
