/*
 * Keeps one process-wide logger in a static field and forwards each static d, i, w, e and wtf call
 * to it with the matching android.util.Log priority, wtf using Log.ASSERT. Until setLogger is
 * called, every such call is dropped. Subclasses only supply log, which receives the priority, the
 * optional tag and the optional Throwable.
 */
package com.quanovel.lib.core;

import android.util.Log;

/**
 * The SDK's log. Its static methods go to the logger set last, and to nowhere before one is set.
 */
public abstract class Logger {

    private static Logger sLogger;

    /**
     * Package-private, so only classes in this package, such as AndroidLogger.setAsLogger, can
     * install a logger; passing null turns logging off again.
     */
    static void setLogger(Logger logger) {
        sLogger = logger;
    }

    /**
     * @param priority one of android.util.Log's priorities
     * @param tag the caller's tag, or null
     * @param tr a Throwable to log with the message, or null
     */
    protected abstract void log(int priority, String tag, String msg, Throwable tr);

    private static void print(int priority, String tag, String msg, Throwable tr) {
        // Read once into a local, so the null check and the call use the same logger even if
        // setLogger runs meanwhile.
        Logger logger = sLogger;
        if (logger != null) {
            logger.log(priority, tag, msg, tr);
        }
    }

    public static void d(String msg) {
        print(Log.DEBUG, null, msg, null);
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, tag, msg, null);
    }

    public static void i(String msg) {
        print(Log.INFO, null, msg, null);
    }

    public static void w(String msg) {
        print(Log.WARN, null, msg, null);
    }

    public static void e(String msg) {
        print(Log.ERROR, null, msg, null);
    }

    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg, null);
    }

    public static void e(String msg, Throwable tr) {
        print(Log.ERROR, null, msg, tr);
    }

    public static void wtf(String tag, String msg) {
        print(Log.ASSERT, tag, msg, null);
    }

    public static void wtf(String msg, Throwable tr) {
        print(Log.ASSERT, null, msg, tr);
    }
}
