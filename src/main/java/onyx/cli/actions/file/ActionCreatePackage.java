/*
 * Command-line action that packs a folder into one package file: it resolves the input folder and
 * the destination to canonical paths and hands both to PkFile.createPackage, to which all the work
 * is delegated.
 */
package onyx.cli.actions.file;

import java.io.File;

import onyx.cli.core.Action;
import onyx.cli.core.Parameter;
import onyx.cli.core.ToolActionBase;
import onyx.cli.core.types.ExistingFolder;
import onyx.io.pk.PkFile;

@Action(name="package", description="Creates a *.pk file from a given folder.")
public class ActionCreatePackage extends ToolActionBase {

  private int maxPartCount;
  private int partSize;
  
  public void executeTyped(
      @Parameter(name="inputFolder", description="Existing folder") ExistingFolder inputFolder,
      @Parameter(name="destFile", description="Destination file") File file
      ) throws Exception {

    PkFile packet = new PkFile();    
    // getNestedValue unwraps the File held by the ExistingFolder parameter, and the canonical
    // paths resolve relative segments before they are passed on.
    packet.createPackage(inputFolder.getNestedValue().getCanonicalPath(), file.getCanonicalPath());
  }
}
