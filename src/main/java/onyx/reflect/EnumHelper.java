package onyx.reflect;

/**
 * Converts enum constants to and from their names, for JsonSerializer.
 */
public class EnumHelper
{
	private EnumHelper() {}

	/**
	 * Returns the constant's name(); enumType may be the anonymous subclass of a constant with a
	 * body, so it is not used. Null gives null.
	 */
	public static String toString(Class<?> enumType, Object value)
	{
		if (value == null)
			return null;
		return ((Enum<?>) value).name();
	}

	/**
	 * Returns the constant of enumType whose name() equals s; null gives null.
	 * @throws IllegalArgumentException if enumType is no enum or has no such constant
	 */
	public static Object parseFromString(Class<?> enumType, String s)
	{
		if (s == null)
			return null;
		Object[] constants = enumType.getEnumConstants();
		if (constants == null)
			throw new IllegalArgumentException(enumType.getName() + " is no enum type");
		for (Object c : constants)
		{
			if (((Enum<?>) c).name().equals(s))
				return c;
		}
		throw new IllegalArgumentException("No constant \"" + s + "\" in " + enumType.getName());
	}
}
