// Stand-in for the platform's string helpers.
package ctrip.foundation.util;

public class StringUtil {
    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }
}
