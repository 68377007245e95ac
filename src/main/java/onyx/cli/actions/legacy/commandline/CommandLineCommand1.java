/*
 * Base for one-argument commands: the single string is converted to TArgument1 through that type's
 * String constructor, taken from the subclass's type argument, and passed to the typed execute.
 */
package onyx.cli.actions.legacy.commandline;

public abstract class CommandLineCommand1<TArgument1> extends CommandLineCommand {
  
  public CommandLineCommand1(String command, String description, String argument1Name) {
    super(command,description, new String[] {argument1Name});
  }    
  
  protected abstract void execute(TArgument1 argument1) throws Exception;
  
  @SuppressWarnings("unchecked")
  @Override
  public void execute(String[] argumentValues) throws Exception {
    Object[] convertedValues = createFromStringMulti(argumentValues);
    execute(((TArgument1)convertedValues[0]));    
  }
}
