/*
 * Checks JobScheduler's queue order by holding the first job inside runJob with two latches, so
 * every later add is queued before anything else runs. Jobs write their names to mRuns on the
 * scheduler's thread while the test reads them afterwards, hence the CopyOnWriteArrayList.
 */
package com.quanovel.lib.core.newapi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class JobSchedulerTest {

    private final List<String> mRuns = new CopyOnWriteArrayList<String>();

    @Test
    public void jobAddedTwiceRunsOnceAndUrgentJobRunsFirst() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        JobScheduler scheduler = new JobScheduler();
        scheduler.start();
        scheduler.addJob(job("running", started, release));
        // Until started counts down, "running" may not have been taken off the queue yet, and the
        // adds below could race with it.
        started.await();
        Job twice = job("twice", null, null);
        scheduler.addJob(twice);
        scheduler.addJob(job("queued", null, null));
        // Every job() job returns id 7, yet "queued" still runs, so it is the same object added
        // twice, not the shared id, that makes one add a duplicate.
        scheduler.addJob(twice);
        scheduler.addUrgentJob(job("urgent", null, null));
        release.countDown();
        // The terminate job goes in last, so waitForExit returns only after the four named jobs
        // have run and mRuns is complete.
        scheduler.addJob(new TermintateJob(scheduler));
        scheduler.waitForExit();

        assertEquals(Arrays.asList("running", "urgent", "twice", "queued"), mRuns);
    }

    /**
     * A job that, when given latches, counts started down and waits for release before it runs.
     */
    private Job job(final String name, final CountDownLatch started, final CountDownLatch release) {
        return new Job() {
            @Override
            protected void runJob() {
                try {
                    if (started != null) {
                        started.countDown();
                        release.await();
                    }
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                mRuns.add(name);
            }

            @Override
            protected int getJobId() {
                return 7;
            }
        };
    }
}
