/*
 * Contract for patching a file on disk given its path.
 */
package onyx.io.pk;

import java.io.File;

public interface IFilePatcher {

	void patchFile(File file) throws Exception;
}
