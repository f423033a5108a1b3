/*
 * Stand-in for the host's job service that a space app's scheduled jobs are moved onto
 * (JobSchedulerHook). Running the app's own job service needs its code, which is not loaded
 * here: a job ends at once.
 */
package com.dralerio.droidplugin.hook.proxy;

import android.app.job.JobParameters;
import android.app.job.JobService;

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
