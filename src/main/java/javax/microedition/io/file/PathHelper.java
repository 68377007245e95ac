package javax.microedition.io.file;

public class PathHelper {
	final static String mPrefix3 = "file:///";
	final static String mPrefix2 = "file://";
	final static String mPrefix1 = "file:/";
	final static String mPrefix0 = "file:";
	
    /**
     * converts an URI (file:///test/test.jpg) into a local path
     */
    public static String toLocalPath(String fileUrl) {
    	String noPrefix = removeFilePrefix(fileUrl);
    	// Paths of length 0 or 1 are returned unchanged; this also keeps charAt(1) in range.
    	if (noPrefix.length() > 1) {
	    	if (noPrefix.charAt(1) == ':') {
	    		// For Windows based systems: do nothing
    		} else if (noPrefix.charAt(0)=='.') {
    			// Do nothing for relative paths
    		} else if (noPrefix.charAt(0)=='/') {
	    		// Do nothing for Unix based systems
	    	} else {
	    		// Relative path. Add slash (put root path in front)
	    		noPrefix = '/'+noPrefix;
	    	}
    	}
        return noPrefix;
    }
    
    private static String removeFilePrefix(String fileUrl) {
    	if (fileUrl.startsWith(mPrefix1)) {
    		if (fileUrl.startsWith(mPrefix3)) {
    			return fileUrl.substring(mPrefix3.length());
    		} else if (fileUrl.startsWith(mPrefix2)) {
    			// The remaining path may start with a drive letter on Windows
    			// based systems (e.g. "C:/path1"); toLocalPath keeps it as is
    			return fileUrl.substring(mPrefix2.length());
    		} else {
    			return fileUrl.substring(mPrefix1.length());
    		}
    	}
    	// Names that do not start with "file:/" come back unchanged.
    	return fileUrl;
	}
}
