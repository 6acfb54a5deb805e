package com.quanovel.lib.events;

import com.quanovel.lib.TestFlight;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link SessionEvent} represents a single discrete event logged with
 * TestFlight
 */
public class SessionEvent implements Serializable {

    /**
     * Changing this makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -4203534711736815044L;

    /** The following are types of session events */
    public static final String TYPE_SESSION_START = "session_start";
    public static final String TYPE_CHECKPOINT = "checkpoint";
    public static final String TYPE_CRASH = "crash";
    public static final String TYPE_SESSION_END = "session_end";

    /**
     * <h1>setSessionStartEventTimeToNow</h1> Sets the session start time, from
     * which each event's duration is measured, to "now".
     */
    public static void setSessionStartEventTimeToNow() {
        // Integer division truncates to whole seconds. Until this runs, the start time is 0, so
        // durations equal absolute timestamps.
        SessionEvent.sSessionStartEventTimeSeconds = System.currentTimeMillis() / 1000;
    }

    /** The session start time in seconds */
    protected static long sSessionStartEventTimeSeconds;
    protected final long mTimestampSeconds;
    protected final long mDuration;
    protected final String mType;
    protected final String mSessionID;

    /**
     * Persistence ids of this event and of its bundle info; both are -1 until
     * set.
     */
    protected long mPersistentId = -1L;
    /**
     * Holds -1 until set, as mPersistentId does.
     */
    protected long mBundleInfoPersistenceId = -1;

    /**
     * <h1>mSeqNum</h1> Sequence number
     * <p>
     * Sequence numbers increase by one for each event created. The counter
     * restarts at 0 whenever a {@link SessionEvent#TYPE_SESSION_START} event is
     * created, so that event gets 0.
     */
    private static AtomicInteger sSeqNum = new AtomicInteger(0);
    /**
     * Assigned once per instance, from the shared static counter.
     */
    protected final int mSeqNum;

    /**
     * Creates a new {@link SessionEvent} with a timestamp <em>now</em>
     * 
     * @param type The type of event to create. Use the constants defined in
     * {@link SessionEvent}
     */
    public SessionEvent(String type) {
        this(System.currentTimeMillis(), type);
    }

    protected SessionEvent(long time, String type) {

        // Truncates, for example 1999 ms becomes 1 s.
        this.mTimestampSeconds = time / 1000; // convert to seconds
        // Whole seconds since the last setSessionStartEventTimeToNow call. This can be negative if
        // the start was set after the passed time.
        this.mDuration = this.mTimestampSeconds - sSessionStartEventTimeSeconds;
        this.mType = type;
        this.mSessionID = TestFlight.getSessionID();
        // A null type throws here.
        if (this.mType.equals(SessionEvent.TYPE_SESSION_START)) {
            SessionEvent.sSeqNum.set(0); // a new session starts its sequence at 0
        }
        // The reset must come before the increment, so a session start gets 0 and the next event
        // gets 1.
        this.mSeqNum = SessionEvent.sSeqNum.getAndIncrement();
    }
    
    /**
     * This is used to pack up all the fields into a {@link Map} that is suitable
     * for encoding into the session payload.
     * 
     * @return A {@link Map} containing all the fields of this event that are to be
     *         transmitted remotely.
     */
    public Map<String, Object> toMap() {

        // A new map on every call, so callers may change it freely.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("session_id", this.mSessionID);
        map.put("type", this.mType);
        map.put("timestamp", this.mTimestampSeconds);
        map.put("duration", this.mDuration);
        map.put("sequence_number", this.mSeqNum);

        return map;
    }

    /**
     * 
     * @param recipient The {@link Map} that should receive this content under the
     *            "events" tag
     */
    public void pack(Map<String, Object> recipient) {
        // Wraps the single event in a one-element array, the same shape packEvents produces.
        recipient.put("events", new Object[] { toMap() });
    }

    /**
     * <h1>packEvents</h1> Packs the whole {@link SessionEvent} array into the
     * {@code recipient} {@link Map}.
     * 
     * @param events An array of {@link SessionEvent} to be packed into the
     *            {@code recipient} {@link Map}.
     * @param recipient The {@link Map} where the events are to be added under the
     *            "events" tag.
     */
    public static void packEvents(SessionEvent[] events, Map<String, Object> recipient) {
        // The array length always equals the input length.
        Object[] mapped_events = new Object[events.length];
        for (int i = 0, length = events.length; i < length; i++) {
            // Break early from the list if there is a null entry
            if (events[i] == null) {
                // Setting i to length ends the loop. Slots from the first null onward stay null,
                // and the array is not shortened.
                i = length;
            } else {
                // Add the map created from the SessionEvent
                mapped_events[i] = events[i].toMap();
            }
        }

        // the events are added as an array under the 'events' tag
        recipient.put("events", mapped_events);
    }

    @Override
    public String toString() {
        return "SessionEvent [mSeqNum = " + this.mSeqNum + ",mTimestampSeconds=" + this.mTimestampSeconds + ", mDuration=" + this.mDuration + ", mType=" + this.mType + ", mSessionID=" + this.mSessionID + ", " + "mPersistentId=" + mPersistentId + "]";
    }

    /**
     * 
     * @return The session ID taken from {@link TestFlight#getSessionID()} when
     *         this event was created
     */
    public String getSessionID() {
        return mSessionID;
    }

    public long getPersistentId() {
        return mPersistentId;
    }

    public void setPersistentId(long persistence_id) {
        this.mPersistentId = persistence_id;
    }

    public long getBundleInfoPersistenceId() {
        return mBundleInfoPersistenceId;
    }

    public void setBundleInfoPersistenceId(long bundle_info_persistence_id) {
        this.mBundleInfoPersistenceId = bundle_info_persistence_id;
    }

    /**
     * Equality and hashing use only mPersistentId. All events not yet given an id share -1 and
     * compare equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the long into an int. For example, id 5 gives 31 * 1 + 5 = 36.
        result = prime * result + (int) (this.mPersistentId ^ (this.mPersistentId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SessionEvent other = (SessionEvent) obj;
        if (this.mPersistentId != other.mPersistentId)
            return false;
        return true;
    }

}
