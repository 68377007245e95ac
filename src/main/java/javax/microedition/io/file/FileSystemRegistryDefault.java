/*
 * Default IFileSystemRegistry used until FileSystemRegistry.setup replaces it. Roots come from
 * File.listRoots, each wrapped as a candidate with an empty id, unknown type and a URL of its
 * absolute path plus "/". Writability is File.canWrite on the given path.
 */
package javax.microedition.io.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import shared.onyx.io.IRootCandidate;
import shared.onyx.io.RootCandidateType;
import shared.onyx.log.OnyxLogger;

public class FileSystemRegistryDefault implements IFileSystemRegistry {
    /**
     * Liefert eine Auflistung der Wurzel-Knoten.
     */
	public Enumeration<IRootCandidate> listRoots() 
    {
        ArrayList<IRootCandidate> rootPaths = new ArrayList<IRootCandidate>();
        
        // File.listRoots can return null, which leaves the result empty.
        File[] roots = File.listRoots();
        if( roots != null)
        {
            for( final File cur : roots)
            {
                try
                {
					// The anonymous candidate captures the loop variable cur, so each candidate
					// reports its own root.
					IRootCandidate can = new IRootCandidate() {
						@Override
						public String getId() {
							return "";
						}

						@Override
						public String getUrl() {
							// On a Unix root "/" this gives "//".
							return cur.getAbsolutePath() + "/";
						}

						@Override
						public RootCandidateType getType() {
							return RootCandidateType.TYPE_UNKNOWN;
						}

						@Override
						public String toString() {
							return getUrl();
						}
                    };
                    rootPaths.add( can);
                }
                catch( Exception e)
                {
                	// A failing root is logged and skipped, and the loop goes on with the rest.
                	OnyxLogger.error("Processing root '" + cur + "' failed!", e);
                }
            }
        }
        
        return Collections.enumeration( rootPaths);
    }
    
    public boolean checkWriteablePath(File path) {
    	return path.canWrite();
    }
}
