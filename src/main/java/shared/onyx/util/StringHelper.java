/*
 * Collects static string, hex and byte-array helpers, plus a few instance methods that expand
 * placeholders through the abstract getVariable lookup. The splitting methods build on one
 * another: splitAfterChars finds positions and hands them to splitAfterIndex, whose pieces
 * insertAfterIndex rejoins with an inserted value. split delegates to split2 for two parts and to
 * splitVec otherwise, and the static replaceVariables splits on '@' through split. The instance
 * replaceVariables and replaceUrls scan for markers and pass each found name to getVariable. Hex
 * conversion goes through nibble2hex and hex2nibble, and the colour helpers build on byte2hex and
 * hex2int.
 */
package shared.onyx.util;

import java.math.BigDecimal;
import java.util.Vector;

public abstract class StringHelper
    {
    
    /**
     * Puts valueToInsert right after the character at index, e.g. host "abc" with index 0 gives
     * "a" + value + "bc". Index -1 inserts at the front and index length-1 appends; anything from
     * length up makes substring throw.
     */
    public static String insertAfterIndex(final String host, final String valueToInsert, final int index)
    {
        final String part1 = host.substring(0, index + 1);
        final String part2 = host.substring(index + 1);
        return part1 + valueToInsert + part2;
    }

    /**
     * Cuts host after each position in index, giving index.length+1 parts, e.g. "a,b,c" with {1,3}
     * gives "a,", "b,", "c". A negative middle entry leaves its part null, and a negative
     * following entry makes the part before it run to the end of host. index must have at least
     * one entry.
     */
    public static String[] splitAfterIndex(final String host, final int[] index)
    {
        final String[] ret = new String[index.length + 1];
        ret[0] = host.substring(0, index[0] + 1);
        for (int i = 0; i < index.length - 1; i++)
        {
            if (index[i] >= 0)
            {
                int nextIdx = index[i + 1];
                if (nextIdx < 0)
                {
                    nextIdx = host.length() - 1;
                }
                final String part = host.substring(index[i] + 1, (nextIdx + 1));
                ret[1 + i] = part;
            }
        }
        ret[ret.length - 1] = host.substring(index[index.length - 1] + 1);
        return ret;
    }
    
    /**
     * Drops the last character when it equals ch, or unconditionally when ch is '\0'; null and
     * empty strings come back unchanged.
     */
    public static String removeLastIf(final String str, final char ch)
    {
        if ((str != null) && (str.length() > 0))
        {
            final char lastChar = str.charAt(str.length() - 1);
            if ((ch == '\0') || (ch == lastChar))
            {
                return str.substring(0, (str.length() - 1));                
            }
        }
        return str;
    }

    /**
     * Finds each char of chars in order, each search starting just after the previous hit, then
     * splits after those hits with splitAfterIndex. Entries start at -1 so positions left
     * unsearched read as not found. For "k=v;x" with {'=', ';'} the positions are {1,3} and the
     * parts "k=", "v;", "x".
     */
    public static String[] splitAfterChars(final String host, final char[] chars)
    {
        final int[] index = new int[chars.length];
        for (int i = 0; i < index.length; i++)
        {
            index[i] = -1;
        }
        int prevPos = 0;
        for (int i = 0; i < chars.length; i++)
        {
            index[i] = host.indexOf(chars[i], prevPos);
            prevPos = index[i] + 1;
            // Stops searching once a hit is the last character of host, leaving the remaining
            // entries at -1.
            if (prevPos >= host.length())
            {
                break;
            }
        }
        return splitAfterIndex(host, index);
    }
    
    /**
     * The separator is added only once the builder is non-empty, so leading empty parts add none,
     * e.g. {"", "a", "b"} with "," gives "a,b"; a null part is appended as "null".
     */
    public static String join(final String[] parts, final String joinStr)
    {
        final StringBuilder sb = new StringBuilder();
        for (final String cur : parts)
        {
            if (sb.length() > 0)
            {
                sb.append(joinStr);
            }
            sb.append(cur);
        }
        return sb.toString();
    }

    /**
     * Splits at the positions and rejoins with valueToInsert between every pair of consecutive
     * parts; null parts add nothing but still get the value around them. For "abcd" with {0,2} and
     * "-" the parts are "a", "bc", "d", giving "a-bc-d".
     */
    public static String insertAfterIndex(final String host, final String valueToInsert, final int[] index)
    {
        final String[] parts = splitAfterIndex(host, index);
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++)
        {
            if (i > 0)
            {
                sb.append(valueToInsert);
            }
            if (parts[i] != null)
            {
                sb.append(parts[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Trims the string and removes a leading '(' and a trailing ')' if present.
     */
    public static String removeBrackets(String str)
    {
        // An empty or whitespace-only input makes charAt throw StringIndexOutOfBoundsException.
        str = str.trim();
        int len = str.length();
        int pos = 0;
        // Each bracket is checked on its own, so "(a" and "a)" both become "a".
        if (str.charAt(len - 1) == ')')
        {
            len--;
        }
        if (str.charAt(0) == '(')
        {
            pos++;
        }
        return str.substring(pos, len);
    }

    /**
     * Passed as max_parts to split, this makes the decremented limit in splitVec negative, so
     * every separator splits.
     */
    public static final int NO_LIMIT =-1;

    /**
     * Subclasses map a placeholder name, or a URL in replaceUrls, to its replacement; the result
     * is appended as is, so null shows up as "null".
     */
    abstract public String getVariable(String str);
    
    /**
     * Appends the pieces between sep_char occurrences to vec, the last piece holding the unsplit
     * rest; a max_parts of 0 or below means no limit. "a:b:c" with 3 gives "a", "b", "c" and with
     * 2 gives "a", "b:c". vec is not cleared, so elements already in it count toward the limit.
     */
    public static void splitVec(final String str_to_split, final int sep_char, int max_parts, final Vector vec)
    {
        int pos = 0;
        int idx = 0;

        // Reserves one slot for the remainder appended after the loop.
        max_parts--;

        do
        {
            idx = str_to_split.indexOf(sep_char, pos);
            if (idx < 0)
            {
                break;
            }
            vec.addElement(str_to_split.substring(pos, idx));
            pos = idx + 1;
        }
        while ((max_parts < 0) || (vec.size() < max_parts));

        // The remainder is appended after the loop, so input without sep_char yields one element
        // and a trailing separator yields a trailing empty string.
        final String last_part = str_to_split.substring(pos);
        vec.addElement(last_part);
    }

    /**
     * A limit of exactly 2 takes the split2 shortcut and skips the Vector; other limits go through
     * splitVec.
     */
    public static String[] split(final String str_to_split, final int sep_char, final int max_parts)
    {
        if (max_parts == 2)
        {
            return split2(str_to_split, sep_char);
        }
        final Vector vec = new Vector<>();
        splitVec(str_to_split, sep_char, max_parts, vec);

        // copy everything in a string array. Using the Vector directly would
        // also work, but then one must always cast to String, which isn't
        // nice.

        final String[] ret = new String[vec.size()];

        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = (String) vec.elementAt(i);
        }
        return ret;
    }

    /**
     * Fills the caller's slots in order, each with the text up to the next sep_char. When
     * separators run out, the rest goes into the next slot and that slot's index is returned.
     * "a:b" with 3 slots gives {"a","b",untouched} and 1. If every slot ends at a separator,
     * parts.length is returned and the text after the last one is dropped: "a:b:c" with 2 slots
     * gives {"a","b"}. Slots not reached keep their old contents.
     */
    public static int split(final String str_to_split, final int sep_char, final String[] parts)
    {
        int pos = 0;
        int idx = 0;

        int i;
        for (i = 0; i < parts.length; i++)
        {
            idx = str_to_split.indexOf(sep_char, pos);
            if (idx < 0)
            {
                break;
            }
            parts[i] = str_to_split.substring(pos, idx);
            pos = idx + 1;
        }
        if (i < parts.length)
        {
            parts[i] = str_to_split.substring(pos);
            return i;
        }
        return parts.length;

    }

    /**
     * Splits at the first sep_char only, so "a=b=c" gives "a" and "b=c"; without a separator the
     * one element is the input.
     */
    public static String[] split2(final String str_to_split, final int sep_char)
    {
        final int idx = str_to_split.indexOf(sep_char);
        final String[] ret;
        if (idx >= 0)
        {
            ret = new String[2];
            ret[0] = str_to_split.substring(0, idx);
            ret[1] = str_to_split.substring(idx + 1);
        }
        else
        {
            ret = new String[1];
            ret[0] = str_to_split;
        }
        return ret;
    }

    /**
     * Pads on the chosen side with the leading characters of pad_str; pad_str must be at least as
     * long as the gap or substring throws. Strings already len long or longer come back
     * untruncated.
     */
    public static String padEx(final String str, final int len, final boolean left, final String pad_str)
    {
        final int pad_len = len - str.length();
        if (pad_len > 0)
        {
            final String real_pad_str = pad_str.substring(0, pad_len);
            if (left)
            {
                return real_pad_str + str;
            }
            return str + real_pad_str;
        }
        return str;
    }

    /**
     * The twelve-character zero string caps the padding at twelve. For negative numbers the zeros
     * go before the sign, e.g. -5 with len 3 gives "0-5".
     */
    public static String formatInt(final int number, final int len)
    {
        return padEx(Integer.valueOf(number).toString(), len, true, "000000000000");
    }

    /**
     * Rounds to the nearest minute by adding 0.5 before truncating, then prints unpadded hours and
     * two-digit minutes. 3719 s is 61.98 min, which rounds to 62 and gives "1h02m"; 90 s gives 1.5
     * + 0.5 = 2 and "0h02m".
     */
    public static String formatTimeSpanMinutes(final double durationS)
    {
        long minutes = (long) (durationS / 60.0 + 0.5);

        if (minutes < 60)
        {
            if (minutes < 10)
            {
                return "0h" + "0" + minutes + "m";
            }
            return "0h" + minutes + "m";
        }

        final long hours = minutes / 60;
        minutes = minutes % 60;
        if (minutes < 10)
        {
            return hours + "h" + "0" + minutes + "m";
        }
        return hours + "h" + minutes + "m";

    }

    /**
     * Replaces the '@' placeholders in order with the given values.
     */
    public static String replaceVariable(final String str, final String variable)
    {
        // Wraps the single value, so split takes its two-part path and only the first '@' is
        // replaced.
        return replaceVariables(str, new String[] { variable });
    }

    /**
     * Splits into at most variables.length+1 parts and puts a value between each pair of parts.
     * With at least one value, any '@' beyond the count stays literal in the last part; values
     * without a matching '@' are dropped. "x=@, y=@" with {"1","2"} splits into "x=", ", y=", ""
     * and gives "x=1, y=2".
     */
    public static String replaceVariables(final String str, final String[] variables)
    {
        final StringBuffer ret = new StringBuffer();

        final char sepChar = '@';
        final String[] parts = StringHelper.split(str, sepChar, variables.length + 1);

        for (int i = 0; i < parts.length; i++)
        {
            ret.append(parts[i]);
            // The upper-bound check keeps a value from being appended after the last part.
            if ((variables.length > i) && (i < parts.length - 1))
            {
                ret.append(variables[i]);
            }
        }
        return ret.toString();
    }

    public String replaceVariables(final String str)
    {
        // Curly braces are the default delimiters.
        return replaceVariables(str, '{', '}');
    }

    /**
     * Scans left to right, replacing each span from start_char to the next end_char with
     * getVariable of the text between; copying resumes after the end_char. An unmatched start_char
     * ends the scan, and the rest is copied as is. Nesting is not tracked: "{a{b}" passes "a{b".
     * For "Hi {user}!" getVariable receives "user".
     */
    public String replaceVariables(final String str, final char start_char, final char end_char)
    {
        if (str == null)
        {
            return null;
        }

        final StringBuffer ret = new StringBuffer();
        int offs = 0;
        int pos_s = 0;
        int pos_e = 0;
        while (true)
        {
            pos_s = str.indexOf(start_char, offs);
            if (pos_s < 0)
            {
                break;
            }
            pos_e = str.indexOf(end_char, pos_s);
            if (pos_e < 0)
            {
                break;
            }

            ret.append(str.substring(offs, pos_s));
            final String var_name = str.substring(pos_s + 1, pos_e);
            ret.append(getVariable(var_name));
            offs = pos_e + 1;
        }
        ret.append(str.substring(offs));
        return ret.toString();
    }

    /**
     * Accepts ASCII letters, digits and / _ . ? & # :; any other character, such as '-', '=', '%',
     * a comma or a space, ends a URL span.
     */
    private static boolean isValidUrlChar(final char ch)
    {
        if ('a' <= ch && ch <= 'z')
        {
            return true;
        }
        if ('A' <= ch && ch <= 'Z')
        {
            return true;
        }
        if ('0' <= ch && ch <= '9')
        {
            return true;
        }    
        if (ch == '/' || ch == '_' || ch == '.' || ch == '?' || ch == '&' || ch == '#' || ch == ':')
        {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the index of the first character at or after offset that isValidUrlChar rejects, or
     * str.length() if none; the result is never below offset.
     */
    private static int findUrlEndPos(final String str, final int offset)
    {
        final int len = str.length();
        int i;
        for (i = offset; i < len ; i++)
        {
            if (!isValidUrlChar(str.charAt(i)))
            {
                break;
            }
        }
        return i;
    }
 
    public String replaceUrls(final String str)
    {
        final StringBuffer ret = new StringBuffer();
        int offs = 0;
        int pos_s = 0;
        int pos_e = 0;
        while (true)
        {
            pos_s = str.indexOf("http://", offs);
            if (pos_s < 0)
            {
                break;
            }
            pos_e = findUrlEndPos(str, pos_s);
            if (pos_e < 0)
            {
                break;
            }
            ret.append(str.substring(offs, pos_s));
            
            final String var_name = str.substring(pos_s, pos_e);
            ret.append(getVariable(var_name));
            offs = pos_e;
        }
        ret.append(str.substring(offs));
        return ret.toString();
    }
    
    // Conversion HEX <-> byte

    public static int hex2int(final String hexString)
    {
        // Reads digits right to left, each weighted by the next power of 16, e.g. "1F" gives 15*1
        // + 1*16 = 31. A non-hex character throws with its position, and empty input gives 0. The
        // weight shifts to zero after eight digits, so earlier digits add nothing, and "FFFFFFFF"
        // wraps to -1.
        int ret = 0;
        int weight = 1;
        for (int i = hexString.length() - 1; i >= 0; i--)
        {
            final char hexDigit = hexString.charAt(i);
            final int decValue = hex2nibble(hexDigit);
            if (decValue < 0)
            {
                throw new RuntimeException("Invalid Character at position \"" + i + "\" in value \"" + hexString + "\"!");
            }
            ret += decValue * weight;
            weight <<= 4;
        }
        return ret;
    }

    /**
     * Produces uppercase digits for 0..15 and '?' for anything else.
     */
    public static char nibble2hex(final int nibble)
    {
        if (0 <= nibble && nibble <= 9)
        {
            return (char) ('0' + nibble);
        }
        if (10 <= nibble && nibble <= 15)
        {
            return (char) ('A' + (nibble - 10));
        }
        return '?';
    }

    /**
     * Accepts either case; -1 marks a non-hex character, which hex2int turns into an exception.
     */
    public static int hex2nibble(final char ch)
    {
        if ((ch >= 'A') && (ch <= 'F'))
        {
            return (ch - 'A' + 10);
        }
        if ((ch >= 'a') && (ch <= 'f'))
        {
            return (ch - 'a' + 10);
        }
        if ((ch >= '0') && (ch <= '9'))
        {
            return (ch - '0');
        }
        return -1;
    }

    /**
     * Two characters per byte, high nibble first; a trailing odd character is ignored. Invalid
     * characters are not rejected: their -1 enters the sum, so "G0" gives -16, the byte 0xF0.
     */
    public static byte[] hex2bytes(final String hex_str)
    {
        final int len = hex_str.length();
        final byte[] ret = new byte[len / 2];
        for (int i = 0; i < len / 2; i++)
        {
            final int tmp = (hex2nibble(hex_str.charAt(i * 2 + 0)) * 16) + hex2nibble(hex_str.charAt(i * 2 + 1));
            ret[i] = (byte) tmp;
        }
        return ret;
    }

    /**
     * null in gives null out; otherwise the whole array is converted.
     */
    public static String bytes2hex(final byte[] bytes)
    {
        if (bytes == null)
        {
            return null;
        }
        return StringHelper.bytes2hex(bytes, 0, bytes.length);
    }

    /**
     * The byte is sign-extended to int before >>> shifts it, so the 0x0F mask is what keeps the
     * high nibble to four bits; (byte) 0xA5 gives "A5".
     */
    public static String byte2hex(final byte b)
    {
        final int low_nibble = b & 0x0F;
        final int hi_nibble = (b >>> 4) & 0x0F;
        return "" + StringHelper.nibble2hex(hi_nibble) + StringHelper.nibble2hex(low_nibble);
    }

    /**
     * Clamps len so the range stops at the array end, then writes two uppercase characters per
     * byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String bytes2hex(final byte[] bytes, final int off, int len)
    {
        if (bytes == null)
        {
            return null;
        }
        final StringBuffer sb = new StringBuffer();
        if (off + len > bytes.length)
        {
            len = bytes.length - off;
        }
        for (int i = off; i < off + len; i++)
        {
            final byte b = bytes[i];
            final int low_nibble = b & 0x0F;
            final int hi_nibble = (b >>> 4) & 0x0F;
            sb.append(StringHelper.nibble2hex(hi_nibble));
            sb.append(StringHelper.nibble2hex(low_nibble));
        }
        return sb.toString();
    }
        
    /**
     * Returns 0 for null and for anything parseInt rejects, so a real 0 cannot be told apart from
     * a failed parse.
     */
    public static int str2int(final String val)
    {
        try
        {
            if (val == null)
            {
                return 0;
            }
            return Integer.parseInt(val);
        }
        catch (final Exception e)
        {
            return 0;
        }
    }

    /**
     * Left-pads with zeros to num_digits with no cap, e.g. 42 with 5 gives "00042"; longer values
     * stay as they are.
     */
    public static String int2str(final int val, final int num_digits)
    {
        final StringBuffer sb = new StringBuffer();
        final String str = String.valueOf(val);

        final int diff = num_digits - str.length();

        if (diff > 0)
        {
            for (int i = 0; i < diff; i++)
            {
                sb.append("0");
            }
        }
        sb.append(str);
        return sb.toString();
    }

    /**
     * Builds a new array with a1's bytes followed by a2's; both must be non-null.
     */
    public static byte[] combineArrays(final byte[] a1, final byte[] a2)
    {
        final byte[] ret = new byte[a1.length + a2.length];
        System.arraycopy(a1, 0, ret, 0, a1.length);
        System.arraycopy(a2, 0, ret, a1.length, a2.length);
        return ret;
    }

    /**
     * Compares len bytes starting at each offset. It gives false if either array is null or either
     * range runs past its array's end, and true for len 0 with in-range offsets.
     */
    public static boolean equals(final byte[] a1, final int offset1, final byte[] a2, final int offset2, final int len)
    {
        if ((a1 == null) || (a2 == null))
        {
            return false;
        }

        if (a1.length < len + offset1)
        {
            return false;
        }

        if (a2.length < len + offset2)
        {
            return false;
        }

        for (int i = 0; i < len; i++)
        {
            if (a1[offset1 + i] != a2[offset2 + i])
            {
                return false;
            }
        }

        return true;

    }

    /**
     * Compares the first len bytes of each array.
     */
    public static boolean equals(final byte[] a1, final byte[] a2, final int len)
    {
        return equals(a1, 0, a2, 0, len);
    }
    
    /**
     * Gives false when either array is null, even when both are. Elements are compared with
     * equals, so each element of arr1 must be non-null.
     */
    public static boolean equals(final String[] arr1, final String[] arr2)
    {
        if ((arr1 == null) || (arr2 == null))
        {
            return false;
        }
        final int limit1 = arr1.length;
        final int limit2 = arr2.length;
        if (limit1 != limit2)
        {
            return false;
        }
        for (int i = 0; i < limit1; i++)
        {
            if (!arr1[i].equals(arr2[i]))
            {
                return false;
            }
        }        
        return true;
    }

    /**
     * Whitespace-only strings count as non-empty.
     */
    public static boolean isNullOrEmpty(final String str)
    {
        if (str == null)
        {
            return true;
        }
        if (str.length() == 0)
        {
            return true;
        }
        return false;
    }
    
    /**
     * An empty string becomes "/"; otherwise a '/' is appended only when the last character is not
     * already one.
     */
    public static String ensureSlashAtTheEnd(String file)
    {
        if (file.length() < 1)
        {
            return "/";
        }
        
        if (file.charAt(file.length()-1) != '/')
        {
            file = file + "/";
        }
        return file;
    }
    
    /**
     * Drops one leading '/' from file so the joining slash is not doubled: "a" and "/b" give
     * "a/b", and an empty path gives "/b".
     */
    public static String combinePath(final String path, final String file)
    {
        return ensureSlashAtTheEnd(path) + (file.startsWith("/") ? file.substring(1) : file);
    }
    
    /**
     * Replaces every ch with new_value; when ch never occurs, the input object itself is returned.
     */
    public static String replaceCharWithString(final String str, final char ch, final String new_value)
    {
        final StringBuffer sb = new StringBuffer();
        int offset = 0;
        while (true)
        {
            final int pos = str.indexOf(ch, offset); 
            if (pos < 0)
            {
                if (offset == 0)
                {
                    return str;
                }
                sb.append(str.substring(offset));
                return sb.toString();
            }
            sb.append(str.substring(offset, pos));
            sb.append(new_value);
            
            offset = pos + 1;
        }
    }
       
    public static String replaceSpecialCharacters(final String str)
    {
        StringBuffer sb = new StringBuffer();
        final int limit = str.length();
        for (int i = 0; i < limit; i++)
        {
            char ch = str.charAt(i);
            if ( (('A' <= ch) && (ch <= 'Z')) || (('a' <= ch) && (ch <= 'z')) || (('0' <= ch) && (ch <= '9')) || 
                 (ch == '_') || (ch == '-') || (ch == ';') || (ch == '.'))
            {   
                sb.append(ch);
            }
            else if (ch == '\u00fc')
            {
                sb.append("ue");
            }
            else if (ch == '\u00dc')
            {
                sb.append("Ue");
            }
            
            else if (ch == '\u00f6')
            {
                sb.append("oe");
            }
            else if (ch == '\u00d6')
            {
                sb.append("Oe");
            }
            
            else if (ch == '\u00e4')
            {
                sb.append("ae");
            }
            else if (ch == '\u00c4')
            {
                sb.append("Ae");
            }
            else if (ch == '\u00df')
            {
                sb.append("ss");
            }
            else
            {
                sb.append(" ");
            }
        }
        return sb.toString();
    }
    
    /**
     * Maps two-letter spellings back to umlauts, but only at even offsets, stepping two characters
     * at a time. "ueber" splits into "ue", "be" and the tail "r", so it converts, while in "Buero"
     * the "ue" straddles two pairs and stays. "ss" is not mapped back.
     */
    public static String convertSpecialCharacters(final String str)
    {
        StringBuffer sb = new StringBuffer();
        // Rounds the length down to even so charAt(i+1) stays in range; an odd last character is
        // appended after the loop.
        final int limit = str.length()/2 * 2;
        for (int i = 0; i < limit; i+=2)
        {
            final char ch1 = str.charAt(i);
            final char ch2 = str.charAt(i+1);
            
            if ((ch1 == 'u') && (ch2 == 'e'))
            {
                sb.append("\u00fc");
            }
            else if ((ch1 == 'U') && (ch2 == 'e'))
            {
                sb.append("\u00dc");
            }
           
            else if ((ch1 == 'o') && (ch2 == 'e'))
            {
                sb.append("\u00f6");
            }
            else if ((ch1 == 'O') && (ch2 == 'e'))
            {
                sb.append("\u00d6");
            }
            
            else if ((ch1 == 'a') && (ch2 == 'e'))
            {
                sb.append("\u00e4");
            }
            else if ((ch1 == 'A') && (ch2 == 'e'))
            {
                sb.append("\u00c4");
            }
            else
            {
                sb.append(ch1);
                sb.append(ch2);
            }
        }
        
        // add unconverted tail
        final int limit2 = str.length();
        if (limit2 % 2 !=0)
        {
            sb.append(str.charAt(limit2-1));
        }
        return sb.toString();
    }
    
    /**
     * Joins with sep only when both strings are non-empty and gives "" when both are null.
     * Otherwise, when s1 is null or empty, s2 is returned as is, which can be null when s1 is "".
     */
    public static String concatStrings2(final String s1, final String s2, final String sep)
    {
        if ((s1 == null) && (s2 == null))
        {
            return "";
        }
        
        if (s1 == null || s1.length() == 0)
        {
            return s2;
        }
        
        if (s2 == null || s2.length() == 0)
        {
            return s1;
        }
        
        return s1 + sep + s2;
    }
    
    /**
     * Builds a new array with arr1's elements followed by arr2's.
     */
    public static String[] concatArray(final String[] arr1, final String[] arr2)
    {
        final String[] ret = new String[arr1.length + arr2.length];
        System.arraycopy(arr1, 0, ret, 0, arr1.length);
        System.arraycopy(arr2, 0, ret, arr1.length, arr2.length);
        return ret;
    }
    
    public static String removeFileUrlPrefix(final String fileUrl)
    {
        if (fileUrl.startsWith("file:////"))
        {
            return fileUrl.substring(8);
        }
        if (fileUrl.startsWith("file:///"))
        {
            return fileUrl.substring(7);
        }
        if (fileUrl.startsWith("file://"))
        {
            return fileUrl.substring(6);
        }
        
        return fileUrl;
    }

    /**
     * Pads or truncates the fractional digits of Java's default double text to digits places,
     * without rounding: 3.14159 with 2 gives "3.14" and 2.5 with 3 gives "2.500". Exponent forms
     * are first rewritten through BigDecimal.toPlainString. digits of 0 or less cuts the fraction
     * off with an int cast. The zero literal bounds how far padding can go.
     */
    public static String formatDouble(final double value, final int digits)
    {
        if (digits <= 0)
        {
            return "" + ((int) value); 
        }
        String val = "" + value;
        if (val.indexOf('E') >= 0)
        {
            val = BigDecimal.valueOf(value).toPlainString();
        }
        final int pos = val.indexOf(DecimalSeparator);
        // Plain text from toPlainString can lack a separator, e.g. for whole numbers, so one is
        // added before the zeros.
        if (pos < 0)
        {
            return val + DecimalSeparator + "00000000000000000".substring(0, digits);
        }
        final int len = val.length();
        final int currentDigits = len - pos - 1; 
        final int digitsToAppend = digits - currentDigits; 
        if (digitsToAppend > 0)
        {
            return val + "00000000000000000".substring(0, digitsToAppend);
        }
        else
        {
            return val.substring(0, len + digitsToAppend);
        }
    }
    
	@SuppressWarnings("unused")
	private static char getDecimalSep()
	{
        // Reads the second character of 1.1 as Java prints it; Double.toString does not depend on
        // locale, so this yields '.'.
        final double val = 1.1;
        return ("" + val).charAt(1);
    }
    
    /**
     * Set from getDecimalSep when the class is initialised.
     */
    public static char DecimalSeparator = getDecimalSep();
        
    /**
     * Includes alpha, giving "#AARRGGBB".
     */
    public static String int2hexColor(final int val)
    {
        return int2hexColor(val, true);
    }
    
    /**
     * Scales the top byte to 0..1 and rounds it to two decimals, e.g. 0x80 gives 128/255 = 0.502
     * and then 0.5. An alpha byte of 0 counts as fully opaque, so a plain 0xRRGGBB value gives
     * 1.0.
     */
    public static float getAlpha(final int val)
    {
        final int b3 = (val >>> 24) & 0xFF;
        float ret = (b3 / 255.0f);
        if (ret < 0.00001f)
        {
            ret = 1.0f;
        }
        return ((int)(ret*100.0f + 0.5))/100.0f;
    }
    
    /**
     * Writes bytes from most to least significant as uppercase pairs: 0x80FF0000 gives
     * "#80FF0000", or "#FF0000" without alpha.
     */
    public static String int2hexColor(final int val, final boolean addAlpha)
    {
        final StringBuffer sb = new StringBuffer();
        final byte b0 = (byte) (val >>> 0);
        final byte b1 = (byte) (val >>> 8);
        final byte b2 = (byte) (val >>> 16);
        final byte b3 = (byte) (val >>> 24);
        
        sb.append("#");
        if (addAlpha)
        {
            sb.append(byte2hex(b3));
        }
        sb.append(byte2hex(b2));
        sb.append(byte2hex(b1));
        sb.append(byte2hex(b0));
        return sb.toString();
    }
    
    /**
     * Requires a leading '#' and parses the rest with hex2int, so "#FF0000" gives 16711680. An
     * eight-digit value read back from int2hexColor wraps to the same int, negatives included.
     */
    public static int hexColor2int(final String colorHex) throws Exception
    {
        // verify if color starts with #
        if (!colorHex.startsWith("#"))
        {
            throw new Exception("Invalid colord value \"" + colorHex + "\" does not start withf '#'.");
        }
        
        return hex2int(colorHex.substring(1));
       
    }
    
    /**
     * Returns the text before the first occurrence of token, plus the token when includeToken is
     * set, or the whole host when it is absent: "a.b.c" with "." gives "a" or "a.".
     */
    public static String takeFromStart(final String host, final String token, final boolean includeToken)
    {
    	final int pos = host.indexOf(token);
        if (pos >= 0)
        {
            return host.substring(0, pos + (includeToken ? token.length() : 0));       
        }
        return host;       
    }

    /**
     * Returns the text after the last occurrence of token, e.g. "c" for "a.b.c", and null when
     * token is absent.
     */
    public static String takeToEnd(final String host, final String token, final boolean includeToken)
    {
    	final int pos = host.lastIndexOf(token);
        if (pos >= 0)
        {
            return host.substring(pos + (includeToken ? 0 : token.length()));       
        }
        return null;       
    }
    
    /**
     * Same as takeToEnd but starts from the first occurrence, so "a.b.c" gives "b.c".
     */
    public static String takeToEndFirst(final String host, final String token, final boolean includeToken)
    {
    	final int pos = host.indexOf(token);
        if (pos >= 0)
        {
            return host.substring(pos + (includeToken ? 0 : token.length()));       
        }
        return null;       
    }
    
    /**
     * Joins each element's text with '_', null as "null"; as in join, leading elements that print
     * as "" add no separator.
     */
    public static String toString(final Object[] elements)
    {
        final StringBuilder sb = new StringBuilder();
        
        for (final Object o : elements)
        {
            if (sb.length() > 0)
            {
                sb.append("_");
            }
            sb.append("" + o);
        }
        return sb.toString();
    }
    
}
