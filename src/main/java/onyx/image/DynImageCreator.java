/*
 * Renders a rounded panel with a stacked list of text rows into PNG bytes and caches those bytes
 * until a row's text changes. render draws a transparent canvas and fills a rounded background. It
 * then draws each item as a rounded band in its own colors and font. setValue replaces one row's
 * text and clears the cache, so the next render redraws. Both methods lock on the instance, so
 * updates and renders do not interleave.
 */
package onyx.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class DynImageCreator
{
    /**
     * Layout in pixels: rows start offsetx from the left and distancey below the top, and
     * distancey is also the gap between rows.
     */
    static final int offsetx = 10;
    static final int offsety = 0;
    static final int distancey = 15;
    private BufferedImage mImage;
    private Color mBgColor;

    public static class ItemConfiguration
    {
        Font mFont;
        Color mBgColor;
        Color mTxtColor;

        public ItemConfiguration(Font f, Color bg, Color txt)
        {
            mFont = f;
            mBgColor = bg;
            mTxtColor = txt;
        }
    }

    public static class Item
    {
        public ItemConfiguration mConfig;
        public String mText;

        public Item(ItemConfiguration conf, String txt)
        {
            mConfig = conf;
            mText = txt;
        }
    }

    private Item[] mItems;
    /**
     * Cached PNG bytes; null means the next render must redraw. The same array is returned to
     * every caller until it is cleared.
     */
    private byte[] mImageData = null;
    private int mWidth;
    private int mHeight;

    public DynImageCreator(int width, int height, Color bg_color, Item[] items)
    {
        mItems = items;
        mWidth = width;
        mHeight = height;
        mBgColor = bg_color;
    }

    public void setValue(int nr, String value)
    {
        synchronized (this)
        {
            // Unchanged text keeps the cache, so repeating the same value costs no redraw. nr must
            // be a valid index into the items given to the constructor.
            if (!mItems[nr].mText.equals(value))
            {
                mItems[nr].mText = value;
                mImageData = null;
            }
        }
    }

    public byte[] render() throws Exception
    {
        synchronized (this)
        {
            if (mImageData != null)
            {
                return mImageData;
            }

            mImage = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_INT_ARGB);

            Graphics2D g = mImage.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // make transparent
            int offset = 0;

            g.setColor(new Color(0, 0, 0, 0));
            g.fillRect(0, 0, mImage.getWidth(), mImage.getHeight());
            g.setColor(mBgColor);
            g.fillRoundRect(offset, offset, mImage.getWidth() - (2 * offset), mImage.getHeight() - (2 * offset), 20, 20);
            renderTexts(offsetx, offsety + distancey, mImage.getWidth() - (2 * offsetx), g, mItems);

            g.dispose();

            ByteArrayOutputStream dos = new ByteArrayOutputStream();
            ImageIO.write(mImage, "PNG", dos);
            mImageData = dos.toByteArray();
            return mImageData;
        }
    }

    private static void renderTexts(int x, int y, int max_width, Graphics2D g, Item[] items)
    {
        int px = x;
        int py = y;

        for (int i = 0; i < items.length; i++)
        {
            Rectangle2D rec = items[i].mConfig.mFont.getStringBounds(items[i].mText, g.getFontRenderContext());
            int height = (int) rec.getHeight() + 0;

            LineMetrics lm = items[i].mConfig.mFont.getLineMetrics(items[i].mText, g.getFontRenderContext());

            g.setColor(items[i].mConfig.mBgColor);
            g.fillRoundRect(px, py, max_width, height, 10, 10);

            g.setColor(items[i].mConfig.mTxtColor);
            g.setFont(items[i].mConfig.mFont);
            g.drawString(items[i].mText, px + 10, py + 0 + lm.getAscent());

            // Each band is as tall as its text's bounds, so rows advance by text height plus
            // distancey. For example, a 14-pixel line puts the next row 29 pixels lower. Rows that
            // run past the image height are clipped.
            py += height + distancey;
        }
    }
}
