/*
 * Drops the first argument and runs execapp.main with the rest, so the legacy commands receive
 * only the arguments after the first.
 */
package onyx.cli.actions;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import onyx.cli.actions.legacy.exec.execapp;
import onyx.cli.core.Action;
import onyx.cli.core.IToolAction;

@Action(name="legacy", description="Execute legacy commands")
public class ActionLegacy implements IToolAction
{
	@Override
	public void executeAction(String [] args) throws Exception
	{
		List<String> args2 = Arrays.stream(args).skip(1).collect(Collectors.toList());

		execapp.main( args2.toArray(new String[args2.size()]) );
	}
}
