/*
 * Keeps detection running in the background by managing four periodic WorkManager jobs, each under
 * its own tag, and reacting as they start and stop. start() checks battery conditions and
 * schedules a plugged-in job. It then either re-enqueues only the idle tags when any tag is
 * already running, or cancels everything and enqueues all four with staggered delays. Each
 * DetectionWorker reports through onWorkerStarted and onWorkerStopped, which re-run the battery
 * check and track the active worker, whose application context the state and threat callbacks
 * need. stop() cancels the jobs and detaches both callbacks.
 */
package com.prinevia.zdetection.internal;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.prinevia.config.Version;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.service.DetectionService;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DetectionWorkerManager {

    /**
     * The list order sets the stagger: the first tag gets the smallest initial delay. Each tag is
     * also used as the unique work name in enqueueWorker.
     */
    private static final List<String> periodicWorkTags = new ArrayList<>(Arrays.asList("PERIODIC_1", "PERIODIC_2", "PERIODIC_3", "PERIODIC_4"));

    private final static DetectionWorkerManager INSTANCE = new DetectionWorkerManager();
    /**
     * Keyed by each worker's first tag, so a tag that runs again overwrites its earlier start time
     * rather than adding an entry.
     */
    private final Map<String, Long> workerStartTimes = new HashMap<String, Long>();
    /**
     * Set by onWorkerStarted and cleared by onWorkerStopped only when the same instance stops, so
     * a newer worker is not lost when an older one finishes.
     */
    private DetectionWorker activeWorker;
    private boolean started = false;
    /**
     * Only checkBatteryOptimization takes this lock; the other fields are read and written without
     * it.
     */
    private final Object lock = new Object();
    /**
     * Both callbacks are kept as fields so that unregisterCallbacks passes the very same objects
     * that were registered; a lambda created again there would be a different instance.
     */
    private final DetectionStateCallback stateCallback = (oldState, newState) -> onDetectionStateChanged(oldState, newState);
    private final ThreatCallback threatCallback = (threatContext, threat) -> onThreatDetected(threatContext, threat);

    private static void log(String message) {
        ZLog.i("DetectionWorkerManager: " + message);
    }

    static DetectionWorkerManager getInstance() {
        return INSTANCE;
    }

    /**
     * Every input flag starts at a permissive default, so a check the SDK level cannot run does
     * not count against the app. Below O, for example, the app is treated as battery whitelisted.
     */
    private void checkBatteryOptimization(@Nullable Context context) {
        synchronized (lock) {

            log("checkBatteryOptimization(" + Build.VERSION.SDK_INT + ")");

            ////////////////////////////////////////////////////////////
            //Bypass if we have no context
            ////////////////////////////////////////////////////////////
            if (context == null) {
                log("\tContext is null. Using defaults.");
                return;
            }


            final boolean isLegacy = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;
            boolean isAppInactive = false;
            boolean appInRestrictedBucket = false;
            boolean isAppBatteryWhitelisted = true;
            // On P the default of true is replaced by the fine-location check below, so it only
            // survives below P, where location access is not split out.
            boolean hasBackgroundLocation = isLegacy;//probably not legacy, we'll check at the end


            ////////////////////////////////////////////////////////////
            //Bucket Checking
            ////////////////////////////////////////////////////////////
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                if (usageStatsManager != null) {

                    isAppInactive = usageStatsManager.isAppInactive(context.getPackageName());

                    //Buckets from "rare" on down count as restricted
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        log("\tBucket: " + usageStatsManager.getAppStandbyBucket());
                        // Standby bucket values grow as the app becomes more restricted, so this
                        // is true for the rare bucket and every bucket past it.
                        appInRestrictedBucket = usageStatsManager.getAppStandbyBucket() >= UsageStatsManager.STANDBY_BUCKET_RARE;
                    }
                }
            }

            ////////////////////////////////////////////////////////////
            //Whitelisting check
            ////////////////////////////////////////////////////////////
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    isAppBatteryWhitelisted = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
                }
            }

            ////////////////////////////////////////////////////////////
            //FOR ZIPS.
            //Since the location access for Q falls into BEL checking, let's spell it out
            ////////////////////////////////////////////////////////////
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                hasBackgroundLocation = hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                hasBackgroundLocation = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            }

            ////////////////////////////////////////////////////////////
            //Knox... we add the package to the whitelist if all is well.
            ////////////////////////////////////////////////////////////
            if (KnoxManager.isKnoxDevice() && !isAppBatteryWhitelisted && KnoxManager.isActivated(context)) {
                final boolean result = KnoxManager.addPackageToBatteryOptimizationWhiteList(context, context.getPackageName());
                if (result) {
                    log("\tKnox adding to battery whitelist success.");
                    isAppBatteryWhitelisted = true;
                } else {
                    log("\tKnox adding to battery whitelist failed.");
                }
            }


            ////////////////////////////////////////////////////////////
            //Logs
            ////////////////////////////////////////////////////////////
            log("\tisAppInactive:" + isAppInactive);
            log("\tappInRestrictedBucket:" + appInRestrictedBucket);
            log("\tisAppBatteryWhitelisted:" + isAppBatteryWhitelisted);
            log("\tisAppBatteryWhitelisted:" + isAppBatteryWhitelisted);
            log("\thasBackgroundLocation: " + hasBackgroundLocation);


            ////////////////////////////////////////////////////////////
            //Actually turn off/on the service based on current conditions
            ////////////////////////////////////////////////////////////
            if (hasBackgroundLocation && (isAppBatteryWhitelisted || (!isAppInactive && !appInRestrictedBucket))) {
                DetectionService.stop(context);
            } else {
                DetectionService.start(context);
            }


        }
    }


    /**
     * Cancelling and unregistering happen only after a successful start(), but started is cleared
     * in every case.
     */
    public void stop(@NonNull final Context context) {
        log("stop()");

        if(started) {
            cancelAllWorkers(context);
            unregisterCallbacks();
        }

        started = false;
    }

    /**
     * The active worker must exist because its application context is used below; state changes
     * that arrive between workers are ignored.
     */
    private void onDetectionStateChanged(@Nullable final DetectionState from, @NonNull final DetectionState to) {

        if(activeWorker == null) {
            log("\tThere is no started worker. Bypassing");
            return;
        }

        if(from != null) {

            if(from.cloudState != ZCloudState.RUNNING && to.cloudState == ZCloudState.RUNNING) {
                log("\tTransitioned to " + to.cloudState + " from " + from.cloudState);

                // A stored date of 0 means that download has not been recorded, so a missing date
                // for either one triggers a command read when the cloud connection comes up.
                if(ZipsStatistics.getLStat("STAT_WHITELIST_DOWNLOAD_DATE") == 0 || ZipsStatistics.getLStat("STAT_TRM_DOWNLOAD_DATE") == 0) {
                    log("\tTRM Date: " + ZipsStatistics.formatDate(activeWorker.getApplicationContext(), ZipsStatistics.getLStat("STAT_TRM_DOWNLOAD_DATE")));
                    log("\tWHITELIST Date: " + ZipsStatistics.formatDate(activeWorker.getApplicationContext(), ZipsStatistics.getLStat("STAT_WHITELIST_DOWNLOAD_DATE")));
                    log("\tTrying to read commands -- hopefully a TRM|WHITE is there.");
                    ZDetectionInternal.readCommands("");
                }

            }

            if(from.engineState == ZEngineState.NOT_DETECTING && to.engineState == ZEngineState.DETECTING) {
                try {
                    log("\tTransitioned to DETECTING from NOT_DETECTING");
                    // Schedules the scan check 10,000 ms after detection begins; any exception is
                    // logged and does not stop the state change from being handled.
                    DetectionLoginManager.getInstance().scheduleScanCheck(TimeUnit.SECONDS.toMillis(10));
                } catch (Exception e) {
                    log("\tException: " + e);
                }
            }
        }

    }


    /**
     * Cancels by tag, which removes both queued and running work for each of the four jobs.
     */
    private void cancelAllWorkers(Context context) {
        log("cancelAll()");
        final WorkManager workManager = WorkManager.getInstance(context);
        for(String tag: periodicWorkTags) {
            log("\t" + tag + "...");
            workManager.cancelAllWorkByTag(tag);
        }
    }

    void onWorkerStopped(@NonNull final DetectionWorker worker) {
        log("workerStopped(): " + worker.getTags());
        // The battery check runs before the worker is cleared, so the service decision is made
        // again each time a worker finishes.
        checkBatteryOptimization(worker.getApplicationContext());
        if(activeWorker == worker) {
            activeWorker = null;
        }
    }

    /**
     * Delays go 0, 5, 10 and 15 minutes for the four tags, spreading their runs across each
     * 15-minute period.
     */
    private void queueAllWorkers(final WorkManager workManager) {

        //We assume OUR workers ARE NOT RUNNING

        int delay = 0;
        for(int i = 0; i < periodicWorkTags.size(); i++) {
            enqueueWorker(workManager, periodicWorkTags.get(i), delay);
            delay += 5;
        }

    }

    void onWorkerStarted(@NonNull final DetectionWorker worker) {

        log("workerStarted(): " + worker.getTags());

        // Set before detection starts so that callbacks fired by detectAllThreats already find a
        // worker and its context.
        activeWorker = worker;

        checkBatteryOptimization(worker.getApplicationContext());

        workerStartTimes.put(worker.getFirstTag(), worker.getStartTime());

        final Context context = worker.getApplicationContext();
        // Detection needs either a stored auth token or a config that allows automatic login;
        // otherwise the worker only records its start time.
        if(ZDetectionInternal.hasAuthToken(context) || ZDetectionInternal.hasConfigToAutoLogin(context)) {

            if(!ZDetectionInternal.isExplicitlyShutDown()) {

                //first check
                final DetectionState detectionState = ZDetectionInternal.getDetectionState();
                // A null state, no error or a connection error all let detection go ahead; any
                // other error state stops it here.
                if(detectionState != null && (detectionState.errorState != ZErrorState.NO_ERROR && detectionState.errorState != ZErrorState.CONNECTION_ERROR)) {
                    log("\tZDetection has an login error (" + detectionState.errorState + "). Not starting detection.");
                    return;
                }

                ZDetectionInternal.addDetectionStateCallback(stateCallback, true);
                ZDetection.detectAllThreats(context, threatCallback);

            } else {
                log("\tZDetection is explicitly shutdown. Not starting detection.");
            }

        } else {
            log("\tDoesn't have enough to login into the backend. Not starting detection.");
        }

    }

    /**
     * Only threats whose alert is visible produce a notification, and only while a worker supplies
     * a context.
     */
    private void onThreatDetected(@Nullable final Uri uri, @NonNull final Threat threat) {
        log("Threat Detected: " + threat.getThreatType().name() + " isVisible: " + threat.isAlertVisible());
        if(threat.isAlertVisible()){
            if(activeWorker == null) {
                log("\tThere is no started worker. Bypassing");
                return;
            }
            NotificationManager mNM = (NotificationManager) activeWorker.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if(mNM != null) {
                Notification notification = ZDetectionInternal.getConfiguration().createThreatNotification(activeWorker.getApplicationContext(), threat);
                if(notification != null) {
                    //We'll be sending threat notifications per type, so an spyware only has one at maximum
                    mNM.notify(threat.getThreatType().getValue(), notification);
                }
            }
        }
    }

    public void start(final @NonNull Context context) {
        log("start()");

        try {
            final DetectionWorkerManager workerManager = DetectionWorkerManager.getInstance();
            final WorkManager workManager = WorkManager.getInstance(context);

            if (!Version.IS_RELEASE_VER) {
                workerManager.logWorkerStates(workManager);
            }

            workerManager.checkBatteryOptimization(context);

            // Scheduled with KEEP, so calling start() again does not reset a plugged-in job that
            // is already queued.
            PluggedInDetectionWorker.scheduleDelayedWork(context, 1, ExistingWorkPolicy.KEEP);

            //We assume if anything is running, we are running ALL...
            boolean isRunning = false;
            String runningWorkerTag = "";
            for(String tag: periodicWorkTags) {
                // The loop does not break, so runningWorkerTag ends up as the last running tag in
                // list order.
                if(workerManager.isWorkerRunning(workManager, tag)) {
                    isRunning = true;
                    runningWorkerTag = tag;
                }
            }

            //Requeue the workers that are neither enqueued nor running
            if (isRunning) {

                log("\t" + runningWorkerTag + " is running already. Checking the rest of the workers.");
                // Here the delays start at 5, so an idle tag at index 2 is queued with 15 minutes.
                // A running tag is skipped, but its delay slot is still consumed.
                int delay = 5;
                for(int i = 0; i < periodicWorkTags.size(); i++) {
                    final String tag = periodicWorkTags.get(i);

                    if(workerManager.isWorkerIdle(workManager, tag)) {
                        log("\t" + tag + " is idle. Queuing.");
                        workerManager.enqueueWorker(workManager, tag, delay);
                    }

                    delay += 5;
                }

            } else {
                log("\tNo workers are running. Starting fresh...");
                workerManager.cancelAllWorkers(context);
                workerManager.queueAllWorkers(workManager);
            }


            // Reached only if nothing above threw; an IllegalStateException leaves started false
            // instead.
            started = true;

        } catch (IllegalStateException e) {
            log("\tException: " + e);
            started = false;
        }

    }

    private boolean isWorkerRunning(final @NonNull WorkManager workManager, final @NonNull String tag) {

        final ListenableFuture<List<WorkInfo>> infos = workManager.getWorkInfosByTag(tag);

        try {

            // get() blocks until WorkManager answers. Only a RUNNING entry returns true; every
            // other state, and any exception, ends in false.
            for(WorkInfo workInfo: infos.get()) {
                switch(workInfo.getState()) {
                    case BLOCKED:
                    case ENQUEUED:
                    default:
                        //do nothing
                        break;
                    case RUNNING:
                        return true;
                    case FAILED:
                    case CANCELLED:
                    case SUCCEEDED:
                        break;
                }

            }


        } catch (Exception e) {
            log("\tException: " + e);
        }


        return false;
    }

    private void unregisterCallbacks() {
        ZDetectionInternal.removeDetectionStateCallback(stateCallback);
        ZDetectionInternal.stopDetection(threatCallback);
    }

    /**
     * Compares the given worker's start time with every recorded time, including its own tag's.
     * Example: the worker started at 1000 and PERIODIC_2 recorded 1300, so the result is true;
     * equal times count as false.
     */
    boolean hasWorkerStartedSince(@NonNull final DetectionWorker worker) {

        for(Map.Entry<String, Long> entry: workerStartTimes.entrySet()) {
            if(entry.getValue() > worker.getStartTime()) {
                return true;
            }
        }

        return false;
    }

    boolean hasActiveWorker() {
        return this.activeWorker != null;
    }


    private void enqueueWorker(@NonNull final WorkManager workManager, @NonNull String tag, long delayMinutes) {
        log("queueWorker(" + tag + "): delayMinutes=" + delayMinutes);

        // Every job repeats every 15 minutes; the initial delay is what keeps the four tags apart.
        final PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(DetectionWorker.class, 15, TimeUnit.MINUTES)
                .addTag(tag);

        //offset the initial run
        if (delayMinutes > 0) {
            builder.setInitialDelay(delayMinutes, TimeUnit.MINUTES);
        }


        // REPLACE with the tag as unique name cancels any existing work under that name before
        // enqueuing the new request.
        workManager
                .enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.REPLACE, builder.build());
    }

    private void logWorkerStates(@NonNull final WorkManager workManager) {

        for(String tag: periodicWorkTags) {
            final ListenableFuture<List<WorkInfo>> infos = workManager.getWorkInfosByTag(tag);

            try {

                // Only called outside release builds, to log each tag's current state before
                // scheduling.
                if (infos.get().size() > 0) {
                    for (WorkInfo workInfo : infos.get()) {
                        log("\t[" + tag + "]: " + "STATE=" + workInfo.getState());
                    }
                } else {
                    log("\t[" + tag + "]: " + "NOT RUNNING OR QUEUED");
                }

            } catch (Exception e) {
                log("\tException: " + e);
            }

        }

    }


    /**
     * A tag is idle when it has no work entries or none are ENQUEUED or RUNNING; BLOCKED, finished
     * states and a failed query all count as idle.
     */
    private boolean isWorkerIdle(final @NonNull WorkManager workManager, final @NonNull String tag) {

        final ListenableFuture<List<WorkInfo>> infos = workManager.getWorkInfosByTag(tag);

        try {

            if (infos.get().size() > 0) {

                for (WorkInfo workInfo : infos.get()) {
                    if(workInfo.getState() == WorkInfo.State.ENQUEUED || workInfo.getState() == WorkInfo.State.RUNNING) {
                        return false;
                    }
                }

            }

        } catch (Exception e) {
            log("\tException: " + e);
        }


        return true;
    }


    private boolean hasPermission(@NonNull final Context context, @NonNull final String androidPermission) {

        // Below M permissions are granted at install time, so the check is treated as passed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return context.checkSelfPermission(androidPermission) == PackageManager.PERMISSION_GRANTED;
    }

}
