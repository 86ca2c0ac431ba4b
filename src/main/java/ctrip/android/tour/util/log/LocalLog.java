/*
 * Writes each message to the log at info level.
 */
package ctrip.android.tour.util.log;

import android.util.Log;

/**
 * Local diagnostic log.
 */
public class LocalLog {

    public static void dump(String msg) {
        Log.i("LocalLog", msg);
    }
}
