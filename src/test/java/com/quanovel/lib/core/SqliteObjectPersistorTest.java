/*
 * Checks that SqliteObjectPersistor keeps events, and the bundle info each was stored with, in a
 * database that outlives the instance. Each test opens a second persistor on the same "events"
 * name and reads back what the first one wrote. Opening with OTHER_BUNDLE stands for a new build
 * whose stored events still carry BUNDLE.
 */
package com.quanovel.lib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.quanovel.lib.events.CheckpointEvent;
import com.quanovel.lib.events.SessionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SqliteObjectPersistorTest {

    private static final Map<String, Object> BUNDLE = Collections.<String, Object>singletonMap("v", "1");
    private static final Map<String, Object> OTHER_BUNDLE = Collections.<String, Object>singletonMap("v", "2");

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void eventsReloadFromDatabaseLessThoseRemovedById() throws IOException {
        SqliteObjectPersistor<SessionEvent> persistor = open(BUNDLE);
        SessionEvent[] events = { new CheckpointEvent("one"), new CheckpointEvent("two"), new CheckpointEvent("three") };
        assertEquals(3, persistor.persistEvents(events));
        // Only the middle event is removed, so the reopened persistor holds 3 - 1 = 2 events,
        // still in the order "one", "three".
        assertEquals(1, persistor.removeEvents(new SessionEvent[] { events[1] }));

        SqliteObjectPersistor<SessionEvent> reopened = open(BUNDLE);
        assertEquals(2, reopened.getEventCount());
        assertEquals("one", reopened.getEvent(0).toMap().get("name"));
        assertEquals("three", reopened.getEvent(1).toMap().get("name"));
        assertEquals(BUNDLE, reopened.getBundleInfoForEvent(reopened.getEvent(0)));
    }

    @Test
    public void bundleInfoIsDeletedOnceNoEventRefersToIt() throws IOException {
        SessionEvent event = new CheckpointEvent("old build");
        open(BUNDLE).persistEvent(event);

        // The new build is opened with OTHER_BUNDLE, yet the old event still maps to BUNDLE, so
        // bundle info is looked up per event and not taken from the persistor.
        SqliteObjectPersistor<SessionEvent> newBuild = open(OTHER_BUNDLE);
        assertEquals(BUNDLE, newBuild.getBundleInfoForEvent(event));
        newBuild.removeEvents(new SessionEvent[] { event });

        // A fresh persistor finds no bundle info, so BUNDLE's row went with the last event that
        // used it and was not merely dropped from newBuild's memory.
        assertNull(open(OTHER_BUNDLE).getBundleInfoForEvent(event));
    }

    private SqliteObjectPersistor<SessionEvent> open(Map<String, Object> bundleInfo) throws IOException {
        return new SqliteObjectPersistor<SessionEvent>(mContext, "events", bundleInfo);
    }
}
