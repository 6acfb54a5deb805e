/*
 * Stores session events in a SQLite-backed persistor and uploads them in batches to the sessions
 * endpoint. shouldSendEvents decides when a send is due: a flush was requested, at least 10 events
 * are stored, or more than 30 s have passed since the last successful send. A batch is up to 50
 * events from the front of the store that share the same bundle-info id. On a "yup" reply the sent
 * events are removed and the send time is recorded. On any failure a 10-second recurrent interval
 * is set. If the database fails to open, every operation does nothing.
 */
package com.quanovel.lib.core.newapi;

import android.content.Context;
import android.util.Log;

import com.quanovel.lib.TestFlight;
import com.quanovel.lib.core.Logger;
import com.quanovel.lib.core.SqliteObjectPersistor;
import com.quanovel.lib.core.networking.HttpRequest;
import com.quanovel.lib.core.networking.IEndpoint;
import com.quanovel.lib.endpoints.SessionsEndpoint;
import com.quanovel.lib.events.SessionEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class SessionJob extends SchedulerAwareJob implements
		ConnectionStateWatcher.IConnectivityListener {

	private static final String TAG = SessionJob.class.getSimpleName();
	private static final int HTTP_TIMEOUT_MS = 10 * 1000;

	final static int MIN_EVENTS_FOR_SEND = 10;
	private final static int MAX_EVENTS_FOR_SEND = 50;
	private final static int WAIT_TIME_ON_FAILURE = 10 * 1000;
	private static final int MAX_TIME_MILLIS_FOR_SEND = 30000;

	public interface INetworkJobListener {
		void onSessionsRequestFinished(SessionJob job,
				SessionEvent[] eventsToRemove, Map<String, Object> returnedData);
	}

	/**
	 * Stays false when the database failed to open; every access to mEvents is guarded by it.
	 */
	private boolean mStoreSessionEvents;
	/**
	 * Static, so it is shared by all instances. It starts at 0, so before the first send the
	 * elapsed time always exceeds the 30 s threshold.
	 */
	private static long sTimeAtLastEventSend;
	private SqliteObjectPersistor<SessionEvent> mEvents;
	private INetworkJobListener mListener;
	private IEndpoint mSessionsEndpoint;
	/**
	 * Volatile so a flushEvents call on another thread becomes visible to the running job.
	 */
	private volatile boolean mFlush;

	public SessionJob(Context context, INetworkJobListener listener,
			String host, Map<String, Object> bundleInfo) {
		super("Session Job");
		mListener = listener;
		mSessionsEndpoint = new SessionsEndpoint(host);
		try {
			mEvents = new SqliteObjectPersistor<SessionEvent>(context,
					"testflight_session_events", bundleInfo);
			mStoreSessionEvents = true;
		} catch (IOException e) {
			Logger.e("Unable to open SessionEvent DB", e);
		}
	}

	@Override
	protected void runJob() {
		Logger.d("Executing Network job");
		processSessionData();
	}

	@Override
	void setScheduler(IJobScheduler scheduler) {
		super.setScheduler(scheduler);
		// Queues a run straight away, so events stored before the scheduler was set can go out.
		scheduler.addJob(this);
	}

	private void processSessionData() {
		if (mStoreSessionEvents) {
			ArrayList<SessionEvent> events = getEventsThatShouldBeSent();
			int eventsCount = events.size();
			if (events.size() > 0) {
				// Every event in the batch shares the first event's bundle-info id, so its bundle
				// info applies to the whole batch.
				Map<String, Object> bundleInfo = mEvents
						.getBundleInfoForEvent(events.get(0));
				SessionEvent[] eventsArray = new SessionEvent[eventsCount];
				events.toArray(eventsArray);
				boolean success = sendEvents(bundleInfo, eventsArray);
				if (success) {
					Log.d(TAG, "Successfully sent " + eventsCount + " events.");
					mEvents.removeEvents(eventsArray);
					sTimeAtLastEventSend = System.currentTimeMillis();
				}
			}
			// The flush flag stays on until the store is empty, so several batches can go out
			// regardless of the count threshold.
			if (mEvents.getEventCount() == 0) {
				mFlush = false;
			}

			// Schedule the job again if there are still some events pending to
			// be sent.
			IJobScheduler scheduler = getScheduler();
			// A nonzero interval means the send failed and JobHandler will retry after the delay,
			// so the job is re-added only after success.
			if (scheduler != null && getRecurrentInterval() == 0
					&& shouldSendEvents()) {
				Logger.d(TAG,
						"There are cached events to send, rescheduling sending events...");
				scheduler.addJob(this);
			}
		}
	}

	protected ArrayList<SessionEvent> getEventsThatShouldBeSent() {
		ArrayList<SessionEvent> sessionEvents = new ArrayList<SessionEvent>();

		if (!shouldSendEvents()) {
			return sessionEvents;
		}

		// -1 marks "no id seen yet".
		long currentId = -1;
		int eventCount = Math.min(MAX_EVENTS_FOR_SEND,
				mEvents.getEventCount());
		for (int i = 0; i < eventCount; i++) {
			SessionEvent event = mEvents.getEvent(i);
			if (currentId == -1) {
				currentId = event.getBundleInfoPersistenceId();
			}

			// For example, with ids [3, 3, 7, 3] the batch is the first two events; the rest wait
			// for a later run.
			if (currentId != event.getBundleInfoPersistenceId()) {
				break;
			}
			sessionEvents.add(event);
		}
		return sessionEvents;
	}

	protected boolean shouldSendEvents() {
		if (mStoreSessionEvents) {
			int count = mEvents.getEventCount();
			if (count < 1) {
				return false;
			}
			// For example, with 4 events stored, no flush, and 31,000 ms elapsed, 31000 > 30000,
			// so a send is due.
			long delta = System.currentTimeMillis() - sTimeAtLastEventSend;
			return (mFlush || count >= MIN_EVENTS_FOR_SEND || delta > MAX_TIME_MILLIS_FOR_SEND);
		}
		return false;
	}

	private boolean sendEvents(Map<String, Object> bundleInfo,
			SessionEvent[] events) {
		Logger.d(TAG,
				"Will send " + events.length + " events: "
						+ Arrays.toString(events));
		try {
			Map<String, Object> data = new HashMap<String, Object>();
			SessionEvent.packEvents(events, data);

			Map<String, Object> deviceInfo = TestFlight.getDeviceInfo();
			HttpRequest request = mSessionsEndpoint.generateRequest(deviceInfo,
					bundleInfo, data);
			HttpResponse response = request.executeRequest(HTTP_TIMEOUT_MS);

			if (response.getStatusLine().getStatusCode() == 200) {
				// A non-String "ok" value causes a ClassCastException, which is caught and leads
				// to a retry.
				String responseData = (String) mSessionsEndpoint.parseResponse(
						response.getEntity()).get("ok");
				// A missing "ok" value is null, which gives false.
				boolean success = "yup".equalsIgnoreCase(responseData);
				if (success) {
					mListener.onSessionsRequestFinished(this, events, null);
					setRecurrentInterval(0L);
					return true;
				}
			} else if (response.getEntity() != null) {
				// An unread reply keeps its connection from the next request.
				response.getEntity().consumeContent();
			}
		} catch (Exception e) {
			Logger.e(TAG, "Error sending events. Attempt rescheduled in "
					+ WAIT_TIME_ON_FAILURE + " ms");
		}

		// Reached on a non-200 status, a reply other than "yup", or an exception.
		setRecurrentInterval(WAIT_TIME_ON_FAILURE);
		return false;
	}

	public void clearAllEvents() {
		if (mStoreSessionEvents) {
			mEvents.clearEvents();
		}
	}

	public boolean addEvent(SessionEvent event) {
		// Send events immediately
		return addEvent(event, true);
	}

	protected boolean addEvent(SessionEvent event, boolean trySend) {
		boolean result = false;
		if (mStoreSessionEvents) {
			// Counts as stored only when persistEvent returns exactly 1.
			result = mEvents.persistEvent(event) == 1;
			IJobScheduler scheduler = getScheduler();
			// If no send is due yet, the event waits for a later addEvent or job run.
			if (trySend && scheduler != null && shouldSendEvents()) {
				scheduler.addJob(this);
			}
			Log.d(TAG, "Total events collected - " + getEventCount());
		}
		return result;
	}

	public int getEventCount() {
		return mStoreSessionEvents ? mEvents.getEventCount() : 0;
	}

	public void flushEvents() {
		// Only sets the flag; the upload happens on the next job run.
		mFlush = true;
	}

	public boolean isFlushing() {
		return mFlush;
	}

	@Override
	protected int getJobId() {
		// Used as the message's what field when the job is posted.
		return 1;
	}

	@Override
	public void onConnected() {
		final IJobScheduler scheduler = getScheduler();
		if (scheduler != null) {
			scheduler.addJob(this);
		}
	}

	@Override
	public void onDisconnected() {
		final IJobScheduler scheduler = getScheduler();
		if (scheduler != null) {
			scheduler.removeJob(this);
		}
	}
}
