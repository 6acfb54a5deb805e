/*
 * Tests TestFlight end to end against mServer, the server that the FlightTest base provides:
 * takeOff sends the token to it, and its answer decides the send flags and whether the SDK stays
 * active. Checkpoints, log lines and session ends are then read back from the events the server
 * recorded. Sending happens off the test thread, so a test that expects an event polls with await,
 * while a test that expects nothing sleeps for a fixed time and then checks. Foreground and
 * background are faked through Robolectric's ActivityManager shadow.
 */
package com.quanovel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;

import com.quanovel.lib.events.SessionEvent;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TestFlightTest extends FlightTest {

    @Test
    public void takeOffRegistersAndAppliesTheServersFlags() {
        // The arguments are (token, sendLogs, sendCheckpoints, sendCrashes), so false, true, false
        // must come back as sendsLogs false, sendsCheckpoints true and sendsCrashes false, one
        // assert per position.
        mServer.register(TOKEN, false, true, false);
        takeOff(TOKEN);

        Map<String, Object> registration = mServer.registrations().get(0);
        assertEquals(TOKEN, registration.get("application_token"));
        Map<?, ?> bundleInfo = (Map<?, ?>) registration.get("bundle_info");
        assertEquals(mApp.getPackageName(), bundleInfo.get("bundle_identifier"));
        assertTrue(((Map<?, ?>) registration.get("device_info")).containsKey("model"));
        assertFalse(TestFlight.sendsLogs());
        assertTrue(TestFlight.sendsCheckpoints());
        assertFalse(TestFlight.sendsCrashes());
        assertTrue(TestFlight.isActive());
    }

    @Test
    public void tokenOfWrongFormThrows() {
        // Each token breaks the form in exactly one way, so each try checks a single rule, and
        // every rejected takeOff must also leave the SDK inactive.
        for (String token : new String[] { "0d5e1a2b-3c4d-4e5f-8a9b-0c1d2e3f4a5", // 35 characters
                "0d5e1a2b3-c4d-4e5f-8a9b-0c1d2e3f4a5b", // dash out of place
                "0d5e1a2b-3c4d-4e5f-8a9b-0c1d2e3f4a5g" }) { // not hex
            try {
                TestFlight.takeOff(mApp, token);
                fail(token);
            } catch (RuntimeException expected) {
                assertFalse(TestFlight.isActive());
            }
        }
        // The server looks tokens up by exact string, so the upper-case token is registered under
        // that spelling; becoming active shows the hex check ignores case.
        mServer.register(TOKEN.toUpperCase(), true, true, true);
        takeOff(TOKEN.toUpperCase());
        assertTrue(TestFlight.isActive());
    }

    @Test
    public void unknownTokenLands() {
        // UNKNOWN_TOKEN is not registered, so the server answers valid false; the registration is
        // still recorded, but the SDK must not become active.
        takeOff(UNKNOWN_TOKEN);

        assertFalse(TestFlight.isActive());
        assertEquals(UNKNOWN_TOKEN, mServer.registrations().get(0).get("application_token"));
    }

    @Test
    public void takesOffAgainAfterARegistrationThatFailed() {
        // A 503 with no body fails the registration; failWith(0) turns failures off, and a second
        // takeOff with the same token must then succeed, so a failed attempt leaves nothing that
        // blocks a retry.
        mServer.failWith(503);
        takeOff(TOKEN);
        assertFalse(TestFlight.isActive());

        mServer.failWith(0);
        takeOff(TOKEN);
        assertTrue(TestFlight.isActive());
    }

    @Test
    public void checkpointReachesServer() {
        takeOff(TOKEN);
        TestFlight.passCheckpoint("level one");
        TestFlight.endSession();

        // await polls, because an assert made right after endSession could run before the send
        // thread has reached the server.
        await(() -> !events(SessionEvent.TYPE_CHECKPOINT).isEmpty());
        assertEquals("level one", events(SessionEvent.TYPE_CHECKPOINT).get(0).get("name"));
    }

    @Test
    public void loggedLineGoesOutOnceInNextSessionEnd() {
        takeOff(TOKEN);
        TestFlight.log("a line");
        // Two ends in a row: the line logged before the first end must appear only in that end's
        // logs, and the second end's logs must be empty, so the log buffer is cleared once sent.
        TestFlight.endSession();
        TestFlight.endSession();

        await(() -> events(SessionEvent.TYPE_SESSION_END).size() == 2);
        List<Map<String, Object>> ends = events(SessionEvent.TYPE_SESSION_END);
        Map<?, ?> line = (Map<?, ?>) ((List<?>) ends.get(0).get("logs")).get(0);
        assertEquals("a line", line.get("line"));
        assertEquals(Collections.emptyList(), ends.get(1).get("logs"));
    }

    @Test
    public void endSessionStartsNewSession() {
        takeOff(TOKEN);
        TestFlight.endSession();

        // The two starts are takeOff's and the one that endSession opens; the end keeps the first
        // session's id, and the new session gets a different id with its sequence number back at
        // 0.
        await(() -> events(SessionEvent.TYPE_SESSION_START).size() == 2);
        List<Map<String, Object>> starts = events(SessionEvent.TYPE_SESSION_START);
        Map<String, Object> end = events(SessionEvent.TYPE_SESSION_END).get(0);
        assertEquals(starts.get(0).get("session_id"), end.get("session_id"));
        assertNotEquals(end.get("session_id"), starts.get(1).get("session_id"));
        assertEquals(0L, starts.get(1).get("sequence_number"));
    }

    @Test
    public void backgroundLongerThanTimeoutEndsSessionWhenAppLeft() throws Exception {
        // The app stays in the background (IMPORTANCE_CACHED) for 1500 ms, past the 1000 ms
        // timeout, and only then returns to the foreground.
        TestFlight.setSessionTimeout(1000);
        // A landing in between must leave the next takeOff's watcher its listener.
        takeOff(TOKEN);
        land();
        takeOff(TOKEN);
        long left = System.currentTimeMillis();
        setImportance(RunningAppProcessInfo.IMPORTANCE_CACHED);
        advanceClock(1);
        Thread.sleep(1500);
        long back = System.currentTimeMillis();
        setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        advanceClock(1);

        await(() -> !events(SessionEvent.TYPE_SESSION_END).isEmpty());
        long ended = (Long) events(SessionEvent.TYPE_SESSION_END).get(0).get("timestamp");
        // The timestamp is in seconds and must fall between leaving and returning: with left =
        // 5000 ms and back = 6600 ms it must be 5, which shows the session end is stamped with the
        // time the app left, not the time it came back.
        assertTrue(ended >= left / 1000 && ended < back / 1000);
    }

    @Test
    public void landStopsSending() throws Exception {
        takeOff(TOKEN);
        TestFlight.land();
        TestFlight.passCheckpoint("after landing");
        TestFlight.endSession();

        assertFalse(TestFlight.isActive());
        // There is nothing to await when no event should arrive, so a fixed 500 ms sleep gives any
        // stray send time to reach the server before the check.
        Thread.sleep(500);
        assertTrue(events(SessionEvent.TYPE_CHECKPOINT).isEmpty());
    }

    private void setImportance(int importance) {
        // setProcesses fixes what the shadowed ActivityManager returns as the running processes,
        // so one entry with this app's package and pid carries the importance under test.
        RunningAppProcessInfo process = new RunningAppProcessInfo(mApp.getPackageName(), Process.myPid(), null);
        process.importance = importance;
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }
}
