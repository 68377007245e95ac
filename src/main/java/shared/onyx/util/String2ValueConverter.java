/*
 * Converts text to an Integer or Double chosen by a Class argument. Any other class makes convert
 * throw an Exception naming it.
 */
package shared.onyx.util;

public class String2ValueConverter
{
  public static <DestinationType> DestinationType convert(String value, Class type) throws Exception
  {
    IString2ValueConverter converter = getConverter(type);
    if (converter != null)
    {
      // The cast to the caller's type is unchecked, so a mismatched target fails with
      // ClassCastException where the result is used.
      return (DestinationType) converter.convertFromString(value);
    }
    else
    {
      throw new Exception("No converter found for type \""+type+"\"!");
    }
  }
  
  private static IString2ValueConverter getConverter(Class destinationType)
  {
    if (destinationType == Integer.class)
    {
      return integerConverter;
    }
    else
    {
      if (destinationType == Double.class)
      {
        return doubleConverter;
      }
    }
    return null;
  }

  private static IString2ValueConverter integerConverter = new IString2ValueConverter()
  {
    public Object convertFromString(String value)
    {
      // valueOf throws NumberFormatException for unparsable text, such as "1.5" here.
      return Integer.valueOf(value);
    }
  };
  private static IString2ValueConverter doubleConverter = new IString2ValueConverter()
  {
    public Object convertFromString(String value)
    {
      return Double.valueOf(value);
    }
  };
}
