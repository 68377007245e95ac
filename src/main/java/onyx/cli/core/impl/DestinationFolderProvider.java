/*
 * Defaults to a sibling folder of the single File parameter with "_dest" appended, so /data/in
 * gives /data/in_dest; the source must be an existing directory.
 */
package onyx.cli.core.impl;

import java.io.File;

public class DestinationFolderProvider extends DefaultValueProviderBase {

    @Override
    public Object getDefaultValue(Object[] previousParameters) {
        File sourceFolder = getOneTyped(previousParameters, File.class);            
        if (!sourceFolder.exists() || !sourceFolder.isDirectory()) {
            throw new RuntimeException("Source folder does either not exist or is not a directory '" + sourceFolder + "'!");
        }
        return new File(sourceFolder.getParentFile(), sourceFolder.getName() + "_dest");
    }

}
