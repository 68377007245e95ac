package shared.onyx.color;

/**
 * Helpers for ARGB colours held in an int.
 */
public class ColorEntry
{
	/**
	 * Replaces the 8-bit channel at bitOffset (24 alpha, 16 red, 8 green, 0 blue) with the low
	 * byte of value.
	 */
	public static int setColorChannel(int argb, int bitOffset, int value)
	{
		return (argb & ~(0xFF << bitOffset)) | ((value & 0xFF) << bitOffset);
	}
}
