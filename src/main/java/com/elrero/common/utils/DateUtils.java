package com.elrero.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time stamps as text, for log lines and the screens.
 */
public final class DateUtils {

    private static final String LOG_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private DateUtils() {
    }

    /**
     * Formats a time in milliseconds since the epoch with the given pattern, in the local time zone.
     */
    public static String getDate(String pattern, long timeMillis) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(timeMillis));
    }

    /**
     * Log time stamp in UTC, for example "2024-03-05 14:07:09.250Z".
     */
    public static String formatUTCTime(long timeMillis) {
        SimpleDateFormat format = new SimpleDateFormat(LOG_TIME_FORMAT + "'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeMillis));
    }

    /**
     * Log time stamp in the local time zone, for example "2024-03-05 15:07:09.250".
     */
    public static String formatLocalTime(long timeMillis) {
        return new SimpleDateFormat(LOG_TIME_FORMAT, Locale.US).format(new Date(timeMillis));
    }
}
