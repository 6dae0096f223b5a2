/*
 * Runs Runnables on a single background thread, either right away or after a delay in
 * milliseconds. Callers get the lazily created singleton from getInstance and call submitTask.
 * submitTask wraps each task so that a RuntimeException is logged as a warning and does not escape
 * into the executor. The single-threaded scheduled executor is created on the first submit and
 * kept in a static field, so tasks run one at a time in order of submission and delay.
 */
package com.prinevia.zdetection.utils;

import com.prinevia.zlog.ZLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ThreadingHelper {

    private final Object lock = new Object();
    private static ScheduledExecutorService executor = null;
    private static ThreadingHelper instance = null;

    /**
     * Log Handling
     */
    private static void logInfo(String message) {
        ZLog.i("ThreadingHelper: " + message);
    }

    private static void logWarning(String message) {
        ZLog.w("ThreadingHelper: " + message);
    }

    /**
     * Creates the executor on first use while holding the lock, then hands back that same executor
     * on every later call.
     */
    private ScheduledExecutorService getExecutor() {
        synchronized(lock) {
            if (executor == null) {
                executor = Executors.newSingleThreadScheduledExecutor();
            }
            return executor;
        }
    }

    public static synchronized ThreadingHelper getInstance() {
        if (instance == null) {
            instance = new ThreadingHelper();
        }
        return instance;
    }

    public void submitTask(Runnable task, long delayInMilliseconds) {
        logInfo("submit: " + task + " delay=" + delayInMilliseconds);
        if (task != null) {
            try {
                // A delay of zero or less queues the task to run as soon as the thread is free. A
                // delay of 500 schedules it half a second later. Any Throwable raised while
                // submitting is dropped without logging.
                if (delayInMilliseconds <= 0) {
                    getExecutor().submit(wrapTask(task));
                } else {
                    getExecutor().schedule(wrapTask(task), delayInMilliseconds, TimeUnit.MILLISECONDS);
                }
            } catch (Throwable ignored) {
            }
        } else {
            logWarning("Null task was passed in...");
        }
    }

    /**
     * Only RuntimeException is caught, so an Error thrown by the task still propagates out of run.
     */
    private static Runnable wrapTask(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    logWarning("Task " + task + " failed: " + e);
                }
            }
        };
    }

}
