package com.prinevia.zdetection.internal;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.prinevia.config.Version;
import com.prinevia.zlog.ZLog;

import java.util.concurrent.TimeUnit;

/**
 * Runs while the device is charging. Each run queues the next one and only starts the detection
 * work when no other worker is already running.
 */
public class PluggedInDetectionWorker extends DetectionWorker {

    public PluggedInDetectionWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    private static void log(String message) {
        ZLog.i("PluggedInDetectionWorker: " + message);
    }

    @Override
    public Result doWork() {
        log("\tdoWork");
        Version.IS_RELEASE_VER.booleanValue();
        // Queue the next run for the next time the device is charging.
        scheduleDelayedWork(getApplicationContext(), 15, ExistingWorkPolicy.APPEND_OR_REPLACE);
        // A skipped run still returns success. The next run was already queued above, so the chain
        // continues.
        if (!DetectionWorkerManager.getInstance().hasActiveWorker()) {
            log("\tNo worker is running... do work now.");
            // Runs the full detection loop in this worker, for up to ten minutes.
            return super.doWork();
        }
        log("\tWorker is already running... ");
        return Result.success();
    }

    @Override
    public void onStopped() {
        // The parent's onStopped() already deregisters from DetectionWorkerManager.
        super.onStopped();
        log("onStopped: " + getTags());
    }

    /**
     * @param context        use this app context.
     * @param delayInMinutes number of minutes after which to schedule work.
     * @param policy         APPEND_OR_REPLACE from doWork, KEEP from outside a worker.
     */
    static void scheduleDelayedWork(Context context, int delayInMinutes, ExistingWorkPolicy policy) {
        log("queue: " + delayInMinutes);
        WorkManager workManager = WorkManager.getInstance(context);
        final String uniqueWorkName = "plugged_in_worker";
        // Under one fixed name, APPEND_OR_REPLACE queues the request after the running one and KEEP
        // leaves a queued or running one alone; neither cancels it. The charging constraint must
        // also hold once the delay has passed.
        workManager.enqueueUniqueWork(
                uniqueWorkName,
                policy,
                new OneTimeWorkRequest.Builder(PluggedInDetectionWorker.class)
                        .addTag(uniqueWorkName)
                        .setConstraints(new Constraints.Builder()
                                .setRequiresCharging(true)
                                .build())
                        .setInitialDelay(delayInMinutes, TimeUnit.MINUTES)
                        .build());
    }
}
