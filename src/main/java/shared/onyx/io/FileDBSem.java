/*
 * Abstract base with a static Open flag, an mCurAdr value and an abstract close.
 */
package shared.onyx.io;

public abstract class FileDBSem
{
   public static boolean Open;
   public abstract void close();
   public long mCurAdr;
}
