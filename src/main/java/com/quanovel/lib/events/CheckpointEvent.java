/*
 * Session event for a passed checkpoint, adding its name under "name" to the map the superclass
 * builds.
 */
package com.quanovel.lib.events;

import java.util.Map;

/**
 * A checkpoint the app passed, by its name.
 */
public class CheckpointEvent extends SessionEvent {

    private static final long serialVersionUID = 1L;

    protected final String mName;

    public CheckpointEvent(String name) {
        // Uses the superclass constructor without a time, unlike CrashEvent.
        super(SessionEvent.TYPE_CHECKPOINT);
        this.mName = name;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        map.put("name", this.mName);
        return map;
    }
}
