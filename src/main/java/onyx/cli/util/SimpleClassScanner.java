/*
 * Lists and loads the classes found where a reference class was loaded from, optionally limited to
 * a package path prefix in slash form. That location is either a jar, whose entries are scanned,
 * or a directory, which is walked through FileUtil. Both branches apply the same filter, strip the
 * .class suffix, turn slashes into dots and load the class by name. A class that fails to load is
 * reported on standard output and skipped, so the result holds only classes that loaded.
 */
package onyx.cli.util;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarFile;

public final class SimpleClassScanner
{
    private SimpleClassScanner ()
    {
    }

    // cls: A valid class in the jar we are interested in
    // packageName: e.g. "junit/tests/util"
    public static Vector<Class<?>> getClasses(Class<?> cls, String packageName) throws Exception
    {
        Vector<Class<?>> result = new Vector<Class<?>>();
        
        String jarFilePath = new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();

        File classPathFile = new File(jarFilePath);
        
        if (classPathFile.isFile())
        {
        	JarFile jarFile = new JarFile(jarFilePath);
            Enumeration<?> en = jarFile.entries();
    	    while (en.hasMoreElements())
    	    {
    	    	String file = en.nextElement().toString();
    	    
    	        // A null package name accepts every .class entry; otherwise the prefix is matched
    	        // against the slash-separated entry name.
    	        if ((packageName != null && !file.startsWith(packageName)) || ! file.endsWith(".class"))
    	            continue;
    	        
    	        // remove .class
    	        file = file.substring(0, file.length() - 6);
    	        
    	        try
    	        {
    	            Class<?> testClass = Class.forName(file.replace('/', '.'));
    	            result.addElement(testClass);
    	        }
    	        catch (Throwable e)
    	        {
    	           System.out.println("WARNING: Loading Class \"" + file + "\" failed! E: \"" + e.getMessage() + "\"");
    	        }
    	    }
    	    
    	    jarFile.close();
        }
        else
        {
        	Vector<String> files = new Vector<String>();
        	FileUtil.getFilesRecursive(classPathFile, files);
        	
        	for (String curFile : files)
        	{
        		int offset = classPathFile.getAbsolutePath().length();
        		// Strips the root path plus one separator, so root /x/classes and file
        		// /x/classes/a/B.class give a/B.class, which later loads as a.B.
        		String file = curFile.substring(offset + 1, curFile.length()).replace('\\', '/');
        		
        		if ((packageName != null && !file.startsWith(packageName)) || ! file.endsWith(".class"))
        			continue;
                
            	// remove .class
            	file = file.substring(0, file.length() - 6);
            	
            	try
                {
                    Class<?> testClass = Class.forName(file.replace('/', '.'));
                    result.addElement(testClass);
                }
                catch (Throwable e)
                {
                   System.out.println("WARNING: Loading Class \"" + file + "\" failed! E: \"" + e.getMessage() + "\"");
                }
        	}        	
        }
        
	    return result;
    }
}
