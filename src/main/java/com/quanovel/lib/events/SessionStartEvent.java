/*
 * Session event that opens a session and adds no fields of its own to the superclass map.
 */
package com.quanovel.lib.events;

import android.content.Context;

/**
 * Opens a session; it restarts the sequence numbers at 0.
 */
public class SessionStartEvent extends SessionEvent {

    private static final long serialVersionUID = 1L;

    public SessionStartEvent(Context context) {
        super(SessionEvent.TYPE_SESSION_START);
    }
}
