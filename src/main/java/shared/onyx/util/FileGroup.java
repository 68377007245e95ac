/*
 * Sorts file names into groups by filename suffix. fillGroups first empties every group. It then
 * puts each name into the first group in array order whose extensions match, so earlier groups
 * take priority. A name that no group accepts aborts with a RuntimeException, and the groups are
 * left partly filled.
 */
package shared.onyx.util;

public class FileGroup {

    private VectorNS<String> files = new VectorNS<String>();
    private String[] extensions;

    public FileGroup(String[] extensions) {
        this.extensions = extensions;
    }

    public VectorNS<String> getFiles() {
        return files;
    }

    public String[] getFilesArray() {
        return files.toArray(new String[files.size()]);
    }

    public static void fillGroups(String[] filesToGroup, FileGroup[] groups) {
        for (FileGroup gr : groups) {
            gr.files.clear();
        }
        for (String f : filesToGroup) {
            boolean taken = false;
            for (FileGroup gr : groups) {
                if (gr.doesMatch(f)) {
                    gr.files.add(f);
                    taken = true;
                    break;
                }
            }
            if (!taken) {
                throw new RuntimeException("File did not match in any group '" + f + "'.");
            }
        }
    }

    private boolean doesMatch(String file) {
        // A group with null or no extensions accepts every name, so if it is placed last it acts
        // as a catch-all.
        if (extensions == null || extensions.length == 0) {
            return true;
        }
        for (String curExt : extensions) {
            // A plain suffix test that is case-sensitive: "a.TXT" does not match ".txt".
            if (file.endsWith(curExt)) {
                return true;
            }
        }
        return false;
    }
}
