/*
 * Walks a file tree depth-first and appends the absolute path of each non-directory to the
 * caller's vector. A plain file argument adds only itself, and directories themselves are never
 * added.
 */
package onyx.cli.util;

import java.io.File;
import java.util.Vector;

public class FileUtil
{
    public static void getFilesRecursive (File fileOrfolder, Vector<String> result) throws Exception
    {
        if (fileOrfolder.isDirectory ())
        {
            String[] subFiles = fileOrfolder.list ();
            
            for (String cur : subFiles)
            {
                getFilesRecursive (new File (fileOrfolder.getAbsoluteFile () + "/" + cur), result);
            }
        }
        else
        {
            result.add (fileOrfolder.getAbsolutePath ());
        }
    }
}
