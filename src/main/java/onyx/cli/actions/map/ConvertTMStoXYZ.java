/*
 * Command-line action that copies a TMS tile tree into an XYZ tile tree. It walks the source
 * folder recursively and copies each file whose path ends in three numbers (zoom, x, y) to the
 * mirrored folder under the destination, renamed with the y index flipped. Any exception during
 * the walk is printed and swallowed, so the action returns normally.
 */
package onyx.cli.actions.map;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import onyx.cli.core.Action;
import onyx.cli.core.Parameter;
import onyx.cli.core.ToolActionBase;
import onyx.cli.core.impl.DestinationFolderProvider;
import onyx.cli.core.types.ExistingFolder;

@Action(name = "tms_to_xyz", description = "convert a tms tile map to xyz map.")
public class ConvertTMStoXYZ extends ToolActionBase {

    public void executeTyped(@Parameter(name = "srcFolder", description = "Folder containing the source map.") ExistingFolder srcFolder, @Parameter(name = "dstFolder", description = "Folder where the destination map should be written to.", defaultValueProvider = DestinationFolderProvider.class) File dstFolder) throws Exception {
        convertTmsToXYZ(srcFolder.getNestedValue(), dstFolder);
    }

    private void convertTmsToXYZ(File srcFolder, File dstFolder) {
        System.out.println("test  " + srcFolder + " " + dstFolder);
        try {

            // An exception stops the whole walk, so files not yet visited are not copied.
            create(srcFolder, dstFolder);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // Copies the tiles below the folder to the same place below dst, flipping the y index from TMS to XYZ
    private void create(File fn, File dst) throws Exception {
        if (!fn.exists() && fn.isDirectory() == false) {
            return;
        }

        File fl[] = fn.listFiles();


        for (File f : fl) {

            if (f.isDirectory()) {
                // The recursion carries the subfolder name into dst, so the destination mirrors
                // the source layout.
                create(f, new File(dst, f.getName()));
            } else {
                String osmTilePath = f.getAbsolutePath();
                osmTilePath = osmTilePath.replace("\\", "/");
                // Splitting on runs of letters, slashes and dots leaves the numeric path pieces,
                // and only the last three are used. For example, ".../12/2200/1400.png" ends in
                // "12", "2200", "1400". A piece with other characters such as "-" makes parseInt
                // throw, which ends the walk.
                String tokens[] = osmTilePath.split("[a-zA-Z/.]+");
                if (tokens.length >= 3) {
                    int z = Integer.parseInt(tokens[tokens.length - 3]);
                    int x = Integer.parseInt(tokens[tokens.length - 2]);
                    int y_tms = Integer.parseInt(tokens[tokens.length - 1]);
                    // TMS counts rows from the bottom and XYZ from the top. With z=12 and
                    // y_tms=1400, y = 4096 - 1400 - 1 = 2695.
                    int y = (int) Math.pow(2, z) - y_tms - 1;
                    // Folders are created only once a tile is found, so folders without tiles are
                    // not created.
                    dst.mkdirs();
                    // "1400.png" becomes "2695.png", and an existing target file is overwritten.
                    Files.copy(f.toPath(), new File(dst, f.getName().replace(y_tms + ".", y + ".")).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }

    }
}
