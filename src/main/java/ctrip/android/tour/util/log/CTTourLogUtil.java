/*
 * Thin wrappers over android.util.Log. d(msg) uses the fixed CTTour tag; the others take the
 * caller's tag.
 */
package ctrip.android.tour.util.log;

import android.util.Log;

public class CTTourLogUtil {

    private static final String TAG = "CTTour";

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
