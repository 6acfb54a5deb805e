/*
 * A job that registers the application by sending device and bundle info to the tokens endpoint
 * with a 10-second timeout. A 200 reply is parsed and passed to the listener. Any other status
 * drains the reply body and passes {"valid": false}. An exception leaves the listener uncalled and
 * sets a 10-second recurrent interval, so the job runs again. Connectivity callbacks add the job
 * to the scheduler or remove it, when a scheduler is set.
 */
package com.quanovel.lib.core.newapi;

import com.quanovel.lib.TestFlight;
import com.quanovel.lib.core.Logger;
import com.quanovel.lib.core.networking.HttpRequest;
import com.quanovel.lib.core.networking.IEndpoint;
import com.quanovel.lib.endpoints.TokensEndpoint;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class RegisterApplicationJob extends SchedulerAwareJob implements
		ConnectionStateWatcher.IConnectivityListener {

	private static final String TAG = RegisterApplicationJob.class
			.getSimpleName();
	/**
	 * The timeout takes effect only if this request is the one that creates the shared HTTP
	 * client.
	 */
	private static final int HTTP_TIMEOUT_MS = 10 * 1000;
	private static final int WAIT_TIME_ON_FAILURE = 10 * 1000;

	private final IEndpoint mTokensEndpoint;
	private final IRegisterAppJobListener mListener;

	public interface IRegisterAppJobListener {
		void onTokensRequestFinished(Job job, Map<String, Object> tokens);
	}

	public RegisterApplicationJob(IRegisterAppJobListener listener,
			String host) {
		super("Register application Job");
		mListener = listener;
		mTokensEndpoint = new TokensEndpoint(host);
	}

	@Override
	protected void runJob() {
		tokensRequest();
	}

	private void tokensRequest() {
		try {
			HttpRequest req = mTokensEndpoint.generateRequest(
					TestFlight.getDeviceInfo(), TestFlight.getBundleInfo(),
					null);

			// Any exception from here on, including one thrown by the listener, is caught below
			// and leads to a retry.
			HttpResponse response = req.executeRequest(HTTP_TIMEOUT_MS);

			if (response.getStatusLine().getStatusCode() == 200) {
				Map<String, Object> resultParameters = mTokensEndpoint
						.parseResponse(response.getEntity());
				mListener.onTokensRequestFinished(this, resultParameters);
			} else {
				// An unread reply keeps its connection from the next request.
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
				tokensRequestFailed();
			}

			// Cleared once a reply has been handled, success or not, so the job does not recur.
			setRecurrentInterval(0L);
		} catch (Exception e) {
			Logger.e(TAG, "Error registering application. Attempt rescheduled in "
					+ WAIT_TIME_ON_FAILURE + " ms");
			// A nonzero interval makes JobHandler post the job again after 10 s.
			setRecurrentInterval(WAIT_TIME_ON_FAILURE);
		}
	}

	private void tokensRequestFailed() {
		Map<String, Object> resultParameters = new HashMap<String, Object>(1);

		// The single "valid" entry tells the listener the registration did not succeed.
		resultParameters.put("valid", false);

		mListener.onTokensRequestFinished(this, resultParameters);
	}

	/**
	 * Used as the message's what field when the job is posted.
	 */
	protected int getJobId() {
		return 2;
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
