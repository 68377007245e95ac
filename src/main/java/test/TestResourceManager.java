/*
 * Lazily created singleton that locates test files. It covers classpath resources, copies of them
 * in fresh temp directories, source files under the checked-out source tree, and project roots
 * found by walking up from a compiled class. Every temp directory it creates is recorded in
 * tempFiles, and reset deletes them recursively, so tests that copy resources should call reset
 * afterwards.
 */
package test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class TestResourceManager 
{
	private static TestResourceManager instance ;
	private List<File> tempFiles = new ArrayList<File>() ;

	private TestResourceManager()
	{

	}

	/** throws if the resource is not found */
	public InputStream getResourceThrow( String res ) throws Exception
	{
		// The name is a classpath path resolved by the class loader from the classpath root, e.g.
		// "data/a.txt".
		InputStream istr = getClass().getClassLoader().getResourceAsStream( res ) ;
		if (istr == null) throw new Exception( "Resource not found '"+res+"'!" ) ;
		return istr ;
	}

	public File createTempDirectory() throws IOException
	{
		// createTempFile reserves a unique name as an empty file, which is then deleted and
		// recreated as a directory with the same name.
		File tmpdir = File.createTempFile( "mytestdir" , "" ) ;
		if (tmpdir.exists()) tmpdir.delete() ;
		
		tmpdir.mkdirs() ;
		tempFiles.add(tmpdir) ;
		return tmpdir ;
	}

	public File getResourceAsFile( String res ) throws Exception
	{
		File f = new File( res ) ;

		File tmpdir = createTempDirectory() ;
		InputStream istr = getResourceThrow( res ) ;
		
		// Only the last path segment is kept: "data/a.txt" becomes tmpdir/a.txt.
		File tmpFile = new File( tmpdir , f.getName() ) ;
		FileOutputStream fos = null ;
		try
		{
			fos = new FileOutputStream( tmpFile ) ;
			copyStream( istr , fos ) ;
		}
		finally
		{
			// The nested finally closes the input stream even when closing the output stream
			// throws.
			try
			{
				if (fos != null) fos.close() ;	
			}
			finally
			{
				istr.close() ;
			}
		}
		return tmpFile ;
	}

	private static long copyStream( InputStream srcStream , OutputStream dstStream ) throws Exception
	{
		byte[] data = new byte[1024*4] ;
		long totalRead = 0 ;
		while (true)
		{
			int l = srcStream.read( data ) ;
			if (l < 0) break ;
			dstStream.write( data , 0 , l ) ;
			totalRead += l ;
		}
		return totalRead ;
	}
	
	public File getSourceDir() throws Exception
	{
		String srcPattern = "java/src/" ;
		String curDir = new File(".").getCanonicalPath().replace("\\","/") ;
		int idx = curDir.indexOf( srcPattern ) ;
		
		if (idx < 0) throw new Exception( "Current dir '"+curDir+"' does not contain '"+srcPattern+"'!" ) ;
		// The cut keeps everything up to and including the first match: /home/u/java/src/mod/sub
		// gives /home/u/java/src/. Backslashes were replaced so Windows paths match too.
		String srcDir = curDir.substring(0, idx+srcPattern.length()) ;
		return new File( srcDir ) ;
	}
	
	public File getSourceFile( ProjectModule module , String fileName ) throws Exception
	{
		File ret = new File( module.getSourceFolder( getSourceDir() ) , fileName ) ;
		if (!ret.exists()) throw new Exception( "Does not exist '"+ret+"'!" ) ;
		return ret ;
	}
	
	public void reset() 
	{
		// The list is copied to an array and then cleared, so a later reset does not try to delete
		// the same directories again.
		deleteFiles(tempFiles.toArray(new File[tempFiles.size()])); 
		tempFiles.clear() ;
	}

	private static void deleteFiles( File[] files )
	{
		for ( File cur : files)
		{
			// Children are deleted first because File.delete does not remove a directory that
			// still has entries.
			if (cur.isDirectory() && cur.exists()) deleteFiles( cur.listFiles() ) ;
			cur.delete() ;
		}
	}
	
	public static TestResourceManager getInstance() 
	{
		if (instance == null) instance = new TestResourceManager() ;
		return instance ; 
	}
	
	public File getProjectRoot( Class<?> classInProject )
	{
	    String name = classInProject.getName().replace( "." , "/" ) ;
	    // The walk starts at the folder holding the .class file, which is the innermost package
	    // folder.
	    URL url = this.getClass().getClassLoader().getResource( name + ".class" ) ;
	    if (url == null) throw new RuntimeException( "Class not found '"+classInProject+"'" ) ;

	    File projectRoot = getParentConditional(new File( url.getFile() ).getParentFile(), "build.gradle", false) ;
	    if (projectRoot == null) throw new RuntimeException( "Project root not found for class '"+classInProject+"'" ) ;

	    return projectRoot ;
	}

	public File getRoot() throws Exception
	{
		// Walks up from the canonical working directory to the first folder that holds a directory
		// with this fixed name, and returns null if none is found.
		return getParentConditional( new File(".").getCanonicalFile() , "apemapDesktop" , true ) ;
	}
	
	/** walks up from cur to the first folder containing the given file (or directory) */
	private File getParentConditional( File cur , String file , boolean directory )
	{
		if (cur == null) return null ;
		File f = new File( cur , file ) ; 
		// The kind must match as well, so a plain file with the wanted name does not count when a
		// directory is requested. Reaching the filesystem root yields null.
		if (f.exists() && f.isDirectory() == directory) return cur ;
		else return getParentConditional(cur.getParentFile() , file , directory) ;
	}
	
}
