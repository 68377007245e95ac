/*
 * Contract that FileSystemRegistry forwards its root listing and writability checks to.
 */
package javax.microedition.io.file;

import java.io.File;
import java.util.Enumeration;

import shared.onyx.io.IRootCandidate;

public interface IFileSystemRegistry {
	Enumeration<IRootCandidate> listRoots();

	boolean checkWriteablePath(File path);
}
