// Stand-in for the platform's analytics log: page views go to logcat.
package ctrip.foundation.util;

import android.util.Log;

import java.util.Map;

public class UBTLogUtil {
    public static void logPageView(String pageCode, Map<String, Object> data) {
        Log.i("UBTLogUtil", "page view " + pageCode + " " + data);
    }
}
