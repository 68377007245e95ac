/*
 * Contract for patching a file's bytes in place, given its name.
 */
package onyx.io.pk;

public interface IFileDataPatcher {

	void patchFileData(byte[] data, String fileName) throws Exception;
}
