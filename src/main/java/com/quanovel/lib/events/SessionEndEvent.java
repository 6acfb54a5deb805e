/*
 * Session event that closes a session with the log lines gathered for it: the constructor drains
 * the shared list it is given, and toMap turns each kept line into a map under "logs".
 * EventLogLine stamps its line in whole seconds when it is made.
 */
package com.quanovel.lib.events;

import com.quanovel.lib.TestFlight;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Closes a session and carries the lines logged during it.
 */
public class SessionEndEvent extends SessionEvent {

    private static final long serialVersionUID = 1L;

    /**
     * A line handed to TestFlight.log, with the time it was logged.
     */
    public static class EventLogLine implements Serializable {

        private static final long serialVersionUID = 1L;

        protected final String mLine;
        protected final long mTimestampSeconds;

        public EventLogLine(String line) {
            this.mLine = line;
            // Integer division floors to whole seconds, so 12999 ms becomes 12.
            this.mTimestampSeconds = System.currentTimeMillis() / 1000;
        }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("line", this.mLine);
            map.put("timestamp", this.mTimestampSeconds);
            return map;
        }
    }

    /**
     * The event's own copy, so lines added to the shared list later do not change it.
     */
    protected final ArrayList<EventLogLine> mLogs = new ArrayList<EventLogLine>();

    /**
     * Takes a copy of the lines while logs are sent, and empties logs either way, so that each line
     * goes out once, with the session it was logged in.
     */
    public SessionEndEvent(long time, List<EventLogLine> logs) {
        super(time, SessionEvent.TYPE_SESSION_END);
        // Locked as a synchronized list locks itself, so that no line logged meanwhile is lost.
        synchronized (logs) {
            // With log sending off the lines are still cleared, so they are dropped rather than
            // carried into a later session.
            if (TestFlight.sendsLogs()) {
                this.mLogs.addAll(logs);
            }
            logs.clear();
        }
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        // An Object[] of maps, the array type MPParameterEncoder packs; no lines give an empty
        // array.
        Object[] lines = new Object[this.mLogs.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = this.mLogs.get(i).toMap();
        }
        map.put("logs", lines);
        return map;
    }
}
