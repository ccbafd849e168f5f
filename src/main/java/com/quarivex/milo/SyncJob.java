/*
 * When the system starts the job, a worker thread runs Store.sync and then AppUpdates.background,
 * and the job is finished after both.
 */
package com.quarivex.milo;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class SyncJob extends JobService {
    // The job is rescheduled only when the sync fails.
    @Override public boolean onStartJob(JobParameters jobParameters) { new Thread(() -> { boolean retry = true; try { Store.sync(this); retry = false; } catch (Exception ignored) {} AppUpdates.background(this); jobFinished(jobParameters, retry); }).start(); return true; }
    /**
     * Returning true asks the system to reschedule the job if it is stopped early.
     */
    @Override public boolean onStopJob(JobParameters jobParameters) { return true; }
}
