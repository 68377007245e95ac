/*
 * Static front for logging that forwards to one replaceable IOnyxLogger, starting as a console
 * logger. Each call catches exceptions thrown by the backend and prints them to standard output,
 * so a failing backend never passes an exception to the caller.
 */
package shared.onyx.log;

public class OnyxLogger
{
  private static IOnyxLogger instance = new OnyxConsoleLogger();
  
  /**
   * A null argument resets to a fresh console logger, so instance is never left null.
   */
  public static void setup(final IOnyxLogger logger) {
    if(logger != null) {
      instance = logger;
    } else {
      instance = new OnyxConsoleLogger();
    }
  }
  
  public static void error(final String msg) {
  	error(msg, null);
  }
  
  public static void error(final String msg, final Throwable err)
  {
    try {
      // Uses the NoUi variant; errorUi is the only path that reaches logError.
      instance.logErrorNoUi(msg, err);
    } catch(Exception e) {
      System.out.println("Logging error failed! '"+e+"'");
      e.printStackTrace();
    }
  }
  
  public static void info(final String msg) {
    try {
      if(instance != null)
        instance.logInfo(msg);
    } catch(Exception e) {
      System.out.println("Logging info failed! '"+e+"'");
      e.printStackTrace();
    }
  }
  
  public static void errorUi(final String msg, final Throwable err)
  {
    try {
      instance.logError(msg, err);
    } catch(Exception e) {
      System.out.println("Logging error failed! '"+e+"'");
      e.printStackTrace();
    }
  }
}
