/*
 * Wraps runProtected so that any Exception it throws is logged with the runnable's name instead of
 * ending the thread; Errors still propagate.
 */
package shared.onyx.util;

import shared.onyx.log.OnyxLogger;

public abstract class ProtectedRunnable implements Runnable
{
  private String name;
  public ProtectedRunnable(String name)
  {
    this.name = name;
  }
  
  public void run()
  {
    try
    {
      runProtected();
    }
    catch(Exception e)
    {
      OnyxLogger.errorUi(name+" "+e.getMessage(), e);
    }
  }

  protected abstract void runProtected() throws Exception;
}
