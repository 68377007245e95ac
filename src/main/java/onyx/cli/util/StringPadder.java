/*
 * Right-pads a string with spaces up to a target length. For example, pad("ab", 5) gives "ab   ",
 * while input already at least that long is returned unchanged.
 */
package onyx.cli.util;

import java.util.Collections;

public class StringPadder
{
    public static String pad(String input, int len)
    {
        int blanksNeeded = len - input.length();
        
        if (blanksNeeded > 0)
        {
            String padding = String.join("", Collections.nCopies(blanksNeeded, " "));
            
            return input + padding;
        }
        else
        {
            return input;
        }
    }
}
