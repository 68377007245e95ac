/*
 * Writes a list of overlays as INI-style text in ISO-8859-1: an [Overlay] header with the symbol
 * count, then one [Symbol n] section per overlay. storeOverlays picks a writeOverlaySection
 * overload by the overlay's runtime type. Each overload settles the color and line width, writes
 * the shared keys through writeSectionHeader, then adds its type-specific keys and the coordinates
 * through writeSectionPoints. The writer-wide default color in mColor is used unless the overlay's
 * own line style or text color replaces it. Static and private helpers also rebuild coordinates
 * and line overlays from parsed INI sections in the same key layout.
 */
package shared.onyx.map.overlay.importexport;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import shared.onyx.location.Coordinate;
import shared.onyx.location.OverlayCoordinate;
import shared.onyx.map.overlay.AOverlay;
import shared.onyx.map.overlay.EllipseOverlay;
import shared.onyx.map.overlay.LineOverlay;
import shared.onyx.map.overlay.PolygonOverlay;
import shared.onyx.map.overlay.RectangleOverlay;
import shared.onyx.map.overlay.TextOverlay;
import shared.onyx.map.overlay.style.LineStyle;
import shared.onyx.util.InifileParser;
import shared.onyx.util.VectorNS;

public class OvlWriter extends BufferedOverlayWriter {

    /**
     * The new color only affects storeOverlays calls made afterwards, because storeOverlays reads
     * mColor again for every overlay.
     */
    @Override
    public void setDefaultColor(int color) {
        mColor = color;
    }

    @Override
    protected void storeOverlays(OutputStream ostream, VectorNS<AOverlay> overlays) {
        try {
            // Autoflush is on, and every key, id and text is encoded as ISO-8859-1; the
            // charset-name constructor can throw UnsupportedEncodingException, which the catch
            // below wraps.
            PrintStream ps = new PrintStream(ostream, true, "ISO-8859-1");

            ps.println("[Overlay]");
            ps.println("Symbols=" + overlays.size());
            ps.println("");

            for (int i = 0; i < overlays.size(); i++) {
                AOverlay ovl = overlays.elementAt(i);

                // Each overlay starts from a fresh copy of the default, and the overloads only
                // change their local parameter, so one overlay's style never carries over to the
                // next.
                int color = mColor;

                // The type tests are separate ifs, not an else chain; an overlay matching none of
                // the five types writes no section.
                if (ovl instanceof LineOverlay)
                    writeOverlaySection(ps, i, color, (LineOverlay) ovl);

                if (ovl instanceof PolygonOverlay)
                    writeOverlaySection(ps, i, color, (PolygonOverlay) ovl);

                if (ovl instanceof RectangleOverlay)
                    writeOverlaySection(ps, i, color, (RectangleOverlay) ovl);

                if (ovl instanceof EllipseOverlay)
                    writeOverlaySection(ps, i, color, (EllipseOverlay) ovl);

                if (ovl instanceof TextOverlay)
                    writeOverlaySection(ps, i, color, (TextOverlay) ovl);
            }

            // PrintStream never throws IOException from println; it only records the failure, so
            // checkError is the only point where a failed write surfaces.
            if (ps.checkError())
                throw new IOException("error writing overlay stream");
        } catch (Exception e) {
            // Every failure is rethrown unchecked, with the message prefixed by "storeOverlays"
            // and the original kept as the cause.
            throw new RuntimeException("storeOverlays " + e.getMessage(), e);
        }
    }

    private void writeOverlaySection(PrintStream ps, int nr, int color, LineOverlay ovl) {
        // Width 3 applies when the overlay has no line style, giving Size=103 in the header.
        int lineWidth = 3;

        // take color and width from LineStyle
        if (ovl.mLineStyle != null) {
            color = ovl.mLineStyle.mLineColor;
            lineWidth = ovl.mLineStyle.mLineWidth;
        }

        writeSectionHeader(ps, nr, OvlType_Line, color, lineWidth, ovl);

        writeSectionPoints(ps, ovl);
    }

    private void writeOverlaySection(PrintStream ps, int nr, int color, PolygonOverlay ovl) {
        int lineWidth = 3;

        // take color and width from LineStyle
        if (ovl.mLineStyle != null) {
            color = ovl.mLineStyle.mLineColor;
            lineWidth = ovl.mLineStyle.mLineWidth;
        }

        writeSectionHeader(ps, nr, OvlType_Polygon, color, lineWidth, ovl);

        // Area=2 marks a filled shape (fill style present), Area=1 an outline only.
        ps.println("Area=" + (ovl.mFillStyle != null ? "2" : "1"));

        writeSectionPoints(ps, ovl);
    }

    private void writeOverlaySection(PrintStream ps, int nr, int color, RectangleOverlay ovl) {
        int lineWidth = 3;

        // take color and width from LineStyle
        if (ovl.mLineStyle != null) {
            color = ovl.mLineStyle.mLineColor;
            lineWidth = ovl.mLineStyle.mLineWidth;
        }

        writeSectionHeader(ps, nr, OvlType_Rectangle, color, lineWidth, ovl);

        // Width and Height are written exactly as stored on the overlay, and Dir is always 100.
        ps.println("Width=" + ovl.mWidth);
        ps.println("Height=" + ovl.mHeight);
        ps.println("Dir=100");

        // todo for AreaRect check point count Area= 1 else Area=2

        ps.println("Area=" + (ovl.mFillStyle != null ? "2" : "1"));

        writeSectionPoints(ps, ovl);
    }

    private void writeOverlaySection(PrintStream ps, int nr, int color, EllipseOverlay ovl) {
        int lineWidth = 3;

        // take color and width from LineStyle
        if (ovl.mLineStyle != null) {
            color = ovl.mLineStyle.mLineColor;
            lineWidth = ovl.mLineStyle.mLineWidth;
        }

        writeSectionHeader(ps, nr, OvlType_Circle, color, lineWidth, ovl);

        ps.println("Width=" + ovl.mWidth);
        ps.println("Height=" + ovl.mHeight);
        ps.println("Dir=100");

        // todo for AreaRect check point count Area= 1 else Area=2

        ps.println("Area=" + (ovl.mFillStyle != null ? "2" : "1"));

        writeSectionPoints(ps, ovl);
    }

    private void writeOverlaySection(PrintStream ps, int nr, int color, TextOverlay ovl) {
        // A text color of 0 counts as unset, so the default color is kept; the header size is
        // fixed at 3.
        if (ovl.mColor != 0)
            color = ovl.mColor;

        writeSectionHeader(ps, nr, OvlType_Text, color, 3, ovl);

        // For text the coordinates come before the text keys, while rectangles and ellipses write
        // theirs last.
        writeSectionPoints(ps, ovl);

        ps.println("Area=1");
        ps.println("Zoom=1");
        // The text size is offset by 100 and truncated toward zero, e.g. 12.7 gives Size=112.
        ps.println("Size=" + (int) (ovl.mTextSize + 100.0));
        ps.println("Font=1");
        ps.println("Dir=100");

        ps.println("Text=" + ovl.mText);
    }

    private void writeSectionHeader(PrintStream ps, int nr, int type, int color, int size,
        AOverlay ovl) {
        // Sections are numbered from 1, so list index 0 becomes [Symbol 1].
        ps.println("[Symbol " + (nr + 1) + "]");

        // The id key is written only when the overlay carries an id.
        if (ovl != null && ovl.mId != null)
            ps.println("id=" + ovl.mId);

        ps.println("Typ=" + type);
        ps.println("Group=1");

        ps.println("Col=" + color);
        ps.println("Zoom=1");
        // Stored as 100 plus the width, e.g. width 5 gives Size=105.
        ps.println("Size=" + (100 + size));
        ps.println("Art=1");
    }

    /**
     * X keys carry longitude and Y keys latitude; exactly one point uses the unnumbered
     * XKoord/YKoord form, any other count writes Punkte plus keys indexed from 0 (zero points
     * write only Punkte=0).
     */
    private void writeSectionPoints(PrintStream ps, AOverlay ovl) {
        OverlayCoordinate[] points = ovl.mPoints;

        if (points.length == 1) {
            Coordinate coord = points[0].mWorldPos;
            ps.println("XKoord=" + toString(coord.getLongitude()));
            ps.println("YKoord=" + toString(coord.getLatitude()));
        } else {
            ps.println("Punkte=" + points.length);
            for (int i = 0; i < points.length; i++) {
                Coordinate coord = points[i].mWorldPos;
                ps.println("XKoord" + i + "=" + toString(coord.getLongitude()));
                ps.println("YKoord" + i + "=" + toString(coord.getLatitude()));
            }
        }
    }

    /**
     * Double.toString is locale independent and can produce exponent form, e.g. 1.0E-4; any comma
     * is turned into a dot.
     */
    private static String toString(double value) {
        return String.valueOf(value).replace(',', '.');
    }

    /**
     * Builds a width-1 line style carrying the given color.
     */
    private static LineStyle color2LineStyle(int color) {
        LineStyle ret = new LineStyle();

        ret.mLineColor = color;
        ret.mLineWidth = 1;

        return ret;
    }

    /**
     * Values written as the Typ key of each symbol section.
     */
    private static final int OvlType_Unknown = 0;
    private static final int OvlType_Text = 2;
    private static final int OvlType_Line = 3;
    private static final int OvlType_Polygon = 4;
    private static final int OvlType_Rectangle = 5;
    private static final int OvlType_Circle = 6;

    private static boolean UseFillStyle = true;
    private static boolean UseLineStyle = false;

    /**
     * Default color until setDefaultColor is called.
     */
    private int mColor = 1;

    public OvlWriter(String filename) throws Exception {
        super(filename);
    }

    private void doError(String err) {
    }

    /**
     * Mirrors the multi-point form written by writeSectionPoints: Punkte gives the count (0 when
     * absent, giving an empty array), and each missing XKoord<i>/YKoord<i> reads as 0.0; altitude
     * is always 0.
     */
    private OverlayCoordinate[] getCoordinates(InifileParser.IniSection section) {
        VectorNS<OverlayCoordinate> retPoints = new VectorNS<OverlayCoordinate>();

        int points = section.getValueInt("Punkte", 0);

        OverlayCoordinate[] retArray = new OverlayCoordinate[points];

        for (int i = 0; i < points; i++) {
            double lon = section.getValueDouble("XKoord" + i, 0.0);
            double lat = section.getValueDouble("YKoord" + i, 0.0);

            retArray[i] = new OverlayCoordinate(new Coordinate(lat, lon, 0));
        }

        return retArray;
    }

    /**
     * Reads the single-point form, always returning a one-element array; absent keys give 0.0.
     */
    static OverlayCoordinate[] getCoordinate(InifileParser.IniSection section) {
        double lon = section.getValueDouble("XKoord", 0.0);
        double lat = section.getValueDouble("YKoord", 0.0);

        return new OverlayCoordinate[] {
            new OverlayCoordinate(new Coordinate(lat, lon, 0))
        };
    }

    /**
     * Only the coordinates are restored; color, width and id are not read.
     */
    private LineOverlay createFromSectionLine(InifileParser.IniSection section) throws Exception {
        LineOverlay ret = new LineOverlay();

        ret.mPoints = getCoordinates(section);

        return ret;
    }
}
