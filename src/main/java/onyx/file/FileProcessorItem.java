/*
 * Base for one unit of per-file work run by an executor. run calls the subclass's process, records
 * any exception instead of letting it escape, then marks the item done. FileProcessor.getProgress
 * reads these flags to compute percent and error counts. Helpers let process create the
 * destination's parent folders and copy the source unless both paths resolve to the same canonical
 * file.
 */
package onyx.file;

import java.io.File;

import shared.onyx.io.FileIo;

public abstract class FileProcessorItem implements Runnable
{
    private File srcFile;
    private File dstFile;
    private Exception exception;
    private boolean done;

    public FileProcessorItem(File srcFile, File dstFile)
    {
        this.srcFile = srcFile;
        this.dstFile = dstFile;
    }

    protected abstract void process() throws Exception;

    public final void run()
    {
        try
        {
            process();
        }
        catch (Exception e)
        {
            exception = e;
        }
        // Set even after a failure, so a failed item still counts as finished.
        done = true;
    }

    public boolean isDone()
    {
        return done;
    }

    protected boolean isSrcEqualDst() throws Exception
    {
        return srcFile.getCanonicalFile().equals(dstFile.getCanonicalFile());
    }

    protected void createDestDir()
    {
        if (!dstFile.getParentFile().exists())
        {
            dstFile.getParentFile().mkdirs();
        }
    }

    protected void requestCopy() throws Exception
    {
        if (!isSrcEqualDst())
        {
            createDestDir();
            FileIo.copyFile(srcFile.toURI().toURL().toString(), dstFile.toURI().toURL().toString());
        }
    }

    public boolean successful()
    {
        return exception == null;
    }

    public File getSrcFile()
    {
        return srcFile;
    }

    public File getDstFile()
    {
        return dstFile;
    }
}
