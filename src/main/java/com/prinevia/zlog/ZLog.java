/*
 * Sends log messages from Java to a native logger whose verbosity level is read once from native
 * code and cached. The d, i, w and e helpers pass levels 5, 4, 3 and 2 to log. At level 0, log
 * drops everything; otherwise it appends the extra arguments as key=value pairs. The exception
 * helpers pass a printed stack trace as the value of an "exception" pair.
 */
package com.prinevia.zlog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ZLog {
    static native int getZLogLevel();
    static native void logFromJava(int level, String tag, String message);

    private static int logLevel = -1;

    private static int getLogLevel() {
        // -1 means the level has not been read yet. If the native call throws an Error, the field
        // stays -1 and the next call retries, and logging is not suppressed in the meantime.
        if (logLevel < 0) {
            try {
                logLevel = getZLogLevel();
            } catch (Error e) {}
        }
        return logLevel;
    }

    public static void d(String message, Object... args) {
        log(5, message, args);
    }

    public static void e(String message, Object... args) {
        log(2, message, args);
    }

    public static void i(String message, Object... args) {
        log(4, message, args);
    }

    public static void w(String message, Object... args) {
        log(3, message, args);
    }

    public static void infoException(String message, Throwable t) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        ZLog.i(message, "exception", sw.toString());
    }

    public static void errorException(String message, Throwable t) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        ZLog.e(message, "exception", sw.toString());

        if (getLogLevel() != 0) {
            // NOTE: The below also emits the stack trace directly to the device
            t.printStackTrace();
        }
    }

    private static void log(int level, String message, Object...args) {
        if (getLogLevel() == 0) {
            return;
        }

        StringBuilder logMessage = new StringBuilder();
        logMessage.append(message);
        // Example: args ("k1","v1","k2") give "msg - (k1=v1,k2)", and each newline inside an
        // argument becomes a single backslash.
        if (args.length > 0) {
            logMessage.append(" - ");
            logMessage.append("(");
            int i = 0;

            for (Object arg : args) {
                if (i == 1) {
                    logMessage.append("=");
                }

                if (i == 2) {
                    logMessage.append(",");
                }

                i++;
                if (i > 2) {
                    i = 1;
                }

                logMessage.append(arg == null ? null : arg.toString().replace("\n", "\\"));
            }
            logMessage.append(")");
        }
        try {
            // An Error from the native call is swallowed here, so the message is silently dropped.
            logFromJava(level, "ZJava", logMessage.toString());
        } catch (Error e) {}
    }
}
