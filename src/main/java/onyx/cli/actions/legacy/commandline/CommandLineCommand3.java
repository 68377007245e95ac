/*
 * Base for three-argument commands: the three names fix the expected count, and execute(String[])
 * converts the strings in order to TArgument1 through TArgument3 with their String constructors
 * before calling the typed execute. Subclasses must bind all three type arguments to concrete
 * classes.
 */
package onyx.cli.actions.legacy.commandline;

public abstract class CommandLineCommand3<TArgument1,TArgument2,TArgument3> extends CommandLineCommand {
  public CommandLineCommand3(String command, String description, String argument1Name, String argument2Name, String argument3Name) {
    super(command,description, new String[] {argument1Name, argument2Name, argument3Name});
  }    

  protected abstract void execute(TArgument1 argument1, TArgument2 argument2, TArgument3 argument3) throws Exception;
  
  @SuppressWarnings("unchecked")
  @Override
  public void execute(String[] argumentValues) throws Exception {
    Object[] convertedValues = createFromStringMulti(argumentValues);
    execute(((TArgument1)convertedValues[0]),((TArgument2)convertedValues[1]), ((TArgument3)convertedValues[2]));    
  }
}
