/*
 * Hooks through which TourUnpacker lets a filter drop, rearrange or add to the HTML it builds from
 * a tour file.
 */
package shared.onyx.tour;

import java.util.Hashtable;

public interface ITourUnpackerFilter
{
    /**
     * A false return here or from endDocument makes TourUnpacker also append its own minimal
     * header or footer.
     */
    public boolean beginDocument(XmlLineParser saxParser, StringRenderTarget resultHtml);
    public boolean endDocument(XmlLineParser saxParser, StringRenderTarget resultHtml);
    
    /**
     * The line and tag hooks return false to drop that line, tag or text.
     */
    public boolean filterLine(String line, XmlLineParser saxParser, StringRenderTarget resultHtml) throws Exception;
    public boolean filterStartTagBefore(String tagname, Hashtable tag, StringRenderTarget resultHtml) throws Exception;
    public void filterStartTagAfter(String tagname, Hashtable tag, StringRenderTarget resultHtml) throws Exception;
    public boolean filterEndTag(String tagname, StringRenderTarget resultHtml) throws Exception;
    public boolean filterTextFound(String txt, StringRenderTarget resultHtml) throws Exception;
}
