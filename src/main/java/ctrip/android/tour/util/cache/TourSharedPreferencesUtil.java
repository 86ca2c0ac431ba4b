/*
 * Keeps values in the private "tour_im" preferences file. The typed accessor is chosen from the
 * runtime type of the default on read or of the value on write.
 */
package ctrip.android.tour.util.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept across runs; a value's type follows the default (get) or the value (put):
 * Boolean, Long or String.
 */
public class TourSharedPreferencesUtil {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("tour_im", Context.MODE_PRIVATE);
    }

    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences preferences = preferences(context);
        if (defaultValue instanceof Boolean) return preferences.getBoolean(key, (Boolean) defaultValue);
        if (defaultValue instanceof Long) return preferences.getLong(key, (Long) defaultValue);
        // Anything that is not a Boolean or Long goes through the String cast, so an Integer
        // default throws ClassCastException. A stored type that differs from the requested one
        // also throws.
        return preferences.getString(key, (String) defaultValue);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context).edit();
        // Values other than Boolean or Long must be Strings or null, or the cast throws.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else editor.putString(key, (String) value);
        // apply updates memory at once and writes to disk in the background.
        editor.apply();
    }
}
