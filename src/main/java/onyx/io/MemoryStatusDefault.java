/*
 * Fallback storage queries that report no external memory and read the free and total space of the
 * converted local path through java.io.File.
 */
package onyx.io;

import java.io.File;

import javax.microedition.io.file.PathHelper;

public class MemoryStatusDefault implements IMemoryStatus {

    @Override
    public boolean externalMemoryAvailable() {
        // no default implementation available
        return false;
    }

    @Override
    public long getAvailableMemorySize(String memoryPath) {
        // File.getFreeSpace returns 0 when the path does not name a partition.
        return new File(PathHelper.toLocalPath(memoryPath)).getFreeSpace();
    }

    @Override
    public long getTotalMemorySize(String memoryPath) {
        return new File(PathHelper.toLocalPath(memoryPath)).getTotalSpace();
    }

}
