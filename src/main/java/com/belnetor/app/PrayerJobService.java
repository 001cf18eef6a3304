/*
 * Runs the app's daily background jobs on JobScheduler, both needing a network and kept across
 * restarts. Job PRAYER refreshes the PrayerNet week of backup times and then re-arms the next adhan
 * alarm, since the refreshed week can change it; job UPDATE, armed by UpdateCheck.scheduleJob, runs
 * the update check. The work runs on its own thread and the job is finished afterwards.
 */
package com.belnetor.app;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * مهام الخلفية اليومية: تحديث أسبوع المواقيت الاحتياطي ثم جدولة الأذان، وفحص التحديثات.
 */
public class PrayerJobService extends JobService {

    static final int PRAYER = 7301, UPDATE = 7302;

    /** يجدول مهمة المواقيت اليومية لو مش مجدولة. */
    public static void schedule(Context ctx) { arm(ctx, PRAYER); }

    /** Arms a daily job with this id unless one is already pending. */
    static void arm(Context ctx, int id) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == id) return;
        // Persisting the job needs the RECEIVE_BOOT_COMPLETED permission.
        js.schedule(new JobInfo.Builder(id, new ComponentName(ctx, PrayerJobService.class))
                .setPeriodic(AlarmManager.INTERVAL_DAY)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build());
    }

    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try {
                if (params.getJobId() == UPDATE) {
                    UpdateCheck.newer(this);
                } else {
                    // A failed fetch keeps the stored week; the adhan alarm is re-armed either way.
                    try { PrayerNet.fetch(this); } catch (Throwable ignored) {}
                    PrayerScheduler.schedule(this);
                }
            } catch (Throwable ignored) {}
            jobFinished(params, false);
        }).start();
        return true;
    }

    /** Stopped mid-way (e.g. the network dropped): ask to run again. */
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
