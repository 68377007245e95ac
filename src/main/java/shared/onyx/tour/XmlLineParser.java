/*
 * Tokenises one line of simple XML or HTML per call and reports tags and text through three
 * abstract callbacks. load walks the characters: text outside tags goes to onTextFound, while
 * inside a tag spaces, '=' and tag slashes split the content into tokens and quotes group a value
 * and are dropped. At each '>' parseTag reads the tokens into mTagName, mAttributes, mStartTag and
 * mEndTag, which load passes straight on. The attribute table is one shared object, cleared and
 * refilled for every tag, so its contents change at the next tag.
 */
package shared.onyx.tour;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Extrem einfachen Tag-Paser: findet Tag-Attribute; verzichtet jedoch
 * auf die Auswertung von Namespace-Prefixes und CDATA-Bereichen.
 * <p/>
 * Also nur f&uuml;r einfache XML-Dokumente mit einfachen Daten.
 * <p/>
 * Diese Klasse kann gleichzeitig auch zum Parsen von HTML verwendet werden.
 *
 */
abstract class XmlLineParser
{

    protected abstract void onStartTag(String tagname, Hashtable tag) throws Exception;

    protected abstract void onEndTag(String tagname) throws Exception;

    protected abstract void onTextFound(String txt) throws Exception;

    /**
     * Drops empty tokens, e.g. from two spaces in a row or a separator right after '<'.
     */
    private static void addElementNotEmpty(Vector vec, String str)
    {
        if (str != null && str.length() > 0)
        {
            vec.addElement(str);
        }
    }
    private boolean mStartTag = false;
    private boolean mEndTag = false;
    private Hashtable mAttributes = new Hashtable();
    private String mTagName;

    private void parseTag(Vector vec)
    {
        // Flags are reset first, so an empty tag such as <> reports neither start nor end.
        mTagName = "";
        mStartTag = false;
        mEndTag = false;

        if (vec.size() < 1)
        {
            return;
        }

        int start_idx = 0;
        int size = vec.size();

        // A leading / marks an end tag; a trailing / marks a self-closing tag, which is both start
        // and end.
        if (((String) vec.elementAt(start_idx)).equals("/"))
        {
            mEndTag = true;
            ++start_idx;
        }
        else
        {
            mStartTag = true;
        }

        if (((String) vec.elementAt(size - 1)).equals("/"))
        {
            mEndTag = true;
            --size;
        }

        mTagName = (String) vec.elementAt(start_idx);
        ++start_idx;

        mAttributes.clear();

        // Attributes are read as name, =, value triples. Example: tokens img src = a.png / leave
        // size 4 after the trailing slash, so only i=1 runs and src maps to a.png.
        for (int i = start_idx; i < size - 2; i += 3)
        {
            String name = (String) vec.elementAt(i);
            String sep = (String) vec.elementAt(i + 1);
            String value = (String) vec.elementAt(i + 2);
            mAttributes.put(name, value);
        }
    }

    /**
     * State is local to each call, so a tag still open at the end of the string is reported as
     * text.
     */
    public void load(String xmlData) throws Exception
    {

        boolean in_tag = false;
        char quotes_char = 0;
        StringBuffer sb = new StringBuffer();
        Vector tag_parts = new Vector();
        int limit = xmlData.length();
        for (int i = 0; i < limit; i++)
        {
            char ch = xmlData.charAt(i);
            switch (ch)
            {
                case '<':
                    if (quotes_char == 0)
                    {
                        String txt = sb.toString();
                        // Whitespace-only text before a tag is skipped here, unlike the flush at
                        // the end of the string.
                        if (txt.trim().length() > 0)
                        {
                            onTextFound(txt);
                        }

                        sb = new StringBuffer();
                        in_tag = true;
                    }
                    else
                    {
                        sb.append(ch);
                    }
                    break;
                case '>':
                    if (quotes_char == 0)
                    {
                        // E.g. <a href='x'> yields the tokens a, href, =, x before parseTag runs.
                        addElementNotEmpty(tag_parts, sb.toString());
                        parseTag(tag_parts);
                        // Both callbacks fire for a self-closing tag, start first.
                        if (mStartTag)
                        {
                            onStartTag(mTagName, mAttributes);
                        }
                        if (mEndTag)
                        {
                            onEndTag(mTagName);
                        }
                        sb = new StringBuffer();
                        tag_parts = new Vector();
                        in_tag = false;
                    }
                    else
                    {
                        sb.append(ch);
                    }
                    break;
                // Quotes toggle only inside tags and are not copied; a quote of the other kind
                // inside a quoted value is kept, as are quotes in text.
                case '\'':
                    if (!in_tag)
                    {
                        sb.append(ch);
                    }
                    else if (quotes_char == 0)
                    {
                        quotes_char = ch;
                    }
                    else if (quotes_char == ch)
                    {
                        quotes_char = 0;
                    }
                    else
                    {
                        sb.append(ch);
                    }
                    break;
                case '"':
                    if (!in_tag)
                    {
                        sb.append(ch);
                    }
                    else if (quotes_char == 0)
                    {
                        quotes_char = ch;
                    }
                    else if (quotes_char == ch)
                    {
                        quotes_char = 0;
                    }
                    else
                    {
                        sb.append(ch);
                    }
                    break;
                case '/':
                {
                    boolean is_end_tag = false;
                    // A slash is a tag separator only right after '<' or right before '>';
                    // elsewhere, as in a path, it is ordinary content.
                    if ((i > 0 && xmlData.charAt(i - 1) == '<') || (i < limit - 1 && xmlData.charAt(i + 1) == '>'))
                    {
                        is_end_tag = true;
                    }
                    if (!is_end_tag)
                    {
                        sb.append(ch);
                        break;
                    }
                }
                // End-Tag-Schrägstrich wird wie ein Trenner behandelt
                case ' ':
                case '=':
                    if (in_tag && quotes_char == 0)
                    {
                        addElementNotEmpty(tag_parts, sb.toString());
                        // '=' and '/' are kept as tokens so parseTag can find the triples and the
                        // slashes; spaces only separate.
                        if (ch != ' ')
                        {
                            tag_parts.addElement("" + ch);
                        }
                        sb = new StringBuffer();
                    }
                    else
                    {
                        sb.append(ch);
                    }
                    break;
                // Line breaks are dropped everywhere, even inside text and quoted values.
                case '\n':
                case '\r':
                    break;
                default:
                    sb.append(ch);
            }
        }
        // Trailing content is flushed even if it is only whitespace.
        if (sb.length() > 0)
        {
            onTextFound(sb.toString());
        }
    }
}
