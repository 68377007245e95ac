/*
 * Command-line action that compresses a source map folder into a destination folder. It passes
 * both folders, a thread count and per-zoom JPEG quality levels to OpenMapCompressor and starts
 * it. The q and t option setters must run before executeTyped, or the defaults below are used.
 */
package onyx.cli.actions.map;

import java.io.File;

import onyx.cli.core.Action;
import onyx.cli.core.Option;
import onyx.cli.core.Parameter;
import onyx.cli.core.ToolActionBase;
import onyx.cli.core.impl.DestinationFolderProvider;
import onyx.cli.core.types.ExistingFolder;
import onyx.file.OpenMapCompressor;
import onyx.map.CompressionLevels;

@Action(name = "osm_compress", description = "Compresses and merges tiles of a given map folder into a destination folder")
public class CompressAndMergeOpenMap extends ToolActionBase {

    /**
     * Used when q is not given; the value carries no zoom prefix, unlike the '1=20,x=50' form the
     * q option describes.
     */
    private CompressionLevels compressionLevels = new CompressionLevels("50");
    private int threadCount = 4;

    @Option(name = "q", description = "Quality, Compressions for zoom levels, of the form '1=20,16=30,x=50' where x is default.")
    public void setCompressions(CompressionLevels c) {
        this.compressionLevels = c;
    }

    @Option(name = "t", description = "Threads used for processing, default is 4")
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public void executeTyped(@Parameter(name = "srcFolder", description = "Folder containing the source map.") ExistingFolder srcFolder,
            @Parameter(name = "dstFolder", description = "Folder where the destination map should be written to.", defaultValueProvider = DestinationFolderProvider.class) File dstFolder) throws Exception {
        // A thread count below 1 falls back to 4, so "-t 0" or "-t -2" still runs with 4 threads.
        new OpenMapCompressor(srcFolder.getNestedValue(), dstFolder)
                .setThreads(threadCount < 1 ? 4 : threadCount)
                .setJpegQuality(compressionLevels)
                .start();
    }
}
