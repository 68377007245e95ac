/*
 * Command-line command "listpk" that takes one PK file name and passes it to
 * PkFile.listContentsOfPkFile.
 */
package onyx.cli.actions.legacy.impl;

import onyx.cli.actions.legacy.commandline.CommandLineCommand1;
import onyx.io.pk.PkFile;

public class ListPkFile extends CommandLineCommand1<String> {


    public ListPkFile() {
        super("listpk", "Lists the content of a given PK file", "InputPackageFile");
    }


    @Override
    public void execute(String pkfileName) throws Exception {
        PkFile.listContentsOfPkFile(pkfileName);
    }
}
