/*
 * Base for commands without arguments: it registers an empty name list, so only a call with no
 * extra words matches, and execution goes to the no-argument execute.
 */
package onyx.cli.actions.legacy.commandline;

public abstract class CommandLineCommand0 extends CommandLineCommand {
  public CommandLineCommand0(String command, String description) {
    super(command,description, new String[] {});
  }    
  
  @Override
  public void execute(String[] argumentValues) throws Exception {
    execute();
  }
  
  abstract protected void execute() throws Exception;    
}
