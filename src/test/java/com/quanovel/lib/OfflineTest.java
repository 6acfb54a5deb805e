/*
 * Checks that events made while the server is unreachable are kept and sent later: after a
 * restart, after connectivity returns, and after the server answers with an error.
 */
package com.quanovel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.quanovel.lib.events.SessionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class OfflineTest extends FlightTest {

    @Test
    public void storedEventsAreSentAfterRestart() throws Exception {
        takeOff(TOKEN);
        // Stopped after registration, so take-off succeeds but the checkpoint and session end
        // cannot be sent.
        mServer.stop();
        TestFlight.passCheckpoint("while offline");
        TestFlight.endSession();
        land();

        mServer.start();
        // The second take-off must find and send the checkpoint stored during the first.
        takeOff(TOKEN);
        TestFlight.endSession();

        await(() -> !events(SessionEvent.TYPE_CHECKPOINT).isEmpty());
        assertEquals("while offline", events(SessionEvent.TYPE_CHECKPOINT).get(0).get("name"));
    }

    @Test
    public void connectivityLossRemovesJobsAndItsReturnAddsThem() throws Exception {
        takeOff(TOKEN);
        mServer.stop();
        TestFlight.passCheckpoint("while offline");
        // The flush fails, and the session job is queued again in 10 s.
        TestFlight.endSession();
        // Two seconds of real time let the failed flush finish before the server returns.
        Thread.sleep(2000);
        mServer.start();

        // With the network gone, moving past the 10 s retry must send nothing, since connectivity
        // loss is expected to remove the queued jobs.
        setNetwork(false);
        advanceClock(11);
        assertTrue(events(SessionEvent.TYPE_CHECKPOINT).isEmpty());

        // No clock advance follows: the reconnect alone must queue the jobs again.
        setNetwork(true);
        await(() -> !events(SessionEvent.TYPE_CHECKPOINT).isEmpty());
    }

    @Test
    public void sendFailedByTheServerIsRetried() throws Exception {
        takeOff(TOKEN);
        await(() -> !events(SessionEvent.TYPE_SESSION_START).isEmpty());
        mServer.failWith(503);
        TestFlight.passCheckpoint("while the server fails");
        TestFlight.endSession();
        Thread.sleep(2000);
        // failWith(0) comes before the clock moves past the retry, after which the checkpoint must
        // arrive.
        mServer.failWith(0);

        advanceClock(11);
        await(() -> !events(SessionEvent.TYPE_CHECKPOINT).isEmpty());
    }

    @SuppressWarnings("deprecation")
    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what ConnectionStateWatcher treats as disconnected.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, and idling it runs the receiver before
        // this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
