/*
 * Checks how SessionJob batches events. Once the session start has gone out, checkpoints wait
 * until SessionJob.MIN_EVENTS_FOR_SEND of them are pending. A batch takes only events of one
 * bundle info, and at most 50 of them.
 */
package com.quanovel.lib.core.newapi;

import static org.junit.Assert.assertEquals;

import com.quanovel.lib.FlightTest;
import com.quanovel.lib.TestFlight;
import com.quanovel.lib.events.CheckpointEvent;
import com.quanovel.lib.events.SessionEvent;

import org.junit.Test;

import java.util.Collections;

public class SessionJobTest extends FlightTest {

    @Test
    public void firstEventGoesAtOnceThenTenAtATime() throws Exception {
        takeOff(TOKEN);
        await(() -> !events(SessionEvent.TYPE_SESSION_START).isEmpty());
        // The ten checkpoints awaited below mean MIN_EVENTS_FOR_SEND is 10 here, so this loop
        // passes nine; the 500 ms sleep shows none of them went out, and the tenth sends all ten.
        for (int i = 1; i < SessionJob.MIN_EVENTS_FOR_SEND; i++) {
            TestFlight.passCheckpoint("checkpoint " + i);
        }
        Thread.sleep(500);
        assertEquals(0, events(SessionEvent.TYPE_CHECKPOINT).size());

        TestFlight.passCheckpoint("checkpoint 10");
        await(() -> events(SessionEvent.TYPE_CHECKPOINT).size() == 10);
    }

    @Test
    public void batchHoldsAtMostFiftyEventsOfOneBundleInfo() {
        SessionJob first = new SessionJob(mApp, null, "host", Collections.<String, Object>singletonMap("v", "1"));
        for (int i = 0; i < 3; i++) {
            first.addEvent(new CheckpointEvent("first"), false);
        }
        SessionJob second = new SessionJob(mApp, null, "host", Collections.<String, Object>singletonMap("v", "2"));
        second.addEvent(new CheckpointEvent("second"), false);
        second.flushEvents();
        // second has four events but the batch has 3, which are first's events with bundle "1"
        // that the database still holds, so one bundle info's events fill a batch before
        // another's.
        assertEquals(3, second.getEventsThatShouldBeSent().size());

        second.clearAllEvents();
        for (int i = 0; i < 55; i++) {
            second.addEvent(new CheckpointEvent("second"), false);
        }
        // Adding 55 events of a single bundle info gives a batch of 50, which is the cap.
        assertEquals(50, second.getEventsThatShouldBeSent().size());
    }
}
