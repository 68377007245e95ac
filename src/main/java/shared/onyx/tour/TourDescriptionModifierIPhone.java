/*
 * Rearranges a tour description into a styled, mobile-width HTML page and serves as TourUnpacker's
 * default filter. filterLine reacts to marker lines: a tour.jpg line opens a top table, the
 * length, height and walking-time lines become rows of it, and difficulty and experience lines are
 * held back. The Wegbeschreibung line closes the table by replaying the held image and lines
 * through the parser, ahead of the description. From the Bilder: line on, output is switched off
 * and the tag hooks only collect image links, which endDocument prints two per row; the tag hooks
 * also cap runs of br at two and widen certain images.
 */
package shared.onyx.tour;

import java.util.Hashtable;
import java.util.Vector;

public class TourDescriptionModifierIPhone implements ITourUnpackerFilter
{

    /**
     * The raw tour.jpg line, kept until the Wegbeschreibung line so the image is rendered in its
     * own cell. No field here is ever reset, so state carries over between documents filtered by
     * the same instance.
     */
    private String tourImageTag = null;
    /**
     * Difficulty and experience lines held back from the top table and replayed after the tour
     * image.
     */
    private Vector storedLines = new Vector();
    /**
     * True while a cell opened for a length, height or walking-time line still needs its closing
     * tags.
     */
    private boolean InTopSectionItem = false;
    private boolean InTopSection = false;
    /**
     * Set at the Bilder: line and never cleared; from then on img and a tags are collected into
     * ImageWithLinks.
     */
    private boolean InImageSection = false;
    /**
     * src of the most recent img in the image section; the next a tag pairs its href with it.
     */
    private String LastImgSrc = null;
    private Vector ImageWithLinks = new Vector();
    /**
     * When non-null, forced as the width attribute of every img; set only while the stored tour
     * image line is replayed.
     */
    private String ImgWidth = null;
    /**
     * Number of consecutive literal br start tags; any other tag or any text resets it.
     */
    private int brCount = 0;
    /**
     * Set when a line mentions overview.png; that line itself is dropped.
     */
    public boolean IsTourenInfo = false;

    /**
     * Writes the styled head; the false return makes TourUnpacker append its own minimal header
     * right after it.
     */
    public boolean beginDocument(XmlLineParser saxParser, StringRenderTarget resultHtml)
    {
        resultHtml.append(HtmlHeader);
        return false;
    }

    public boolean endDocument(XmlLineParser saxParser, StringRenderTarget resultHtml)
    {
        // Output was switched off at the Bilder: line; it must be on again or the collected images
        // and the footer would be discarded.
        resultHtml.mEnabled = true;

        // restliche Bilder: (2 pro Zeile)
        resultHtml.append("<table><tr>\n");
        int limit = ImageWithLinks.size();
        for (int i = 0; i < limit; i++)
        {
            // Opens a new row before every even index after the first: with five images the rows
            // hold 0-1, 2-3 and 4. With no images the table is empty.
            if (i > 0 && i % 2 == 0)
            {
                resultHtml.append("</tr><tr>");
            }
            String imgTag = (String) ImageWithLinks.elementAt(i);
            resultHtml.append("<td>");
            resultHtml.append(imgTag);
            resultHtml.append("</td>\n");
        }

        resultHtml.append("</tr></table>\n");
        resultHtml.append(HtmlFooter);
        // False lets TourUnpacker append its own closing body and html tags after this footer.
        return false;
    }

    public boolean filterLine(String line, XmlLineParser saxParser, StringRenderTarget resultHtml) throws Exception
    {
        // Returning false means the unpacker neither parses this line nor writes a newline for it.
        if (line.startsWith("<head"))
        {
            return false;
        }
        // Inside the top table, lines that are only a br or cr, or that start with a sep tag, are
        // dropped.
        if (InTopSection && (line.trim().equals("<br>") || line.trim().equals("<cr>") || line.startsWith("<sep")))
        {
            return false;
        }
        if (line.indexOf("overview.png") >= 0)
        {
            IsTourenInfo = true;
            return false;
        }

        // A tour.jpg line outside the top table opens it; the line is stored, not parsed, and
        // rendered at the Wegbeschreibung line.
        if (!InTopSection && line.indexOf("tour.jpg") >= 0)
        {
            InTopSection = true;
            tourImageTag = line;
            resultHtml.append(TopSectionHeader);
            return false;
        }

        // The match is on the raw line, so the pipe in Höhen|meter is still present; TourUnpacker
        // strips pipes only from text it emits. Each such line closes the previous item cell if
        // open and opens a new one, which the parsed line then fills.
        if (line.indexOf("Höhen|meter") >= 0 || line.indexOf("Länge:") >= 0 || line.indexOf("Gehzeit:") >= 0)
        {
            if (InTopSectionItem)
            {
                resultHtml.append(TopSectionSubFooter);
            }
            resultHtml.append(TopSectionSubHeader);
            InTopSectionItem = true;
        }
        else
        {
            // Difficulty and experience lines close any open item cell and are held back for
            // replay below the tour image.
            if (line.indexOf("Schwierigkeit") >= 0 || line.indexOf("Erlebnis") >= 0)
            {
                if (InTopSectionItem)
                {
                    resultHtml.append(TopSectionSubFooter);
                }
                InTopSectionItem = false;

                storedLines.addElement(line);
                return false;
            }

            if (line.indexOf("Wegbeschreibung") >= 0)
            {
                // Only a Wegbeschreibung line met while the top table is open rearranges;
                // otherwise the line is just parsed.
                if (InTopSection)
                {
                    InTopSection = false;
                    resultHtml.append(TopSectionMiddle);

                    this.ImgWidth = "100%";
                    // load calls back into this filter's tag hooks, so ImgWidth forces width 100%
                    // on the stored image; resetting it right after keeps later images at their
                    // own width.
                    saxParser.load(tourImageTag);  // Bild, aber in eigene Section

                    ImgWidth = null;

                    resultHtml.append(TopSectionEnd1);

                    int limit = storedLines.size();
                    // Stored lines go to load directly, not through filterLine, so they are not
                    // stored again; the appended br separates them.
                    for (int i = 0; i <
                            limit; i++)
                    {
                        String storedLine = (String) storedLines.elementAt(i);
                        saxParser.load(storedLine + " <br>");
                    }
                    resultHtml.append(TopSectionEnd2);
                }
            }
            else if (line.indexOf("Bilder:") >= 0)
            {
                resultHtml.append("</tr><tr><td colspan=\"2\" class=\"tableitemDescription\">\n");
                InImageSection = true;

                // The heading line is parsed while output is still on, then output is switched
                // off. The true return makes the unpacker parse the line a second time, but that
                // copy is discarded.
                saxParser.load(line);
                resultHtml.mEnabled = false;
            }
        }
        return true; // true: Zeile wird geparsed/ausgegeben
    }

    public boolean filterStartTagBefore(String tagname, Hashtable tag, StringRenderTarget resultHtml) throws Exception
    {

        // auf 2 geschachtelte br begrenzen:
        if (tagname.equals("br"))
        {
            ++brCount;
        }
        else
        {
            brCount = 0;
        }

        if (brCount > 2)
        {
            // Returning false also skips the unpacker's resource handling and filterStartTagAfter
            // for this tag.
            return false;
        }

        if (tagname.equals("img"))
        {
            // src is still the original value here; TourUnpacker replaces it with a data URI only
            // after this hook returns.
            String src = (String) tag.get("src");
            if (ImgWidth != null)
            {
                tag.put("width", ImgWidth);
            }
            else
            {
                if (src.equals("#profil"))
                {
                    tag.put("width", "100%");
                }
            }
        }

        return true; // true: Tag wird geparsed/ausgegeben
    }

    public void filterStartTagAfter(String tagname, Hashtable tag, StringRenderTarget resultHtml) throws Exception
    {
        // Runs after TourUnpacker rewrote the attributes, so src may already be a data URI and
        // href already prefixed with the base directory.
        if (InImageSection && tagname.equals("img"))
        {
            LastImgSrc = (String) tag.get("src");
        }

        if (InImageSection && tagname.equals("a"))
        {
            String href = (String) tag.get("href");
            // Pairs href with the most recent img src seen before this a tag, or null if there was
            // none.
            ImageWithLinks.addElement("<a href=\"" + href + "\"><img src=\"" + LastImgSrc + "\"/></a>");
        }
    }

    public boolean filterEndTag(String tagname, StringRenderTarget resultHtml) throws Exception
    {
        // auf 2 geschachtelte br begrenzen:
        if (brCount > 2 && tagname.equals("br"))
        {
            return false;
        }
        return true; // true: Tag wird geparsed/ausgegeben
    }

    public boolean filterTextFound(String txt, StringRenderTarget resultHtml) throws Exception
    {
        // Any text the parser reports ends a run of br, so the next br counts from one again.
        brCount = 0;
        return true; // true: Text wird geparsed/ausgegeben
    }

    /**
     * Styled page head with a device-width viewport, written by beginDocument before
     * TourUnpacker's own header.
     */
    String HtmlHeader =
            "<html>                                                        \n<head>                                                        \n<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; user-scalable=1\"/>\n <style type=\"text/css\">                                    \n" +
            "    body{                                                     \n" +
            "        font: 100% verdana, arial, hevetica, sans-serif;      \n" +
            "        margin: 0px 0px 0px 0px;                              \n" +
            "        margin-left: 0px;                                     \n" +
            "    }                                                         \n" +
            "    .maintable{                                               \n" +
            "        font: 80% verdana, arial, hevetica, sans-serif;       \n" +
            "        background-color: #FFFFFF;                            \n" +
            "        color: #505050;                                       \n" +
            "        margin-top: 5px;                                      \n" +
            "    }                                                         \n" +
            "                                                              \n" +
            "    .tableitem1{                                              \n" +
            "        border-color: #CCCCCC;                                \n" +
            "        border-width: 0px;                                    \n" +
            "        border-bottom-width: 1px;                             \n" +
            "        border-style: solid;                                  \n" +
            "        color: #808080;                                       \n" +
            "        padding-top:2px;                                      \n" +
            "        padding-bottom:2px;                                   \n" +
            "    }                                                         \n" +
            "    .tableitemDescription{                                    \n" +
            "        border-color: #CCCCCC;                                \n" +
            "        border-width: 0px;                                    \n" +
            "        border-top-width: 1px;                                \n" +
            "        border-style: solid;                                  \n" +
            "        padding-top:10px;                                     \n" +
            "        padding-bottom:5px;                                   \n" +
            "    }                                                         \n" +
            "                                                              \n" +
            "    .tableitemBild{                                           \n" +
            "        border-color: #CCCCCC;                                \n" +
            "        border-width: 0px;                                    \n" +
            "        background-color: #DDDDDF;                            \n" +
            "        border-style: solid;                                  \n" +
            "    }                                                         \n" +
            "  </style>                                                    \n" +
            "</head>                                                       \n" +
            "<body>                                                        \n";
    /**
     * Opens the outer table and the left-column table that receives the item rows.
     */
    String TopSectionHeader =
            "<table class=\"maintable\" width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n    <tr>                                                                                    \n        <td valign=\"top\">                                                                 \n" +
            "            <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">        \n";
    String TopSectionSubHeader = "<tr><td class=\"tableitem1\">";
    String TopSectionSubFooter = "</td></tr>";
    /**
     * Closes the item table and opens the right column, 70% wide, that receives the tour image.
     */
    String TopSectionMiddle = "</table></td><td valign=\"top\" width=\"70%\">";
    /**
     * Opens a full-width row for the replayed difficulty and experience lines.
     */
    String TopSectionEnd1 = "</td></tr><tr><td colspan=\"2\">";
    /**
     * Opens the full-width description row that the Wegbeschreibung line and following lines fill.
     */
    String TopSectionEnd2 = "</td></tr><tr><td colspan=\"2\" class=\"tableitemDescription\">";
    String HtmlFooter = "</td></tr></table></body></html>";
}
