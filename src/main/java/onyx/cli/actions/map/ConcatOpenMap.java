/*
 * Command-line action that configures an OpenMapConcatenator from the source and destination
 * folders and the four options, then starts it. Unless no_npg is set, it also gives the
 * concatenator an ApemapMapImagePatcher. That patcher is built from the properties in the source
 * folder's atlas.mf, or from an empty ordered table when that file is absent.
 */
package onyx.cli.actions.map;

import java.io.File;

import onyx.cli.core.Action;
import onyx.cli.core.Option;
import onyx.cli.core.Parameter;
import onyx.cli.core.ToolActionBase;
import onyx.cli.core.impl.DestinationFolderProvider;
import onyx.cli.core.types.ExistingFolder;
import onyx.io.pk.ApemapMapImagePatcher;
import onyx.io.pk.MapManifestTemplate;
import onyx.map.CompressionLevels;

import shared.onyx.util.MyHashtable;
import shared.onyx.util.MyHashtableKeepOrder;

@Action(name = "osm_concat", description = "Combines 4 tiles of a source map to one tile of the destination map.")
public class ConcatOpenMap extends ToolActionBase {

    private boolean forceJpeg;
    private boolean highFormat;
    /**
     * Has no default, so when q is omitted null is passed on to setCompressionLevels.
     */
    private CompressionLevels compressionLevels;
    private boolean noNpg;

    @Option(name = "j", description = "If true the destination files will be JPEG file, otherwise the image format of the source files are used.")
    public void setForceJpeg(boolean f) {
        this.forceJpeg = f;
    }

    @Option(name = "h", description = "If true the input is already in High Definition format (512x512)")
    public void setHighFormat(boolean f) {
        this.highFormat = f;
    }

    @Option(name = "q", description = "Quality, Compressions for zoom levels, of the form '1=20,16=30,x=50' where x is default.")
    public void setCompressions(CompressionLevels c) {
        this.compressionLevels = c;
    }

    @Option(name = "no_npg", description = "Image patching and renaming to *.npg is suppressed")
    public void setNoNpg(boolean noNpg) {
        this.noNpg = noNpg;
    }

    public void executeTyped(@Parameter(name = "srcFolder", description = "Folder containing the source map.") ExistingFolder srcFolder,
            @Parameter(name = "dstFolder", description = "Folder where the destination map should be written to.", defaultValueProvider = DestinationFolderProvider.class) File dstFolder) throws Exception {
        // The option is stated negatively, so patching is on unless no_npg is given.
        boolean patch = !this.noNpg;

        OpenMapConcatenator openMapConcatenator = new OpenMapConcatenator(srcFolder.getNestedValue(), dstFolder);
        openMapConcatenator.setForceJpg(forceJpeg);
        openMapConcatenator.setHighFormat(highFormat);
        openMapConcatenator.setCompressionLevels(compressionLevels);
        // The conditional evaluates getAtlasProperties only when patching is on, so atlas.mf is
        // read only then; otherwise the concatenator gets a null patcher.
        openMapConcatenator.setImagePatcher(patch ? new ApemapMapImagePatcher(getAtlasProperties(srcFolder.getNestedValue())) : null);
        openMapConcatenator.start();
    }

    /**
     * Returns the loaded atlas.mf properties, or an empty MyHashtableKeepOrder when the file is
     * missing, so the patcher always gets a table; exceptions from loading propagate out of
     * executeTyped.
     */
    private MyHashtable getAtlasProperties(File srcFolder) throws Exception {
        // Is there an atlas description file?
        File atlasFile = new File(srcFolder, "atlas.mf");
        if (atlasFile.exists()) {
            return MapManifestTemplate.loadProps(atlasFile);
        } else {
            return new MyHashtableKeepOrder();
        }
    }
}
