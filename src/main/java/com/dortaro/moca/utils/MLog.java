/*
 * Static logging front end: each level method passes its priority to one private routine, which
 * skips disabled levels, formats the message and writes it with Log.println.
 */
package com.dortaro.moca.utils;

import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

/**
 * SDK log under the "MOCA" tag. Messages are printf formats; a trailing Throwable argument is
 * logged with its stack trace, and a format that does not fit its arguments is logged as is.
 */
public class MLog {

    private static final String TAG = "MOCA";

    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static boolean isVerboseEnabled() {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    public static void v(String fmt, Object... args) {
        log(Log.VERBOSE, fmt, args);
    }

    public static void d(String fmt, Object... args) {
        log(Log.DEBUG, fmt, args);
    }

    public static void i(String fmt, Object... args) {
        log(Log.INFO, fmt, args);
    }

    public static void w(String fmt, Object... args) {
        log(Log.WARN, fmt, args);
    }

    public static void e(String fmt, Object... args) {
        log(Log.ERROR, fmt, args);
    }

    public static void ex(String fmt, Object... args) {
        // Identical to e; both log at ERROR.
        log(Log.ERROR, fmt, args);
    }

    public static void wtf(String fmt, Object... args) {
        log(Log.ASSERT, fmt, args);
    }

    private static void log(int priority, String fmt, Object... args) {
        // By default a tag logs only INFO and above, so output from v and d is dropped unless the
        // tag's level is lowered on the device.
        if (!Log.isLoggable(TAG, priority)) {
            return;
        }
        Throwable t = null;
        // The Throwable is still passed to String.format, which ignores surplus arguments, so
        // "failed %s" with (id, error) prints the id and then the stack trace.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
        }
        String msg = String.valueOf(fmt);
        if (args != null && args.length > 0) {
            try {
                msg = String.format(Locale.US, msg, args);
            } catch (Exception e) {
                // For example, "%d" with the argument "abc" fails to format and is logged as "%d
                // [abc]".
                msg = msg + " " + Arrays.toString(args);
            }
        }
        Log.println(priority, TAG, t != null ? msg + '\n' + Log.getStackTraceString(t) : msg);
    }
}
