/*
 * WorkManager worker that keeps a background run alive and hands control to newer runs. doWork()
 * stamps its start time, registers with the DetectionWorkerManager singleton, then sleeps in a
 * loop, asking the manager after each wake-up whether a newer worker has started. On every exit
 * from doWork(), and again from onStopped(), it tells the manager it stopped.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.prinevia.zlog.ZLog;

import java.util.concurrent.TimeUnit;

/**
 * Keeps running for up to ten minutes, waking every ten seconds, and stops early
 * when a newer worker has started or the worker is stopped.
 */
public class DetectionWorker extends Worker {

    /**
     * Zero until doWork() runs; read through getStartTime().
     */
    private long startTime;

    public DetectionWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    private void log(String message) {
        ZLog.i("DetectionWorker[" + hashCode() + "]: " + message);
    }

    /**
     * Takes the first element of the tag set; with several tags the one chosen follows the set's
     * iteration order, and none gives "".
     */
    String getFirstTag() {
        String[] tags = getTags().toArray(new String[0]);
        if (tags.length > 0) {
            return tags[0];
        }
        return "";
    }

    @Override
    public Result doWork() {
        log("doWork: " + getTags());
        // Stamped before registering, so getStartTime() already holds this run's time when the
        // manager is notified.
        startTime = System.currentTimeMillis();
        DetectionWorkerManager.getInstance().onWorkerStarted(DetectionWorker.this);
        try {
            long max = TimeUnit.MINUTES.toMillis(10);
            // Checked only after each sleep, so a run can go past ten minutes by up to one sleep,
            // about 60 wake-ups in all.
            while (!isStopped() && System.currentTimeMillis() - startTime < max) {
                try {
                    long sleepTime = TimeUnit.SECONDS.toMillis(10);
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    log("\tException: " + e);
                } catch (Throwable t) {
                    log("\tException:" + t);
                    StackTraceElement[] elements = t.getStackTrace();
                    for (StackTraceElement element : elements) {
                        log("\t" + element);
                    }
                    // Any other throwable ends the loop, yet doWork() still returns success.
                    break;
                }
                if (DetectionWorkerManager.getInstance().hasWorkerStartedSince(this)) {
                    log("\tThere is a newer worker ready. Stopping this instance: " + getTags());
                    break;
                }
            }
            /* NOTE: We never return FAILURE. */
        } catch (Throwable e) {
            log("\tException: " + e);
            // Rethrown after logging; the finally block still deregisters first.
            throw e;
        } finally {
            DetectionWorkerManager.getInstance().onWorkerStopped(DetectionWorker.this);
        }
        log("\tSuccess.");
        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        log("onStopped: " + getTags());
        DetectionWorkerManager.getInstance().onWorkerStopped(this);
    }

    long getStartTime() {
        return startTime;
    }
}
