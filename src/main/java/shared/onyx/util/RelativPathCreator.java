/*
 * Cuts a fixed root off paths or file: URLs. The root and the input both lose a file: prefix and
 * its slashes, so the stored length matches the text being cut.
 */
package shared.onyx.util;

public class RelativPathCreator
{
  private String mRootPath;
  private int mRootPathLength;
  
  public RelativPathCreator(String rootPath)
  {
    mRootPath = StringHelper.ensureSlashAtTheEnd(rootPath);
    String normalizedRootPath = removeFileUrlPraefix(mRootPath);
    mRootPathLength = normalizedRootPath.length();
  }

  public String getRootPath()
  {
    return mRootPath;
  }
  
  public String getRelativePath(String absolutePath)
  {
    String normalizedPath = removeFileUrlPraefix(absolutePath);
    return normalizedPath.substring(mRootPathLength);
  }

  public static String removeFileUrlPraefix(String fileUrl)
  {
    String filePraefix = "file:";
    if (fileUrl.startsWith(filePraefix))
    {
      int offset=filePraefix.length();
      int limit = fileUrl.length();
      int startPos = offset-1;
      
      for (int i=offset ; i<limit && fileUrl.charAt(i)=='/' ; i++)
      {
        startPos=i;
      }
      
      if (startPos > 0)
      {
        if (startPos+1 < limit)
        {
          return fileUrl.substring(startPos+1);
        }
        else
        {
          return "";
        }
      }
    }    
    return fileUrl;
  }
}
