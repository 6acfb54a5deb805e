/*
 * Routes Logger output to android.util.Log under one fixed tag, folding the caller's tag and any
 * stack trace into the message text.
 */
package com.quanovel.lib.core;

import android.util.Log;

/**
 * Writes the SDK's log to android.util.Log under one tag; a caller's own tag leads the message.
 */
public class AndroidLogger extends Logger {

    private final String mTag;

    private AndroidLogger(String tag) {
        mTag = tag;
    }

    public static void setAsLogger(String tag) {
        // The constructor is private, so this is the only way to install it, and it replaces
        // whatever logger was set before.
        setLogger(new AndroidLogger(tag));
    }

    @Override
    protected void log(int priority, String tag, String msg, Throwable tr) {
        if (tag != null) {
            // For tag "Net" and message "timeout" the logged text is "Net: timeout", written under
            // mTag.
            msg = tag + ": " + msg;
        }
        if (tr != null) {
            msg = msg + '\n' + Log.getStackTraceString(tr);
        }
        Log.println(priority, mTag, msg);
    }
}
