package com.dralerio.droidplugin.hook.proxy;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The host's job service that a space app's scheduled jobs are moved onto (JobSchedulerHook).
 * Running the app's own job service needs its code, which this JVM does not load: a job ends at
 * once.
 */
public class JobServiceProxy extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
