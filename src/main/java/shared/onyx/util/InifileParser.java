/*
 * Loads an INI-style file into a table of named sections, each a table of string keys to string
 * values. The constructor hands the file to a FileIo subclass whose process hook passes the opened
 * stream to fill. fill rebuilds Sections line by line, and getSection and the IniSection getters
 * then read the result. Values stay strings and are converted only when getValueInt or
 * getValueDouble is called.
 */
package shared.onyx.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;

import shared.onyx.io.BufferedReader2;
import shared.onyx.io.FileIo;

public class InifileParser {
    public Hashtable Sections;

    public InifileParser(String fileName) throws Exception {
        new FileIo(fileName) {
            protected void process(InputStream istream, OutputStream os, Object context) throws Exception {
                InifileParser.this.fill(istream);
            }
        }.process();
    }

    /**
     * Returns null for an unknown name. Names are matched exactly, including case.
     */
    public IniSection getSection(String sectionName) {
        return (IniSection) Sections.get(sectionName);
    }

    private void fill(InputStream istr) throws Exception {
        Sections = new Hashtable();
        // Bytes are decoded as ISO-8859-1, one char per byte.
        BufferedReader2 rd = new BufferedReader2(new InputStreamReader(istr, "ISO-8859-1"));
        IniSection curSection = null;
        while (true) {
            String line = rd.readLine();
            if (line == null) break;
            // Only the whole line is trimmed, so "key = value" stores the key "key " and the value
            // " value".
            line = line.trim();
            // A "[name]" line starts a new section. A repeated name replaces the earlier section
            // in Sections.
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1);
                name = name.substring(0, name.length() - 1);
                curSection = new IniSection(name);
                Sections.put(curSection.SectionName, curSection);
            }
            else {
                // Key lines before the first section header are dropped, as are lines with no '='
                // or with '=' at position 0. The split is at the first '=', so "a=b=c" stores
                // "b=c" under "a". A repeated key keeps its last value.
                if (curSection != null) {
                    int pos = line.indexOf('=');
                    if (pos > 0) {
                        String propName = line.substring(0, pos);
                        String propValue = line.substring(pos + 1);
                        curSection.Values.put(propName, propValue);
                    }
                }
            }
        }
    }

    public static class IniSection {
        public Hashtable Values;
        public String SectionName;

        public IniSection(String name) {
            SectionName = name;
            Values = new Hashtable();
        }

        public String getValue(String key, String defaultValue) {
            String val = (String) Values.get(key);
            if (val != null)
                return val;
            return defaultValue;
        }

        public int getValueInt(String key, int defaultValue) {
            // The default is turned into text so one lookup path serves both cases. A stored value
            // that is not an integer makes Integer.valueOf throw NumberFormatException.
            String val = getValue(key, String.valueOf(defaultValue));
            return Integer.valueOf(val).intValue();
        }

        public double getValueDouble(String key, double defaultValue) {
            // Works the same way for doubles, through Double.valueOf.
            String val = getValue(key, String.valueOf(defaultValue));
            return Double.valueOf(val).doubleValue();
        }

    }
}
