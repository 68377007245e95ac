package javax.microedition.io.file;

import java.io.File;
import java.util.Enumeration;

import shared.onyx.io.IRootCandidate;

/**
 * contains methods to access the file system
 */
public class FileSystemRegistry {
    /**
     * Starts with the default registry, so calls work before setup.
     */
    private static IFileSystemRegistry instance = new FileSystemRegistryDefault();
    
    /**
     * You need to provide an {@link IFileSystemRegistry} Object to this class
     * before calling other methods of this collection
     * 
     * @param registry an instance of {@link IFileSystemRegistry}.
     */
    public static void setup(IFileSystemRegistry registry){
    	// Rejecting null keeps instance non-null for every later call.
    	if(registry==null){
    		throw new NullPointerException("Registry must not be null!");
    	}
    	
    	FileSystemRegistry.instance = registry;
    }
    
    /**
     * checks via the registered {@link IFileSystemRegistry} if the specified
     * path is writeable.
     * 
     * @return returns true if the path is writeable
     */
    public static boolean checkWriteablePath(File path) {
    	return instance.checkWriteablePath( path);
    }
    
    public static Enumeration<IRootCandidate> listRoots() 
    {
    	return instance.listRoots();
	}
}
