/*
 * Scans a character stream for tags and passes each one as a MyHashtable to the subclass's
 * OnTagFound, dropping any text outside tags. Inside a tag, spaces, tabs and '=' split tokens, and
 * quotes keep text together verbatim. On '>', the first token becomes the tag name and the later
 * tokens are read as name, value pairs.
 */
package onyx.xml;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import shared.onyx.util.MyHashtable;

public abstract class SimpleHtmlParser {

    public abstract void OnTagFound(MyHashtable tag);

    public void parse(InputStream istr) throws Exception {
        int next;
        char ch;

        boolean inxmlTag = false;
        boolean inQuotes = false;
        StringBuffer xmlTagString = null;

        Vector<String> attributeValues = null;

        BufferedReader reader = new BufferedReader(new InputStreamReader(istr));

        while (true) {
            next = reader.read();
            if (next < 0) {
                break;
            }
            ch = (char) next;

            // Inside quotes every character except a quote is kept, including '<' and '>'. Quotes
            // only switch this state on while inside a tag.
            if (inQuotes) {
                if (ch == '\'' || ch == '\"') {
                    inQuotes = !inQuotes;
                } else {
                    xmlTagString.append(ch);
                }
            } else {
                // we are not quotes
                if (ch == '<') {
                    // A new '<' discards any unfinished tag and starts a fresh token list.
                    inxmlTag = true;
                    xmlTagString = new StringBuffer();
                    attributeValues = new Vector<String>();
                    inQuotes = false;
                } else if (ch == '>' && inxmlTag) {
                    attributeValues.addElement(xmlTagString.toString());
                    xmlTagString = new StringBuffer();
                    inxmlTag = false;
                    inQuotes = false;

                    // process the tag...
                    MyHashtable tag = new MyHashtable();
                    // An empty name, as from "<>", makes charAt throw. A name such as "/a" gives
                    // tag "a" marked endtag, and any other name is marked starttag.
                    String tagName = attributeValues.elementAt(0);
                    if (tagName.charAt(0) == '/') {
                        tagName = tagName.substring(1);
                        tag.put("endtag", "true");
                    } else {
                        tag.put("starttag", "true");
                    }
                    tag.put("tag", tagName);

                    // Ist es ein einelementtag?

                    int limit = attributeValues.size();
                    // Only a standalone "/" token, as in "<br />", marks a self-closing tag. With
                    // "<br/>", "br/" stays the name.
                    if (attributeValues.elementAt(limit-1).equals("/")) {
                        tag.put("endtag", "true");
                        limit --;
                    }

                    // Pairs assume exactly one separator between a name and its value. For <a
                    // href="x">, the tokens are a, href, x, so href maps to x. With "href = x",
                    // the extra separators add empty tokens, so href maps to an empty value and
                    // the empty name maps to x.
                    for (int i = 1; i < limit-1; i += 2) {
                        String name = attributeValues.elementAt(i);
                        String value = attributeValues.elementAt(i + 1);
                        tag.put(name, value);
                    }

                    OnTagFound(tag);
                } else {
                    if (inxmlTag) {
                        // we are in xml - tag...

                        if (ch == '\'' || ch == '\"') {
                            inQuotes = !inQuotes;
                        } else if (ch == ' ' || ch == '\t' || ch == '=') {
                            // next attribute...
                            attributeValues.addElement(xmlTagString.toString());
                            xmlTagString = new StringBuffer();
                        } else {
                            xmlTagString.append(ch);
                        }

                    }
                }
            }
        }
    }

    /**
     * Joins the entries as key=value, each followed by a space, in the hashtable's enumeration
     * order.
     */
    public static String tag2String(MyHashtable tag) {
        StringBuffer sb=new StringBuffer();
        Enumeration e=tag.keys();
        while (e.hasMoreElements()) {
            String key=(String)e.nextElement();
            String val=tag.getString(key);
            sb.append(key);
            sb.append("=");
            sb.append(val);
            sb.append(" ");
        }
        return sb.toString();
    }
}
