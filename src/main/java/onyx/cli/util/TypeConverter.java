/*
 * Turns a command-line string into a value of a requested type. Arrays are split and converted
 * element by element through recursion, String is returned as is, and primitives and booleans are
 * parsed. Date uses one shared day.month.year formatter, and any other type is built through its
 * public constructor taking a String. Parse failures surface as the exceptions thrown by the
 * parsing calls.
 */
package onyx.cli.util;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class TypeConverter
{
    private static final String dateString = "dd.MM.yyyy";
    private static DateFormat formatter = new SimpleDateFormat(dateString);

    private TypeConverter()
    {
    }

    public static String getDateFormatString()
    {
        // Returns the pattern upper-cased, DD.MM.YYYY, which is not the exact pattern the
        // formatter parses with.
        return dateString.toUpperCase();
    }

    public static Object convert(String value, Class<?> destinationType) throws Exception
    {
        if (destinationType.isArray())
        {
            String[] elements = value.split(";");
            
            // Semicolons separate elements first. If that yields one element and the component
            // type is not String, spaces are tried instead, so "1 2 3" for int[] becomes three
            // ints while "a b" for String[] stays one element.
            if (elements.length <= 1 && destinationType.getComponentType() != String.class)
            {
                elements = value.split(" ");
            }
            
            Object arr = Array.newInstance(destinationType.getComponentType(), elements.length);
            
            for (int i = 0; i < elements.length; i++)
            {
                Array.set(arr, i, convert(elements[i], destinationType.getComponentType()));
            }
            
            return arr;
        }
        else if (destinationType == String.class)
        {
            return value;
        }
        else if (destinationType == int.class)
        {
            return Integer.valueOf(value).intValue();
        }
        else if (destinationType == long.class)
        {
            return Long.valueOf(value).longValue();
        }
        else if (destinationType == float.class)
        {
            return (float) Double.valueOf(value).doubleValue();
        }
        else if (destinationType == double.class)
        {
            return Double.valueOf(value).doubleValue();
        }
        else if (destinationType == boolean.class)
        {
            // Only true or false in any letter case pass, so "TRUE" gives true and "yes" throws.
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
            {
                throw new Exception("Invalid value for boolean must be either 'true' or 'false', actual '" + value + "'");
            }
            
            return value.toLowerCase().equals("true");
        }
        else if (destinationType == Date.class)
        {
            return formatter.parse(value);
        }
        else
        {
            return createFromString(value, destinationType);
        }
    }

    private static Object createFromString(String value, Class<?> type) throws Exception
    {
        Constructor<?> constr = type.getConstructor(String.class);
        if (constr == null)
            throw new Exception("Type does not have a constructor taking a string \"" + type.getName() + "\"!");

        return constr.newInstance(value);
    }
}
