/*
 * Prints help for one action. It finds the registered action whose name matches the argument,
 * ignoring case, throws if none does, and otherwise prints the action's description followed by
 * any additional help text.
 */
package onyx.cli.actions;

import onyx.cli.core.Action;
import onyx.cli.core.Parameter;
import onyx.cli.core.ToolActionBase;
import onyx.cli.core.impl.ToolActionInfo;

@Action(name="help", description="Help for a command")
public class ActionHelp extends ToolActionBase
{
	public void executeTyped(
		@Parameter(name="action", description="Name of the action") String actionName
		) throws Exception
	{
		ToolActionInfo actionInfo =
			getToolActionClasses().stream().filter(cur -> cur.getName().equalsIgnoreCase(actionName)).findFirst().orElse(null);
		
		if(actionInfo == null)
			throw new Exception("Unknown action '"+actionName+"'!");
		
		System.out.println(actionInfo.toString());
		
		String additionalInfo = actionInfo.getAdditionalHelpInfo();
		if(additionalInfo!=null)
			System.out.println(additionalInfo);
	}
}
