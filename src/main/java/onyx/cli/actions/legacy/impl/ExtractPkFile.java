/*
 * Command-line command "extractpk" that takes an input PK file name and a destination directory,
 * in that order, and passes both to PkFile.extractContentsOfPkFile.
 */
package onyx.cli.actions.legacy.impl;

import onyx.cli.actions.legacy.commandline.CommandLineCommand2;
import onyx.io.pk.PkFile;

public class ExtractPkFile extends CommandLineCommand2<String, String> {


    public ExtractPkFile() {
        super("extractpk", "Extracts the content of a given PK file", "InputPackageFile", "DestinationDirectory");
    }


    @Override
    public void execute(String pkfileName, String destinationDir) throws Exception {
        PkFile.extractContentsOfPkFile(pkfileName, destinationDir);
    }

}
