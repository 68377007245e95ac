/*
 * Converts byte arrays to Base64 text and back again.
 */
package shared.onyx.util;

public interface IBase64Encoder {
    String convertToBase64String(byte[] input);

    byte[] convertFromBase64String(String input);
}
