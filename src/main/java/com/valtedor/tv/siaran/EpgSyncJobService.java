/*
 * Runs the EPG sync as a JobScheduler job and schedules it to repeat. When the job starts, it
 * registers a listener with EpgSyncManager and then starts the sync. The listener pushes any
 * fetched matches to TvHomeChannelManager and ends the job with jobFinished. schedulePeriodicJob
 * registers the job only once, under a fixed ID, so it can be called on every app start.
 */
package com.valtedor.tv.siaran;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class EpgSyncJobService extends JobService {
    private static final String TAG = "EpgSyncJobService";
    public static final int JOB_ID = 2026;

    /**
     * Returns true because the sync completes asynchronously, and the job stays active until the
     * listener calls jobFinished. The listener is registered before startSync so that the
     * completion callback reaches this job.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "Memulakan tugas latar belakang penyegerakan EPG (JobService)...");

        EpgSyncManager.setSyncListener(new EpgSyncManager.SyncListener() {
            @Override
            public void onSyncStarted() {}

            @Override
            public void onSyncCompleted(List<MatchItem> matches, boolean success) {
                Log.i(TAG, "Penyegerakan latar belakang selesai. Status kejayaan: " + success);
                // The channels are updated whenever matches arrive, even if success is false, but
                // never with an empty or null list.
                if (matches != null && !matches.isEmpty()) {
                    TvHomeChannelManager.updateTvChannels(getApplicationContext(), matches);
                }
                // Ask for a reschedule when the sync failed
                jobFinished(params, !success);
            }
        });

        EpgSyncManager.startSync(getApplicationContext());
        return true;
    }

    /**
     * Returning true asks the system to reschedule the job after it is stopped early.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "JobService dihentikan awal oleh sistem Android.");
        return true;
    }

    public static void schedulePeriodicJob(Context context) {
        if (context == null) return;
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;

            // Jalankan hanya jika job belum dicipta sebelum ini
            if (scheduler.getPendingJob(JOB_ID) != null) {
                return;
            }

            ComponentName componentName = new ComponentName(context, EpgSyncJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, componentName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(4 * 60 * 60 * 1000L); // Setiap 4 jam

            // The job also waits for the battery to be above the low threshold, on top of needing
            // any network connection.
            builder.setRequiresBatteryNotLow(true);

            int result = scheduler.schedule(builder.build());
            Log.i(TAG, "Penjadualan JobService Auto-Sync: " + (result == JobScheduler.RESULT_SUCCESS ? "Berjaya" : "Gagal"));
        } catch (Exception e) {
            Log.w(TAG, "Ralat menjadualkan EpgSyncJobService: " + e.getMessage());
        }
    }
}
