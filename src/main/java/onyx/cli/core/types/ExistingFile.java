/*
 * Checks at construction that a path names an existing file that is not a directory, and exposes
 * it as a File through the nested-value interface. An invalid path fails with a RuntimeException
 * that carries the path.
 */
package onyx.cli.core.types;

import java.io.File;

import onyx.cli.core.INestedValueProvider;

public class ExistingFile implements INestedValueProvider<File>
{
    private File file;

    public ExistingFile (String filePath)
    {
        this.file = new File (filePath);
        if (!this.file.exists())
        {
            throw new RuntimeException ("File does not exist '" + filePath + "'!");
        }
        else if (this.file.isDirectory ())
        {
            throw new RuntimeException ("Given path is not a file '" + filePath + "'!");
        }
    }

    @Override
    public File getNestedValue ()
    {
        return this.file;
    }
}
