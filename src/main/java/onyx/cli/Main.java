/*
 * Sets ToolActionInfo.JAR_NAME from the jar that holds this class, then hands the arguments to
 * ToolActionBase.executeToolAction; any exception is printed, followed by the usage line and the
 * list of operations.
 */
package onyx.cli;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import onyx.cli.core.ToolActionBase;
import onyx.cli.core.impl.ToolActionInfo;

public class Main
{
	public static void main(String[] args)
	{
		try
		{
			ToolActionInfo.JAR_NAME = getJarName(Main.class);
			
			ToolActionBase.executeToolAction(args);
		}
		catch(Exception e)
		{
			System.out.println("ERROR: "+e);
			System.out.println("");
			showHelp();
		}
	}
	
	private static void showHelp()
	{
		try
		{
			System.out.println("Usage: java -jar onyx.tool.jar {action} [Parameters] [Options]");
			ToolActionBase.showOperations("   ", System.out);
		}		
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private static String getJarName(Class<?> cls)
	{
		URL location = cls.getResource('/' + cls.getName().replace('.', '/') + ".class");
		
		String loc = location.getFile();
		
		// Takes the path segment that ends in jar, so
		// "file:/opt/onyx.tool.jar!/onyx/cli/Main.class" gives "onyx.tool.jar"; a location with no
		// such segment, such as a class folder, gives null.
		Pattern regex = Pattern.compile(".*/([^/]+.jar).*");
		
		Matcher m = regex.matcher(loc);
		if(m.matches())
			return m.group(1);

		return null;
	}
}
