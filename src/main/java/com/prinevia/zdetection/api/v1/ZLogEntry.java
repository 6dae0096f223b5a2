/*
 * Holds one log entry's level, date and body; it has no setters. The context is kept only to
 * format the date and time in the device's own formats.
 */
package com.prinevia.zdetection.api.v1;

import android.content.Context;
import android.text.format.DateFormat;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;

import java.util.Date;

/**
 * Represents a log entry.
 *
 */
public class ZLogEntry {
    /**
     * Needed at read time, because getDate and getTime format the date only when they are called.
     */
    private Context context;
    private String body;
    private ZLogLevel logLevel;
    private Date date;

    private ZLogEntry(Context context, ZLogLevel logLevel, Date date, String body) {
        this.context = context;
        this.logLevel = logLevel;
        this.date = date;
        this.body = body;
    }

    public static ZLogEntry create(Context context, ZLogLevel logLevel, Date date, String body) {
        return new ZLogEntry(context, logLevel, date, body);
    }

    public String getBody() {
        return body;
    }

    /**
     * Formats on each call, so the result follows the device's current date settings.
     */
    public String getDate() {
        return DateFormat.getLongDateFormat(context).format(date);
    }

    public ZLogLevel getLevel() {
        return logLevel;
    }

    public Date getRawDate() {
        return date;
    }

    public String getTime() {
        return DateFormat.getTimeFormat(context).format(date);
    }

    @Override
    public String toString() {
        // Uses only the first letter of the level name, so DEBUG appears as "D", e.g. "<date> -
        // <time> - D: body".
        return getDate() + " - " + getTime() + " - " + getLevel().name().substring(0, 1) + ": " + getBody();
    }
}
