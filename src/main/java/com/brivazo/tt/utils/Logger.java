/*
 * Each Logger keeps the simple name of the class given to getLogger as its tag. d, i, w and e
 * build the text the same way and pass it to the matching android.util.Log level.
 */
package com.brivazo.tt.utils;

import android.util.Log;

/**
 * Writes to android.util.Log under the class name; a message with arguments is a String.format format.
 */
public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    private static String text(String format, Object... args) {
        // With no arguments the text is logged unchanged, so a message that contains '%' never
        // goes through String.format. The string concatenations in jstx take this path.
        return args.length == 0 ? format : String.format(format, args);
    }

    public void d(String format, Object... args) {
        Log.d(tag, text(format, args));
    }

    public void i(String format, Object... args) {
        Log.i(tag, text(format, args));
    }

    public void w(String format, Object... args) {
        Log.w(tag, text(format, args));
    }

    public void e(String format, Object... args) {
        Log.e(tag, text(format, args));
    }
}
