// Stand-in for the IM SDK's thread helper: posts work to the main looper.
package ctrip.android.imlib.sdk.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
