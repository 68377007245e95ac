/*
 * Fixed set of source modules, each holding a path relative to a source base directory. Each
 * constant adds itself to the shared list during static initialization, so getAll returns them in
 * declaration order.
 */
package test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ProjectModule 
{
    /**
     * This must be declared before the constants, since static initializers run in textual order
     * and the constructor would otherwise add to a null list.
     */
    private static final List<ProjectModule> all = new ArrayList<ProjectModule>() ;
    public final static ProjectModule Apemap            = new ProjectModule("studio/apemap") ;
    public final static ProjectModule OnyxAndroid       = new ProjectModule("studio/onyxandroid") ;
    public final static ProjectModule OnyxJava          = new ProjectModule("studio/onyxjava") ;

    private String relativePathFromSource ;
    
    private ProjectModule( String relativeFromSrc )
    {
        this.relativePathFromSource = relativeFromSrc ;
        all.add( this ) ;
    }

    public String getRelativePathFromSource()
    {
        return relativePathFromSource ;
    }

    public File getSourceFolder( File srcBaseDir )
    {
        // Example: base /x and module path "a/b" give /x/a/b/src/main/java.
        return new File( srcBaseDir , relativePathFromSource+"/src/main/java" ) ;
    }

    public static List<ProjectModule> getAll() { return all ; }
}
