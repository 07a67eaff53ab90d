/*
 * Runs PushCenter.checkNow through JobScheduler every 15 minutes whenever any network is
 * available, with the job kept across reboots. schedule registers the job once. onStartJob moves
 * the blocking network work onto its own thread, and that thread reports completion when it
 * finishes.
 */
package ir.alvedor.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

/**
 * Periodic background checks with JobScheduler every 15 minutes, so messages
 * and new updates are still caught when the app is closed.
 */
public class PushPollJobService extends JobService {
    private static final int JOB_ID = 7311;
    /**
     * Fifteen minutes is the shortest period JobScheduler allows for periodic jobs.
     */
    private static final long PERIOD_MS = 15 * 60 * 1000L;

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            @Override public void run() {
                PushCenter.checkNow(getApplicationContext());
                // False because the periodic schedule already brings the next run; no extra retry
                // is requested.
                jobFinished(params, false);
            }
        }, "AvaPanel-job").start();
        // Returning true keeps the job open until jobFinished is called from the thread.
        return true; // work continues in the background
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // The worker thread is not interrupted here; returning true only asks the system to run
        // the job again later.
        return true; // request a reschedule
    }

    /** Registers the job once; nothing happens if it is already scheduled. */
    static void schedule(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        // getPendingJob exists only from Android 7.0; on older versions the job is scheduled
        // again, and the new job replaces the existing one with the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            && js.getPendingJob(JOB_ID) != null) return;

        ComponentName component = new ComponentName(context, PushPollJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, component)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(PERIOD_MS)
            .setPersisted(true);
        try {
            // schedule throws when the job cannot be accepted, for instance when it is persisted
            // without boot-completed permission; such failures leave the job unscheduled.
            js.schedule(builder.build());
        } catch (Exception ignored) {
            // Scheduling failures are ignored.
        }
    }
}
