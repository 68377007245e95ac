package shared.onyx.io;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import shared.onyx.io.pk.Pk2FileRead;

public final class FileDB
{
   public final static int FILE_MODE = 0;
   public final static int BLOCK_MODE = 1;
   public final static int PACKAGE_MODE = 2;
   public final static int PACKAGE_CLOSEABLE_MODE = 4;
   public final static int PACKAGE_SINGLE_MODE = 8;
   public final static int NET_MODE = 16;

   private static Hashtable mDBs = new Hashtable();

   private static IFileDbNetContentProvider fileDbNetContentProvider;

   public static void initStatic()
   {
      mDBs.clear();
      fileDbNetContentProvider = null;
   }

   public static void setFileDbNetContentProvider(IFileDbNetContentProvider provider)
   {
      fileDbNetContentProvider = provider;
   }


   //##########  file instance stuff #################################

   private FileConnection fc;

   private InputStream fin;

   public static FileDB DB_SINGLE;//normal file mode
   public static FileInputStream getFile(String fn, FileInputStream in, int mode) throws Exception
   {
      return getFile(fn, in, mode,null);
   }

   public static FileInputStream getFile(String fn, FileInputStream in, int mode, IoErrorInfo retErrorInfo) throws Exception
   {
      return getFile(fn, in, mode, 0,retErrorInfo);
   }

   public static FileInputStream getFile(String fn, FileInputStream in, int mode, int file_version,IoErrorInfo retErrorInfo) throws Exception
   {
      return getFile(fn,null, in, mode, file_version,retErrorInfo);
   }

   /**
    * This is the main function which is used to load content files.
    *
    * @param fn  the local file name; if null, null is returned
    * @param remoteUrl a http url where the file is maybe located on
    * @param in  the filehandle to use, if null a new filehandle is created
    * @param mode defines which filehandle is used and where to look for the file
    * @param file_version the version number of the file on remote file system
    * @param retErrorInfo receives error details, may be null
    * @return the filehandle to the local copy or the remotely downloaded version of the requested file.
    * if download or making a local copy is not possile null is returned
    * @throws Exception
    */
   public static FileInputStream getFile(String fn,String remoteUrl, FileInputStream in, int mode, int file_version,IoErrorInfo retErrorInfo) throws Exception
   {
      FileInputStream result = null;
      if (fn != null)
      {
         // The low two bits pick the base mode (FILE 0, BLOCK 1, PACKAGE 2). BLOCK has no case and
         // yields null. Bits from 4 upward are flags.
         switch (mode & 3)//extract file mode
         {
            case PACKAGE_MODE:
               result = Pk2FileRead.getFile(fn, (mode & PACKAGE_CLOSEABLE_MODE) != 0, in);
               break;
            case FILE_MODE:
               if (DB_SINGLE == null)
                  DB_SINGLE = new FileDB();

               //shortcut when no net provider exist or the provider has no net
               boolean hasNet = fileDbNetContentProvider == null || fileDbNetContentProvider.hasNet();
               boolean net = hasNet && (mode & NET_MODE) != 0;

               result = DB_SINGLE.getFile_FileMode(fn,remoteUrl, in,  file_version,net,retErrorInfo);
               break;
         }
      }

      // A stream with no input or a limit of -1 is closed and reported as not found.
      if (result != null && result.isEmpty())
      {
         if (result != null)
         {
            result.close();
         }
         result = null;
      }

      return result;
   }


   public static IHeaderMetaInfo getPk2Header(String fn) throws Exception
   {
      FileInputStream is = null;

      if (fn.indexOf(".pk2") != -1)
      {
         is = getFile(fn, null, FileDB.PACKAGE_MODE | FileDB.PACKAGE_SINGLE_MODE);
      }
      if (is != null)
      {
         // The header is filled only once the stream has been read to its end.
         try
         {
            is.readFully();//read all data to force a read to the end
         }
         finally
         {
            is.close();
         }
         return is.mHeader;
      }
      return null;
   }


   public static void clear()
   {
      if (DB_SINGLE != null)
      {
         DB_SINGLE.close();
         DB_SINGLE = null;
      }
      Pk2FileRead.closeAll();
   }

   /**
    * The local file is preferred. Download is tried only when it is missing and net is allowed. On
    * an exception the stream and connection are closed and the exception is rethrown.
    */
   private FileInputStream getFile_FileMode(String fn,String remoteUrl,  FileInputStream in, int file_version,boolean net, IoErrorInfo retErrorInfo) throws Exception
   {
      FileConnection ffc = null;
      if (in == null)
      {
         in = new FileInputStream();
      }
      in.mFc = fc;
      try
      {
         boolean tryOnline = false;
         ffc = (FileConnection) Connector.open(fn, Connector.READ);
         if (FileIo.existsDirect(fn, ffc))
         {
            in.open(ffc);
            in.mNet = false;
            return in;
         }
         tryOnline = true;
         try { ffc.close(); } catch (Exception ex3) { }
         ffc = null;

         if (tryOnline && net)
         {
            if (fileDbNetContentProvider != null && fileDbNetContentProvider.isNetDownloadPossible(fn, remoteUrl))
            {
               byte[] data = fileDbNetContentProvider.downloadFileMarker(fn,remoteUrl, file_version,retErrorInfo);
               if (data != null)
               {
                  in.open(data);
                  in.mNet = true;
                  return in;
               }
            }
         }
         else
         {
            if(retErrorInfo != null && fileDbNetContentProvider != null && fileDbNetContentProvider.doesMarkerFileExist(fn))
            {
               retErrorInfo.mHttpErrorCode = 404;
            }
         }  
         return null;//not found!
      }
      catch (Exception ex)
      {
         try { if (in != null) in.close(); } catch (Exception ex2) { }
         try { if (ffc != null) ffc.close(); } catch (Exception ex3) { }
         throw ex;
      }
   }

   public void close()
   {
      if (fin != null)
      {
         try { fin.close(); } catch (Exception ex4) { }
         try { if (fc != null) fc.close(); } catch (Exception ex3) { }
         fin = null;
         fc = null;
      }
   }                     

   public void finalize()
   {
      close();
   }

  /**
   * Resolves a relative branch path against target. Every ".." in branch counts as one level up.
   * Only the text after the last "../" is kept, and a leading "/" or "./" is removed. A target
   * ending in a file name is cut to its directory. Example: "maps/tiles/x.png" with "../img/a.png"
   * gives "maps/img/a.png".
   */
  public static String navPath(String target,String branch)
  {
    int c1 = 0;
    int c2 = 0;
    int j = 0;
    int i = 0;
    int p = 0;

    p = i = branch.indexOf("..");
    while(i != -1)
    {
      i = branch.indexOf("..",i+2);
      c1++;
      if (i > 0)
      {
        p = i;
      }
    }

    if (p != -1)
    {
      branch = branch.substring(p+3);
    }

    if (branch.startsWith("/"))
    {
      branch = branch.substring(1);
    }
    else if (branch.startsWith("./"))
    {
      branch = branch.substring(2);
    }

    if (!target.endsWith("/"))
    {
      if ((i = target.lastIndexOf('/')) != -1 &&
          (j = target.lastIndexOf('.')) != -1)
      {
        if (i < j)
        {
          target = target.substring(0,i);
        }
      }
      target += "/";
    }
    // Walks the slashes of target backwards and keeps the slash reached after c1 levels. A slash
    // at index 0 is never counted, so the levels available are fewer than the slashes.
    p = i = target.lastIndexOf('/');
    while(i != -1)
    {
      j = target.lastIndexOf('/',i-1);
      if (j > 0 &&  j < i && c1 == ++c2)
      {
        p = j;
      }
      i = j;
    }
    // More ".." than directory levels cannot be resolved.
    if (c1 > c2)
    {
      //can't navigate into the target path!
      throw new IllegalStateException("can't navigate into the target path: "+ target+" >> "+branch);
    }
    return target.substring(0,p+1)+branch;
  }
}
