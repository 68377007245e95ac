/*
 * Reads a property and turns it into the default's type by calling that class's String
 * constructor, as for Integer or Long. A missing key returns the default unchanged.
 */
package onyx.util;

import java.util.Properties;

public final class PropertiesUtil {
    private PropertiesUtil() {

    }

    public static <T> T getPropertyTyped(Properties props, String key, T defaultValue) throws Exception {
        String value = props.getProperty(key);
        if (value != null) {
            return (T) defaultValue.getClass().getConstructor(String.class).newInstance(value);
        } else {
            return defaultValue;
        }
    }
}
