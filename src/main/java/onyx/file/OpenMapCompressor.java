/*
 * Converts a tree of PNG map tiles into a destination tree. Each tile is written as JPEG when it
 * ends up fully opaque and as PNG otherwise, and a partly transparent tile is merged over a tile
 * already at the destination. start builds a FileProcessor whose items are CompressAndMergeItem
 * instances, runs them on a fixed pool sized by threads, and blocks until progress reaches 100%.
 * JPEG quality is chosen per tile from the zoom level read from the tile's path.
 */
package onyx.file;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import onyx.image.ImageHelper;
import onyx.image.format.ImageFormat;
import onyx.map.CompressionLevels;

public class OpenMapCompressor
{
    private File srcFolder;
    private File dstFolder;
    private int threads = 4;
    private CompressionLevels jpegQuality = new CompressionLevels("50");

    public OpenMapCompressor(File srcFolder, File dstFolder)
    {
        this.srcFolder = srcFolder;
        this.dstFolder = dstFolder;
    }

    public void start() throws Exception
    {
        FileProcessor<CompressAndMergeItem> processor = new FileProcessor<CompressAndMergeItem>(srcFolder,
                                                                                                dstFolder,
                                                                                                new String[] { ".png" })
        {
            @Override
            public CompressAndMergeItem create(File srcFile, File dstFile)
            {
                // A null quality table falls back to 50 for every tile; otherwise the quality is
                // looked up by zoom level.
                return new CompressAndMergeItem(srcFile,
                        dstFile,
                        jpegQuality == null
                                ? 50
                                : jpegQuality.getCompression(getZoomLevel(srcFile))
                                             .intValue());
            }
        };
        ExecutorService executorService = Executors.newFixedThreadPool(threads);
        // Must be set before start, which submits every item to the current executor at once.
        processor.setExecutor(executorService);
        try
        {
            processor.start();
            processor.waitUntilFinished();
        }
        finally
        {
            // On success this runs after waitUntilFinished, so every queued item has already run.
            executorService.shutdown();
        }
    }

    public OpenMapCompressor setJpegQuality(CompressionLevels quality)
    {
        this.jpegQuality = quality;
        return this;
    }

    public OpenMapCompressor setThreads(int threadcount)
    {
        this.threads = threadcount;
        return this;
    }

    private int getZoomLevel(File file)
    {
        try
        {
            // The grandparent folder name is taken as the zoom, so .../12/2200/1343.png gives 12.
            // A missing or non-numeric name falls back to 15.
            return Integer.valueOf(file.getParentFile().getParentFile().getName());
        }
        catch (Exception e)
        {
            return 15;
        }
    }

    private static class CompressAndMergeItem extends FileProcessorItem
    {
        private int jpegQuality;

        public CompressAndMergeItem(File srcFile, File dstFile, int jpegQuality)
        {
            super(srcFile, dstFile);
            this.jpegQuality = jpegQuality;
        }

        @Override
        protected void process() throws Exception
        {
            BufferedImage srcImage = ImageHelper.loadImage(getSrcFile());
            ImageHelper.TransparentInfo transparentInfo = ImageHelper.hasTransparentPixels(srcImage);
            // A tile with no opaque pixel is skipped, so nothing is written and any existing
            // destination tile is left as it is.
            if (!transparentInfo.isOpaquePixelPresent())
            {
                return;
            }
            BufferedImage image2Write;
            if (getDstFile().exists() && transparentInfo.isTransparentPixelPresent())
            {
                BufferedImage dstImage = ImageHelper.loadImage(getDstFile());
                BufferedImage composedImage = ImageHelper.composeImage(dstImage, srcImage, true);
                transparentInfo = ImageHelper.hasTransparentPixels(composedImage);
                image2Write = composedImage;
            }
            else
            {
                image2Write = srcImage;
            }

            ImageFormat format = transparentInfo.isTransparentPixelPresent()
                    ? ImageFormat.PNG
                    : ImageFormat.JPEG.withQuality(jpegQuality);
            createDestDir();
            format.write(image2Write, getDstFile());
        }
    }

}
