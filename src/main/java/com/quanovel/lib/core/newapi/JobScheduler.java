/*
 * Owns one Looper thread and the JobHandler on it. start must come before any other call, since
 * addJob, addUrgentJob, removeJob and stop all use mHandler. Every queue change holds mLock, the
 * same lock given to JobHandler, so a check and the send that follows it are not split by another
 * caller.
 */
package com.quanovel.lib.core.newapi;

import android.os.Looper;

import com.quanovel.lib.core.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs jobs one at a time on a thread of its own, in the order they are added.
 */
public class JobScheduler implements IJobScheduler {

	private final Lock mLock = new ReentrantLock();
	private Thread mThread;
	private JobHandler mHandler;

	/**
	 * Starts the thread and returns once it can take jobs.
	 */
	public void start() {
		final CountDownLatch ready = new CountDownLatch(1);
		mThread = new Thread("JobScheduler") {
			@Override
			public void run() {
				// The looper must exist before the handler is made on this thread, and the latch
				// is released before loop, which does not return until the looper quits.
				Looper.prepare();
				mHandler = new JobHandler(mLock);
				ready.countDown();
				Looper.loop();
			}
		};
		mThread.start();
		try {
			// countDown happens before await returns, so the caller sees mHandler set; if the wait
			// is interrupted, start returns with the flag restored and mHandler possibly still
			// null.
			ready.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Queues the job unless it is queued already. A SchedulerAwareJob is handed this scheduler the
	 * first time.
	 */
	@Override
	public void addJob(Job job) {
		if (job instanceof SchedulerAwareJob && ((SchedulerAwareJob) job).getScheduler() != this) {
			((SchedulerAwareJob) job).setScheduler(this);
		}
		mLock.lock();
		try {
			// hasMessages matches both the id and this very job object, so adding a pending job
			// again does nothing, while another instance with the same id is still queued.
			if (!mHandler.hasMessages(job.getJobId(), job)) {
				mHandler.sendMessage(JobHandler.getMessage(mHandler, job));
			}
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Puts the job at the front of the queue, in place of any pending run of it.
	 */
	public void addUrgentJob(Job job) {
		mLock.lock();
		try {
			// Removing first leaves exactly one pending run of this job, now at the head.
			mHandler.removeMessages(job.getJobId(), job);
			mHandler.sendMessageAtFrontOfQueue(JobHandler.getMessage(mHandler, job));
		} finally {
			mLock.unlock();
		}
	}

	@Override
	public void removeJob(Job job) {
		mLock.lock();
		try {
			mHandler.removeMessages(job.getJobId(), job);
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Ends the thread once the jobs queued before this call have run.
	 */
	public void stop() {
		mLock.lock();
		try {
			// The handler itself is posted as a Runnable behind the messages already queued.
			mHandler.post(mHandler);
		} finally {
			mLock.unlock();
		}
	}

	public void waitForExit() {
		try {
			// If interrupted, it logs, restores the flag and returns before the thread has ended.
			mThread.join();
		} catch (InterruptedException e) {
			Logger.w("Interrupted while waiting for the job thread to exit");
			Thread.currentThread().interrupt();
		}
	}
}
