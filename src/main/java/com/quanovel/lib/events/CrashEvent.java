/*
 * Session event for a crash, adding "name" and "reason" to the map the superclass builds.
 */
package com.quanovel.lib.events;

import java.util.Map;

/**
 * A crash of the app: its name (the exception's first line) and its reason (the stack trace).
 */
public class CrashEvent extends SessionEvent {

    private static final long serialVersionUID = 1L;

    protected final String mName;
    protected final String mReason;

    public CrashEvent(long time, String name, String reason) {
        // Takes its time from the caller; TFCrashSender passes the moment it sends the report, and
        // CrashTest checks name and reason as they arrive at the server.
        super(time, SessionEvent.TYPE_CRASH);
        this.mName = name;
        this.mReason = reason;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        map.put("name", this.mName);
        map.put("reason", this.mReason);
        return map;
    }
}
