/*
 * Thin wrapper over android.util.Log, with one fixed tag per instance.
 */
package uk.org.galrivio.log;

import android.util.Log;

/**
 * Writes to android.util.Log under one tag. The message is formatted only when arguments are given.
 */
public final class Logger {
    public final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void debug(String message, Object... args) {
        Log.d(tag, format(message, args));
    }

    public void info(String message, Object... args) {
        Log.i(tag, format(message, args));
    }

    public void warn(String message, Object... args) {
        Log.w(tag, format(message, args));
    }

    public void error(String message, Object... args) {
        Log.e(tag, format(message, args));
    }

    private static String format(String message, Object... args) {
        // Without arguments the text is logged as is, so a stray % cannot break it and null
        // becomes "null"; with arguments, a bad pattern throws.
        return args == null || args.length == 0 ? String.valueOf(message) : String.format(message, args);
    }
}
