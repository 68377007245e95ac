/*
 * Base for two-argument commands: both names are registered for the count check, the strings are
 * converted in order to TArgument1 and TArgument2 through their String constructors, and the typed
 * execute receives the results.
 */
package onyx.cli.actions.legacy.commandline;

public abstract class CommandLineCommand2<TArgument1,TArgument2> extends CommandLineCommand {
  public CommandLineCommand2(String command, String description, String argument1Name, String argument2Name) {
    super(command,description, new String[] {argument1Name, argument2Name});
  }    
  
  protected abstract void execute(TArgument1 argument1, TArgument2 argument2) throws Exception;
  
  @SuppressWarnings("unchecked")
  @Override
  public void execute(String[] argumentValues) throws Exception {
    Object[] convertedValues = createFromStringMulti(argumentValues);
    execute(((TArgument1)convertedValues[0]),((TArgument2)convertedValues[1]));    
  }
}
