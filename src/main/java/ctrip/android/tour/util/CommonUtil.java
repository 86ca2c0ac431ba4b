/*
 * Converts dp to pixels, rounding to nearest by adding 0.5 before truncation (3dp at density 1.5
 * gives 5), and returns screen height in pixels.
 */
package ctrip.android.tour.util;

import android.content.Context;

public class CommonUtil {

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
