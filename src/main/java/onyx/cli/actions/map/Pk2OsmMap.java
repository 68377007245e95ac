/*
 * Command-line action that packs a map source folder into a destination pk2 file. Options given
 * through the setters are stored in fields. executeTyped passes them, with the canonical source
 * and destination paths, to PkMapCreator, then prepares tours and runs the processing.
 */
package onyx.cli.actions.map;

import java.io.File;

import onyx.cli.core.Action;
import onyx.cli.core.Option;
import onyx.cli.core.Parameter;
import onyx.cli.core.ToolActionBase;
import onyx.cli.core.types.ExistingFileData;
import onyx.cli.core.types.ExistingFolder;
import onyx.io.pk.PkMapCreator;
import onyx.location.BoundingBoxTrack;
import onyx.location.BoundingBoxWorld;

@Action(name = "osm_pk", description = "Create a pk2 file from map source directory.")
public class Pk2OsmMap extends ToolActionBase {

    /**
     * Optional; when set, its world bounding box is passed as a one-element array, otherwise null.
     */
    private BoundingBoxTrack boundingBoxTrack;
    private ExistingFileData logoImage;
    private String infoUrl;
    private String infoText;
    /**
     * Zero unless set with the bl option.
     */
    private long blockLength;
    private String relName;
    private String mapName;

    @Option(name="b", description = "Bounding with an trk file.")
    public void setBoundingBoxTrack(BoundingBoxTrack f)
    {
        boundingBoxTrack = f;
    }

    @Option(name = "l", description = "logo img file (eg. logo.png)")
    public void setLogo(ExistingFileData logo)
    {
        this.logoImage = logo;
    }

    @Option(name = "u", description = "info url (eg. http://www.mapsite.example).")
    public void setInfoUrl(String url)
    {
        this.infoUrl = url;
    }

    @Option(name = "i", description = "info text")
    public void setInfoText(String infoText)
    {
        this.infoText = infoText;
    }

    @Option(name = "bl", description = "The max length of one output file")
    public void setBlockLength(long blockLength) {
        this.blockLength = blockLength;
    }

    @Option(name = "rn", description = "Related map name.")
    public void setRelName(String relName) {
        this.relName = relName;
    }

    @Option(name = "mn", description = "Map name.")
    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public void executeTyped(
            @Parameter(name = "srcFolder", description = "Folder containing the source map.")
            ExistingFolder srcFolder,

            @Parameter(name = "dstFile", description= "Destination file.")
            File dstFile) throws Exception
    {
        // Unset options are passed on as null, or 0 for the block length; the logo file is
        // unwrapped only when one was given.
        PkMapCreator creator = new PkMapCreator(
                srcFolder.getNestedValue().getCanonicalPath(),
                dstFile.getCanonicalPath(),
                mapName,
                relName,
                null,
                infoText,
                infoUrl,
                logoImage != null ? logoImage.getNestedValue() : null,
                blockLength,
                boundingBoxTrack != null ? new BoundingBoxWorld[]{boundingBoxTrack.getBoundingBoxWorld()} : null);



        // prepareTours runs before process, which is called with false.
        creator.prepareTours();
        creator.process(false);
    }
}
