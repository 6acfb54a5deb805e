/*
 * Runs each Job that arrives as a Message on this handler's looper. If the job reports a nonzero
 * recurrent interval afterwards, it is posted again after that many milliseconds. The re-post is
 * made while holding the lock shared with the job dispatcher. Run as a Runnable, the handler quits
 * the looper of the calling thread.
 */
package com.quanovel.lib.core.newapi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.locks.Lock;

class JobHandler extends PausableHandler implements Runnable {

	private final Lock mJobDispatcherLock;

	JobHandler(Lock jobDispatcherLock) {
		super();
		mJobDispatcherLock = jobDispatcherLock;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj instanceof Job) {
			Job job = (Job) msg.obj;
			job.run();
			long interval = job.getRecurrentInterval();
			if (interval != 0) {
				mJobDispatcherLock.lock();
				try {
					sendMessageDelayed(JobHandler.getMessage(this, job),
							interval);
				} finally {
					mJobDispatcherLock.unlock();
				}
			}
		}
	}

	/**
	 * The message's what field is the job id and its obj is the job, which is how handleMessage
	 * recognises it.
	 */
	static Message getMessage(Handler h, Job job) {
		return Message.obtain(h, job.getJobId(), job);
	}

	/**
	 * When posted to this handler, this quits the handler's own looper, which ends message
	 * processing.
	 */
	public void run() {
		Looper.myLooper().quit();
	}
}
