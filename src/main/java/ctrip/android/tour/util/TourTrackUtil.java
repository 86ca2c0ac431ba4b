/*
 * Writes trace and action events at info level under one tag, as a kind word, the key, and the
 * data's string form.
 */
package ctrip.android.tour.util;

import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * Trace and action events of the module, written to the log.
 */
public class TourTrackUtil {

    private static final String TAG = "TourTrack";

    public static void logTrace(String key, Map<String, ?> data) {
        Log.i(TAG, "trace " + key + " " + data);
    }

    public static void logAction(String key, Map<String, ?> data) {
        Log.i(TAG, "action " + key + " " + data);
    }

    public static void logTraceInfo(String key, String pageCode, List<String> tags) {
        // A null page code or tag list prints as "null".
        Log.i(TAG, "trace " + key + " page " + pageCode + " " + tags);
    }
}
