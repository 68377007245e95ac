/*
 * Base class for tests that find files relative to the project root of the concrete test class.
 * getRootFolder asks TestResourceManager for the nearest folder above the compiled class that
 * holds build.gradle. getResourceFolder picks a resource folder under that root, and
 * getResourceThrow and getResourceAsStream build on it, so every lookup starts from the same root.
 */
package test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class BaseTest
{
    /**
     * Folders are tried in this order and the first one that exists is used.
     */
    final String[] possibleResourceFolders  = new String[]{ 
                                                    "src/test/resources",
                                                 };

    protected File getRootFolder()
    {
        // getClass() is the runtime subclass, so the root is found from where that test class was
        // compiled, not from BaseTest.
        return TestResourceManager.getInstance().getProjectRoot( getClass() );
    }

    protected File getRelativeThrow( String relativeFolder )
    {
        File ret = new File(getRootFolder(), relativeFolder) ;
        if (!ret.exists()) throw new RuntimeException("Folder/File not found! '"+ret+"'") ;
        return ret ;
    }

    public enum ExistMode{ MustNotExist,MustExist };

    private File getResourceFolder()
    {
        File projectRoot = getRootFolder() ;

        for (String resourceFolder : possibleResourceFolders )
        {
            File dir = new File(projectRoot,resourceFolder) ;
            if (dir.exists()) return dir ;
        }

        throw new RuntimeException("ResourceFolder not found!") ;
    }

    protected File getResourceThrow( String name ) { return getResourceThrow( name , ExistMode.MustExist ) ; }
    /**
     * With MustNotExist nothing is checked at all, so a caller can get the path of a file it still
     * has to create.
     */
    protected File getResourceThrow( String name , ExistMode mode )
    {
        File file = new File( getResourceFolder() , name ) ;

        if (mode == ExistMode.MustExist && !file.exists()) throw new RuntimeException( "File does not exist '"+file+"'!" ) ;

        return file ;
    }

    protected InputStream getResourceAsStream( String name ) throws Exception
    {
        File res = getResourceThrow( name ) ;
    
        InputStream is = new FileInputStream( res ) ;
        ByteArrayOutputStream bos = new ByteArrayOutputStream() ;
        // The whole file is read into memory first so it can be closed here in finally; the
        // returned byte-array stream holds no open file handle.
        try { copyStreamContent( is,bos ) ; } finally { is.close() ; }
        return new ByteArrayInputStream( bos.toByteArray() ) ;
    }

    private static long copyStreamContent( InputStream srcStream , OutputStream dstStream ) throws Exception
    {
        byte[] data = new byte[1024*4] ;
        long totalRead = 0 ;
        int zeroCount = 0 ;
        while (true)
        {
            int l = srcStream.read( data ) ;
            // read returns -1 only at end of stream; a read of zero bytes writes nothing and the
            // loop simply continues.
            if (l < 0) break ;
            dstStream.write( data , 0 , l ) ;
            totalRead += l ;
        }
        return totalRead ;
    }
}
