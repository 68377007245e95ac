/*
 * Base of a reflection-driven command dispatcher: subclasses give a command name and argument
 * names, and the type arguments of their direct generic superclass give the argument types.
 * reuestExecute matches the first word case-insensitively against each command, checks the
 * argument count and calls execute with the remaining words. Its two-argument overload first
 * builds the list by instantiating every concrete subclass found by SimpleClassScanner. Argument
 * strings become typed values through each type's single-String constructor.
 */
package onyx.cli.actions.legacy.commandline;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Vector;

import onyx.cli.util.SimpleClassScanner;

public abstract class CommandLineCommand {
  
  @SuppressWarnings("unchecked")
  public static boolean reuestExecute(String[] arguments, CommandLineCommand[] commands, boolean mustfindmatch) throws Exception {
    
    // With no arguments, each command's usage text is printed through toString, and false reports
    // that nothing ran.
    if(arguments.length < 1) {
      System.out.println("Commands:");
      System.out.println("---------");
      for(CommandLineCommand cmd : commands) {
        System.out.println(cmd.toString());
      }
      return false;
    }
    
    String commandName = arguments[0];
    for(CommandLineCommand cmd : commands) {
      // The first match wins, so a duplicate command name is shadowed by the earlier one in array
      // order.
      if(commandName.equalsIgnoreCase(cmd.Command)) {
        String[] remainingArguments = new String[arguments.length - 1];
        for(int i=0; i<remainingArguments.length; i++) {remainingArguments[i] = arguments[i+1];}
        // Arguments holds the declared names, so its length is the expected count; a three-name
        // command called with two values throws here, before execute runs.
        if(remainingArguments.length != cmd.Arguments.length) {
          throw new Exception("Number of arguments does not match! actual: "+remainingArguments.length+" expected: "+cmd.Arguments.length+"\nfor Command:\n"+cmd.toString());
        }
        
        cmd.execute(remainingArguments);
        return true;
      }
    }
    
    // mustfindmatch decides whether an unknown name is an error or only a false result, so a
    // caller can try other handlers.
    if(mustfindmatch) throw new Exception("No command found for \""+commandName+"\"!");
    else return false;
  }  
  
  public static boolean reuestExecute(String[] arguments, boolean mustfindmatch) throws Exception {    
    Vector<CommandLineCommand> cmds = getCommandLineCommandsFromCurrentJar();
    return reuestExecute(arguments, cmds.toArray(new CommandLineCommand[cmds.size()]), mustfindmatch);
  }
  
  @SuppressWarnings("unchecked")
  private static Vector<CommandLineCommand> getCommandLineCommandsFromCurrentJar() throws Exception {
    Vector<Class<?>> allsclasses = SimpleClassScanner.getClasses(CommandLineCommand.class, null);
    Vector<CommandLineCommand> ret = new Vector<CommandLineCommand>();
    
    for(Class cl : allsclasses) {
      if(CommandLineCommand.class.isAssignableFrom(cl)) {
        if(Modifier.isAbstract(cl.getModifiers())) continue;  // do not create abstract classes!!
        // newInstance needs an accessible no-argument constructor; a subclass without one makes
        // the whole lookup throw.
        ret.addElement((CommandLineCommand)cl.newInstance());
      }
    }    
    return ret;
  }
  
  
  protected CommandLineCommand(String command, String description, String[] arguments) {
    Command = command; Description = description;
    Arguments = arguments;
  }
    
  public abstract void execute(String[] argumentValues) throws Exception;

    
  @SuppressWarnings("unchecked")
  private Object createFromString(Class objectType, String value) throws Exception {
    if(objectType == String.class) return value;      
    // String values pass through unchanged; any other type, e.g. Integer, is built as new
    // Integer(value), so a malformed value ends in an exception.
    Constructor constr = objectType.getConstructor(new Class[] {String.class});
    if(constr == null) throw new Exception("Parameter Type \""+objectType.getName()+"\" does not contain a constructor with one String argument for conversion!");
    return constr.newInstance(new Object[]{value});
  }
  
  protected Object[] createFromStringMulti(String[] argumentValues) throws Exception {
    // Reads the type arguments of the direct superclass, e.g. Integer and String for a class
    // extending CommandLineCommand2<Integer,String>; each must be a concrete class, because the
    // cast to Class below fails for a type variable.
    Type[] parms = ((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments();
    if(parms.length != argumentValues.length) throw new Exception("Arguments must be of same number as type parameters! Types: "+parms.length+" Arguments: "+argumentValues.length);
    
    Object[] convertedValues = new Object[parms.length];    
    for(int i=0; i<parms.length;i++) {
      convertedValues[i] = createFromString((Class)parms[i],argumentValues[i]);
    }
    return convertedValues;      
  }
  
  
  private Class[] getParametersTypes() {
    Type superType = getClass().getGenericSuperclass();
    // A superclass that is not generic, as for subclasses of CommandLineCommand0, yields no
    // parameters in the usage text.
    if(!(superType instanceof ParameterizedType)) return new Class[0];
    Type[] parms = ((ParameterizedType)superType).getActualTypeArguments();
    Class[] ret = new Class[parms.length];
    for(int i=0; i<ret.length; i++) { ret[i] = (Class)parms[i]; }
    return ret;
  }
  
  
  /**
   * Name and type of one argument, used only to render usage lines.
   */
  private static class ParameterInfo {
    public String Name;
    public Class Type;
    
    public String toString() {
      return Name+": "+Type.getName();
    }
  }
  
  private ParameterInfo[] getParameterInfo() {
    Class[] types = getParametersTypes();    
    ParameterInfo[] result = new ParameterInfo[types.length];
    
    for(int i=0; i<result.length; i++) {      
      result[i] = new ParameterInfo();
      result[i].Type = types[i];
      // Missing names fall back to Param0, Param1 and so on, so the usage text still lists every
      // type.
      if(Arguments!=null && Arguments.length > i) {
        result[i].Name = Arguments[i];
      } else {
        result[i].Name = "Param"+i;
      }
    }
    
    return result;
  }
  
  /**
   * Renders a header line such as copy - "Copies a file", then one indented name: type line per
   * argument.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(Command+" - \""+ Description+"\"\n");
    
    ParameterInfo[] params = getParameterInfo();
    for(ParameterInfo p : params) {
      sb.append("  "+p+"\n");
    }
    
    return sb.toString();
  }
  
  
  
  /**
   * All three are set once in the constructor; the length of Arguments is also the argument count
   * that reuestExecute checks.
   */
  protected String Command;
  protected String[] Arguments;
  protected String Description;    
}
