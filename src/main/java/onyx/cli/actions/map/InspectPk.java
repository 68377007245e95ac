/*
 * Command-line action that prints a PK package's atlas.mf properties to standard output, then the
 * map.mf properties of each map the atlas names. Each file is opened through FileDB in package
 * mode, with a path built from the PK file's URL plus the inner path.
 */
package onyx.cli.actions.map;

import onyx.cli.core.Action;
import onyx.cli.core.Parameter;
import onyx.cli.core.ToolActionBase;
import onyx.cli.core.types.ExistingFile;
import onyx.io.pk.MapManifestTemplate;

import shared.onyx.io.FileDB;
import shared.onyx.io.FileIo;
import shared.onyx.util.MyHashtable;

@Action(name = "inspect_pk", description = "Inspects a given PK file.")
public class InspectPk extends ToolActionBase {
    public void executeTyped(@Parameter(name = "pkFile", description = "PK file 2 inspect.") ExistingFile pkFile) throws Exception {
        String atlas = FileIo.combinePath(pkFile.getNestedValue().toURI().toURL().toString(), "/atlas.mf");
        System.out.println("\n**** atlas:" + atlas);
        MyHashtable atlasProps = MapManifestTemplate.loadPropsAndCloseStream(FileDB.getFile(atlas, null, FileDB.PACKAGE_MODE));
        atlasProps.save(System.out);

        // Stops at the first missing or empty mapNameN, with at most 100 maps. If mapName0 and
        // mapName1 are set and mapName2 is absent, two maps are printed.
        for (int zoom = 0; zoom < 100; zoom++) {
            String key = "mapName" + zoom;
            String mapName = atlasProps.getString(key);

            if (mapName == null || mapName.length() == 0) {
                break;
            }

            // The mapNameN value is used as a folder inside the package that holds that map's
            // map.mf.
            String mapFile = FileIo.combinePath(pkFile.getNestedValue().toURI().toURL().toString(), mapName + "/map.mf");
            System.out.println("\n*** mapFile: " + mapFile);
            MyHashtable mapProps = MapManifestTemplate.loadPropsAndCloseStream(FileDB.getFile(mapFile, null, FileDB.PACKAGE_MODE));
            mapProps.save(System.out);
        }
    }
}
