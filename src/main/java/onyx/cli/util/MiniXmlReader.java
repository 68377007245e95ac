/*
 * Splits a character stream into a flat sequence of tokens without building a tree. Text from '<'
 * through the next '>' becomes an XmlNode, and any other run of text up to the next '<' becomes an
 * XmlData. Callers pull tokens one at a time with readNextXmlToken until it returns null at end of
 * input, then call close. The '<' that ends a data run is held in a single lookahead character and
 * handed back as the first character of the next token.
 */
package onyx.cli.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MiniXmlReader
{
    /**
     * Base of both token kinds; holds the raw text exactly as read, including the angle brackets
     * of a node.
     */
    public static abstract class AXmlToken
    {
        private String mRawData;
        
        public AXmlToken(String rawData)
        {
            this.mRawData = rawData;
        }
        
        public String getRawData ()
        {
            return this.mRawData;
        }
    }
    
//    <name att="wert">data</name>
    
    public static class XmlNode extends AXmlToken
    {
        public String Name;
        public Hashtable<String, String> Attributes = new Hashtable<String, String>();
        public boolean IsEndNode;
        public boolean IsStartNode; // false for <\name>
        /**
         * Worked example: for <name att="wert"> the tokens are name, att, wert, so Name is name
         * and Attributes maps att to wert.
         */
        public XmlNode(String rawData)
        {
            super(rawData);
            
            Vector<String> tokens = this.getTokens ();
            
            this.Name = tokens.elementAt (0);
            
            // name attr1 wert1 attr2 wert2 ...
            for (int i = 1; i < (tokens.size () - 1); i += 2)
            {
                // Tokens after the name are read in name/value pairs. The loop bound drops a
                // trailing unpaired token, such as the empty one that the '/' of <a x="1" />
                // produces.
                String name  = tokens.elementAt (i);
                String value = tokens.elementAt (i + 1);
                this.Attributes.put (name, value);
            }
            
            String raw = this.getRawData ();
            // IsEndNode marks a self-closing tag; IsStartNode is false only when the raw text has
            // a backslash right after '<'.
            this.IsEndNode = raw.endsWith ("/>");
            this.IsStartNode = ! raw.startsWith ("<\\");
        }

        /**
         * Rebuilds the tag text from Name and Attributes instead of returning the raw text.
         * Attribute order follows the Hashtable's enumeration, and every value is written in
         * double quotes.
         */
        public String toXml()
        {
        	StringBuffer sb = new StringBuffer();
        	
        	if (this.IsStartNode && this.IsEndNode)
        		sb.append("<");
        	else if (this.IsStartNode)
        		sb.append("<");
        	else if (this.IsEndNode)
        		sb.append("<\\");
        	
        	sb.append(this.Name);
        	
        	Enumeration<String> keys_emum = this.Attributes.keys();
        	while (keys_emum.hasMoreElements())
        	{
        		String name = keys_emum.nextElement();
        		String value = this.Attributes.get(name);
        		
        		sb.append(" ");
        		sb.append(name);
        		sb.append("=");
        		sb.append("\"");
        		sb.append(value);
        		sb.append("\"");
        	}
        	
        	if (this.IsStartNode && this.IsEndNode)
        		sb.append("/>");
        	else
        		sb.append(">");
        	
        	return sb.toString();
        	
        }
        
        public String toString()
        {
            return "Node: " + this.getRawData ();
        }
        
        private Vector<String> getTokens()
        {
            String data = this.getRawData ();
            // Skips the leading '<' and stops before the last character, which is normally the
            // closing '>'.
            return parseTokens(data, 1, data.length () - 1);
        }
        
        private Vector<String> parseTokens(String data, int startOffset, int len)
        {
            Vector<String> ret = new Vector<String>();
            
            StringBuffer sb = new StringBuffer();
            
            boolean inQuotes = false;
            
            // The third argument is an end index, not a count. Quote characters toggle quoting and
            // are dropped. Outside quotes, a space, '=', backslash, '>' or '/' ends the current
            // token, so adjacent separators yield empty tokens.
            for (int i = startOffset; i < len; i++)
            {
                char ch = data.charAt (i);
                
                if (ch == '\"' || ch == '\'')
                {
                	inQuotes = !inQuotes;
                }
                else
                {
                    if (!inQuotes && (ch == ' ' || ch == '=' || ch == '\\' || ch == '>' || ch == '/'))
                    {
                        ret.addElement (sb.toString ());
                        sb = new StringBuffer();
                    }
                    else
                    {
                        sb.append (ch);
                    }
                }
            }
            
            if (sb.length () > 0 )
            {
                ret.addElement (sb.toString ());
            }
            
            return ret;
        }
    }
    
    public static class XmlData extends AXmlToken
    {
        public XmlData(String rawData)
        {
            super(rawData);
        }
        
        public String toString()
        {
            return "Data: \"" + this.getRawData () + "\"";
        }
    }
    
    private InputStreamReader mReader;
    /**
     * Character held back by readUntilChar; zero means none is held.
     */
    private char mXmlAheadChar;

    public MiniXmlReader (InputStreamReader reader)
    {
        this.mReader = reader;
    }
    
    public MiniXmlReader (File file) throws Exception
    {
        this.mReader = new InputStreamReader (new FileInputStream (file), "UTF-8");
    }
    
    public AXmlToken readNextXmlToken () throws Exception
    {
        return this.readNextXmlToken (this.mReader);
    }
    
    public void close() throws Exception
    {
        this.mReader.close ();
    }
    
    private AXmlToken readNextXmlToken (InputStreamReader istr) throws Exception
    {
        StringBuffer rawText = new StringBuffer();
        
        int ch = this.readNextChar (istr);
        
        if (ch < 0)
            return null;
        
        char c = (char)ch;
        
        rawText.append (c);
        
        if (ch == '<')
        {
            // A node keeps its closing '>'; if input ends first, the partial text still becomes a
            // node.
            this.readUntilChar (istr, '>', true, rawText);
            return new XmlNode (rawText.toString ());
        }
        else
        {
            // Data stops before '<', which is held as lookahead so the next call starts a node
            // with it.
            this.readUntilChar (istr, '<', false, rawText);
            return new XmlData (rawText.toString ());
        }
    }
    
    private int readNextChar(InputStreamReader istr) throws Exception
    {
        if (this.mXmlAheadChar != 0)
        {
            char ret = this.mXmlAheadChar;
            this.mXmlAheadChar = 0;
            return ret;
        }
        else
            return istr.read ();
    }
    
    private void readUntilChar(InputStreamReader istr, char endCh, boolean includeEndChar, StringBuffer sb) throws Exception
    {
        while (true)
        {
            int r = istr.read ();
            
            if (r < 0)
                return;
            
            char ch = (char)r;
            
            if (ch == endCh)
            {
                if (includeEndChar)
                {
                    sb.append (ch);
                }
                else
                {
                    this.mXmlAheadChar = ch;
                }
                
                return;
            }
            
            sb.append (ch);
        }
    }
}
