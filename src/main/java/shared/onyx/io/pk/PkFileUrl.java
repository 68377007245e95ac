/*
 * Splits a path such as "a/data.pk2/x/y/f.txt" into the package path "a/data.pk2", the folder
 * ".pk2/x/y" and the file "f.txt". A path containing ".pk2/" or ending in ".pk2" is version 2; any
 * other is parsed with ".pk". It also lists a package's block files in order.
 */
package shared.onyx.io.pk;

import shared.onyx.io.FileIo;
import shared.onyx.util.IVectorNsRead;
import shared.onyx.util.VectorNS;

/**
 * parse full url
 * e.g. 
 * getPkfile        = "/maps/data.pk2"
 * getFolder        = ".pk2/unique/page_library/maps/common"
 * getFile          = "main.map.layout"
 */
public class PkFileUrl
{
    private static final String PACKAGE_STR_V2 = ".pk2";
	private static final String PACKAGE_STR_V1 = ".pk";
	
	private String pkfile;
    private String folder;
    private String file;
    private boolean pk2;
    
    public PkFileUrl(String url)
    {
        // A path with no "/" after the extension is taken as the package itself, with folder set
        // to the bare extension.
        pk2 = url.contains(".pk2/") || (url.endsWith(".pk2")); 
        String pkExtention = (pk2) ? ".pk2" : ".pk";
        
        boolean noSubPath = !url.contains(pkExtention + "/");
        if (noSubPath)
        {
            // pk file without path?
            pkfile = url;
            folder = pkExtention;
        	file = null;
        }
        else 
        {
        	// The file name is cut off at the last '/', and the trailing slash is kept on url so
        	// the folder can end just before it.
        	int pos = url.lastIndexOf('/');
        	if (pos != -1)
        	{
        		file = url.substring(pos+1);
        		url = url.substring(0, pos+1);
        		
        		pos = url.indexOf(pkExtention + "/");       	
		        if (pos != -1)
		        {
		        	// The package path ends with the extension, and the folder starts with it,
		        	// e.g. ".pk2/x/y".
		        	pkfile = url.substring(0, pos + pkExtention.length());
		        	folder = url.substring(pos, url.length() - 1);
		        }
        	}
        }
    }

    /**
     * e.g. "/maps/data.pk2"
     */
	public String getPkfile()
	{
		return pkfile;
	}

	/**
	 * e.g. ".pk2/unique/page_library/maps/common"
	 */
	public String getFolder()
	{
		return folder;
	}

	/**
	 * e.g. "main.map.layout"
	 */
	public String getFile()
	{
		return file;
	}

	public boolean isPk2()
    {
    	return pk2;
    }
	
	public String toString()
	{
		return getPkfile() + " folder:" + getFolder() + " file:" + getFile();
	}

	/**
     * Checks if it refers to the same pkFile 
     */
	public boolean isPkFileEqual(PkFileUrl other)
    {
	    if (other == null)
	    {
	        return false;
	    }
	    if (other.getPkfile() != null)
	    {
	        return other.getPkfile().equals(getPkfile());
	    }
        // Reached only when other has no package path; it is equal only if this one has none
        // either.
        return other.getPkfile() == getPkfile();
    }
	
	/**
	 * e.g : .pk2
	 */
	public String getPackageExtension()
	{
		return isPk2() ? PACKAGE_STR_V2 : PACKAGE_STR_V1;
	}

	public IVectorNsRead<String> getAllBlockFiles()
	{
		final int maxBlocks = 16;
		VectorNS<String> result = new VectorNS<String>();
		// The first block is the package file itself; further blocks use the same base name with
		// "_2", "_3", … and the same extension.
		result.add(pkfile);
		String dir = FileIo.getDirectoryFromPath(pkfile);
		String file = FileIo.getFileFromPathNoExt(pkfile);
		
        for (int i = 1; i < maxBlocks; i++)
        {
        	String blockFile = FileIo.combinePath(dir, file + "_" + (i + 1) + getPackageExtension());
        	// Listing stops at the first missing block, so at most 16 files are returned and a gap
        	// hides later blocks.
        	if (!FileIo.existsDirect(blockFile))
        	{
        		break;
        	}
        	else
        	{
        		result.add(blockFile);
        	}
        }
		return result;
	} 	
}
