/*
 * Works on AWT images by drawing sources into freshly allocated BufferedImages through Graphics2D.
 * It picks TYPE_4BYTE_ABGR when alpha must be kept and TYPE_INT_RGB, often over a gray or light
 * gray fill, when it is not. The transparency check accepts only 3-byte BGR and 4-byte ABGR
 * images, and the alpha-keeping helpers here produce the latter. Loading falls back to reading a
 * raw JPEG raster when the default reader throws.
 */
package onyx.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageHelper
{
    public static BufferedImage resizeImageProportional(BufferedImage image, int width, int height)
    {
        return resizeImageProportional(image, width, height, false);
    }

    public static BufferedImage resizeImageProportional(BufferedImage image, int width, int height, boolean alpha)
    {
        // Scales by the larger of the two ratios, so the result fits inside width by height with
        // its aspect kept. For example, 800x400 into 200x200 gives ratios 4 and 2, so r=4 and the
        // result is 200x100. Sizes are truncated, and the image grows when the target is larger.
        double r1 = (double) image.getWidth() / width;
        double r2 = (double) image.getHeight() / height;
        double r = r1 > r2 ? r1 : r2;
        int width_dst = (int) (image.getWidth() / r), height_dst = (int) (image.getHeight() / r);
        return toBufferedImage(image.getScaledInstance(width_dst, height_dst, Image.SCALE_SMOOTH), alpha);
    }

    /**
     * Returns the width of the first non-null image, so concatImages works when some quadrants are
     * missing; input that is all null throws.
     */
    private static int getWidth(Image... images)
    {
        for (Image img : images)
        {
            if (img != null)
            {
                return img.getWidth(null);
            }
        }
        throw new RuntimeException("getWidht requires at least one image not null!");
    }

    private static int getHeight(Image... images)
    {
        for (Image img : images)
        {
            if (img != null)
            {
                return img.getHeight(null);
            }
        }
        throw new RuntimeException("getWidht requires at least one image not null!");
    }

    public static TransparentInfo hasTransparentPixels(BufferedImage image)
    {
        int type = image.getType();
        // A 3-byte BGR image has no alpha channel, so it is reported as fully opaque without
        // scanning; any type other than these two throws.
        if (type == BufferedImage.TYPE_3BYTE_BGR)
        {
            return new TransparentInfo(false, true);
        }
        if (type != BufferedImage.TYPE_4BYTE_ABGR)
        {
            throw new RuntimeException("Wrong image type.");
        }
        int w = image.getWidth(), h = image.getHeight();
        boolean transParentPixel = false;
        boolean opaquePixel = false;
        // getPixels returns one int per band in band order, so for this type each pixel is four
        // values and index i+3 is alpha. Any alpha below 255, even 254, counts as transparent.
        int[] buffer = image.getData().getPixels(0, 0, w, h, (int[]) null);
        for (int i = 0; i < buffer.length; i += 4)
        {
            int alpha = buffer[i + 3];
            if (alpha < 255)
            {
                transParentPixel = true;
            }
            else
            {
                opaquePixel = true;
            }
        }
        return new TransparentInfo(transParentPixel, opaquePixel);
    }

    public static BufferedImage composeImage(BufferedImage img1, BufferedImage img2, boolean alpha)
    {
        assertSameDimensions(img1, img2);
        // img1 is drawn first and img2 over it, so img2's opaque pixels win and its transparent
        // pixels show img1. The dimensions must match, or a RuntimeException is thrown.
        int destType = alpha ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_INT_RGB;
        BufferedImage dest = new BufferedImage(img1.getWidth(), img1.getHeight(), destType);
        Graphics2D g = dest.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(img1, 0, 0, null);
        g.drawImage(img2, 0, 0, null);
        g.dispose();
        return dest;
    }

    private static void assertSameDimensions(BufferedImage img1, BufferedImage img2)
    {
        if (img1.getWidth() != img2.getWidth())
        {
            throw new RuntimeException("Images are of different width img1:" + img1.getWidth() + " img2:"
                    + img2.getWidth());
        }
        if (img1.getHeight() != img2.getHeight())
        {
            throw new RuntimeException("Images are of different height img1:" + img1.getHeight() + " img2:"
                    + img2.getHeight());
        }
    }

    public static BufferedImage removeAlphaChannel(BufferedImage source)
    {
        int type = source.getType();
        // Images that already lack alpha are returned as the same object, not copied. ABGR sources
        // are drawn onto an RGB canvas, where transparent areas blend onto the canvas's initial
        // black.
        if (type == BufferedImage.TYPE_3BYTE_BGR || type == BufferedImage.TYPE_INT_RGB)
        {
            return source;
        }
        if (type == BufferedImage.TYPE_4BYTE_ABGR || type == BufferedImage.TYPE_4BYTE_ABGR_PRE)
        {
            int destType = BufferedImage.TYPE_INT_RGB;;
            BufferedImage dest = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dest.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(source, 0, 0, null);
            return dest;
        }

        throw new RuntimeException("Unpexpected input format, type: " + type);
    }

    public static BufferedImage concatImages(Image tl, Image tr, Image bl, Image br, boolean alpha)
    {
        // The output is twice the size of the first non-null quadrant, so 256-pixel tiles give a
        // 512x512 image. Missing quadrants stay light gray without alpha, or transparent with it.
        int srcW = getWidth(tl, tr, bl, br), srcH = getHeight(tl, tr, bl, br);
        int w = 2 * srcW, h = 2 * srcH;
        int type = alpha ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_INT_RGB;
        BufferedImage dest = new BufferedImage(w, h, type);
        Graphics2D g = dest.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (!alpha)
        {
            g.setColor(Color.lightGray);
            g.fillRect(0, 0, w, h);
        }
        if (tl != null)
        {
            g.drawImage(tl, 0, 0, null);
        }
        if (tr != null)
        {
            g.drawImage(tr, srcW, 0, null);
        }
        if (bl != null)
        {
            g.drawImage(bl, 0, srcH, null);
        }
        if (br != null)
        {
            g.drawImage(br, srcW, srcH, null);
        }

        g.dispose();
        return dest;
    }

    public static BufferedImage toBufferedImage(Image src)
    {
        return toBufferedImage(src, false);
    }

    public static BufferedImage toBufferedImage(Image src, boolean alpha)
    {
        int w = src.getWidth(null);
        int h = src.getHeight(null);
        int type = alpha ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_INT_RGB;
        BufferedImage dest = new BufferedImage(w, h, type);
        Graphics2D g2 = dest.createGraphics();
        // Without alpha the canvas is cleared to gray first, so transparent parts of src end up
        // gray.
        if (!alpha)
        {
            g2.setBackground(Color.GRAY);
            g2.clearRect(0, 0, w, h);
        }
        g2.drawImage(src, 0, 0, null);
        g2.dispose();
        return dest;
    }

    public static BufferedImage loadImage(File f) throws Exception
    {
        try
        {
            // ImageIO.read can also return null without throwing when no reader fits; only an
            // exception triggers the raster fallback.
            return ImageIO.read(f);
        }
        catch (Exception e)
        {
            System.out.println("Problem loading image '" + f + "'");
            return loadImageCmyk(f);
        }
    }

    private static BufferedImage loadImageCmyk(File f) throws Exception
    {
        Iterator<?> readers = ImageIO.getImageReadersByFormatName("JPEG");
        ImageReader reader = null;
        while (readers.hasNext())
        {
            reader = (ImageReader) readers.next();
            // Picks the first JPEG reader that can read a raw raster, which skips color
            // conversion; if none can, the last one found is used.
            if (reader.canReadRaster())
            {
                break;
            }
        }

        ImageInputStream input = ImageIO.createImageInputStream(f);
        Raster raster;
        try
        {
            reader.setInput(input);
            raster = reader.readRaster(0, null);
        }
        finally
        {
            reader.dispose();
            if (input != null)
            {
                input.close();
            }
        }
        // The raw raster's bands are copied straight into a 4-byte ABGR image. The same-size
        // proportional resize (ratio 1) then redraws it into an RGB image.
        BufferedImage bi = new BufferedImage(raster.getWidth(), raster.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);

        bi.getRaster()
            .setRect(raster);

        return resizeImageProportional(bi, bi.getWidth(), bi.getHeight());
    }

    public static class TransparentInfo
    {
        private boolean transparentPixelPresent;
        private boolean opaquePixelPresent;

        public TransparentInfo(boolean transparentPixelPresent,
                               boolean opaquePixelPresent)
        {
            this.transparentPixelPresent = transparentPixelPresent;
            this.opaquePixelPresent = opaquePixelPresent;
        }

        public boolean isTransparentPixelPresent()
        {
            return transparentPixelPresent;
        }

        public boolean isOpaquePixelPresent()
        {
            return opaquePixelPresent;
        }
    }
}
