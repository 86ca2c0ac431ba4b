/*
 * Formats millisecond timestamps for chat display and answers same-day questions. The formatting
 * methods compare a timestamp with the current day to pick a pattern. isSameDay checks whether a
 * date falls inside another date's day, whose bounds come from startOfDay and endOfDay in the
 * device default time zone. Each call builds a new SimpleDateFormat with the default locale.
 */
package ctrip.android.tour.im.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 对日期的操作
 */
public class DateUtils {

    private static String lastFormatKey = "";
    private static String lastFormatValue = "";

    /**
     * Returns HH:mm for today, a fixed label for yesterday, and yyyy-MM-dd otherwise. The
     * Asia/Shanghai calendar only drives the one-day step back; the day bounds for both checks
     * come from isSameDay in the default zone.
     */
    public static String formatRelativeTime(Context context, long timeStamp) {
        Date date = new Date();
        date.setTime(timeStamp);
        String result = null;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        // Moves this moment back one calendar day, so 10:00 today becomes 10:00 yesterday, and the
        // getTime() instant selects yesterday's window.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        if (isToday(date)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            result = dateFormat.format(new Date(timeStamp));
        } else if (isSameDay(date, calendar.getTime())) {
            result = "昨天";
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            result = dateFormat.format(new Date(timeStamp));
        }
        return result;
    }

    /**
     * Compares year and day-of-year in Asia/Shanghai. Same day gives HH:mm, same year gives MM-dd
     * HH:mm, and anything else gives yyyy-MM-dd HH:mm. The formatters print in the device default
     * zone.
     */
    public static String formatChatTime(Context context, long timeStamp) {
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        Calendar create = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        create.setTimeInMillis(timeStamp);
        // Both fields must match, so the same day-of-year in an earlier year falls through to the
        // full date.
        if (create.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && create.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            return dateFormat.format(new Date(timeStamp));
        }
        if (create.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
            return dateFormat.format(new Date(timeStamp));
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        return dateFormat.format(new Date(timeStamp));
    }

    /**
     * 格式化时间戳
     */
    public static String formatTimestamp(long timeStamp) {
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        return dateFormat.format(new Date(timeStamp));
    }

    /**
     * 是否是当天
     */
    public static boolean isToday(Date date) {
        return isSameDay(date, now());
    }

    /**
     * 当前日期
     */
    public static Date now() {
        return new Date();
    }

    /**
     * 判断是否是同一天
     */
    public static boolean isSameDay(Date date1, Date date2) {
        // Both bounds are inclusive and come from date2's day. A date2 at 15:00 gives the window
        // 00:00:00.000 to 23:59:59.999 of that day. A null argument throws NullPointerException on
        // getTime().
        if (date1.getTime() >= startOfDay(date2).getTime()
                && date1.getTime() <= endOfDay(date2).getTime()) {
            return true;
        }
        return false;
    }

    /**
     * 获取某天的开始时间 00:00:00
     */
    public static Date startOfDay(Date date) {
        // Uses the default time zone and locale, not the Asia/Shanghai zone used by the formatting
        // methods.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 获取某天的结束时间 23:59:59
     */
    public static Date endOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Ending at 23:59:59.999 makes this the last millisecond of the day, so the inclusive
        // check in isSameDay leaves no gap before the next midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

}
