/*
 * Wraps android.util.Log with one tag per instance. getLogger is the only way to make one, and
 * each call creates a new Logger.
 */
package com.fenmevio.flexnet.bussinesslogic;

import android.util.Log;

/**
 * Writes to android.util.Log under the simple name of the class it was made for.
 */
public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }

    /**
     * String.valueOf turns a null message into the text "null" before it reaches Log.
     */
    public void debug(String message) {
        Log.d(tag, String.valueOf(message));
    }

    public void info(String message) {
        Log.i(tag, String.valueOf(message));
    }

    public void error(String message) {
        Log.e(tag, String.valueOf(message));
    }

    /**
     * The throwable's message may be null, in which case "null" is logged as the text.
     */
    public void error(Throwable error) {
        Log.e(tag, String.valueOf(error.getMessage()), error);
    }

    public void error(String message, Throwable error) {
        Log.e(tag, String.valueOf(message), error);
    }
}
