/*
 * Joins strings with a separator through the platform TextUtils.
 */
package common;

import android.text.TextUtils;

public class StringUtils {

    public static String join(String[] parts, String separator) {
        return TextUtils.join(separator, parts);
    }
}
