/*
 * Numbers device platforms with int constants from 0 to 9 and turns such a number into a short
 * text label.
 */
package shared.onyx.util;

public class PhoneVendor
{
  /**
   * The values are plain ints, so they can be stored and compared directly, and getVendorString is
   * the only mapping back to text.
   */
  public static final int VENDOR_MIDP = 0;
  public static final int VENDOR_NOKIA_S40 = 1;
  public static final int VENDOR_NOKIA_S60 = 2;
  public static final int VENDOR_SONY = 3;
  public static final int VENDOR_WINDOWS_MOBILE = 4;
  public static final int VENDOR_ANDROID = 5;
  public static final int VENDOR_SAMSUNG = 6;
  public static final int VENDOR_BLACKBERRY = 7;
  public static final int VENDOR_BLACKBERRY_STORM = 8;
  public static final int VENDOR_IPHONE = 9;

  public static String getVendorString(int vendor)
  {
    switch (vendor)
    {
      case VENDOR_MIDP:
        return "MIDP";
      case VENDOR_NOKIA_S40:
        return "NOKIA_S40";
      case VENDOR_NOKIA_S60:
        return "NOKIA_S60";
      case VENDOR_SONY:
        return "VENDOR_WINDOWS_MOBILE";
      case VENDOR_WINDOWS_MOBILE:
        return "WINDOWS_MOBILE";
      case VENDOR_ANDROID:
        return "Android";
      case VENDOR_IPHONE:
        return "iPhone";
      case VENDOR_BLACKBERRY:
        return "BLACKBERRY";
      case VENDOR_BLACKBERRY_STORM:
        return "BLACKBERRY_STORM";
      case VENDOR_SAMSUNG:
        return "Samsung";
      // Numbers outside the cases get a fixed fallback text instead of an exception.
      default:
        return "Unkown Vendor";
    }
  }
}
