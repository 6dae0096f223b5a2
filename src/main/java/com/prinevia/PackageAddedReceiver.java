/*
 * Reacts to package install and uninstall broadcasts by keeping threat records in step and
 * scanning new apps. onReceive drops broadcasts with a null action, those on emulators and those
 * arriving before detection has started. It then queues dispatchIntent on a single-thread executor
 * guarded by a class-level lock, and pendingTasks counts queued work so the last task to finish
 * shuts the executor down. Removal marks matching unmitigated app threats as uninstalled, lifts
 * restrictions on the package and sends an uninstall event. Installation clears threats for
 * allow-listed apps and starts a scan whose mode depends on which statistics are collected.
 */
package com.prinevia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.prinevia.config.EntitlementFeature;
import com.prinevia.zdetection.SupportedFeatures;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.Threat.AppMitigationReason;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.threatstate.ThreatStateUpdater;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PackageAddedReceiver extends BroadcastReceiver {

    /**
     * Incremented in onReceive and decremented in dispatchIntent, both under the
     * PackageAddedReceiver.class lock; zero means no task is queued or running.
     */
    private int pendingTasks = 0;
    private ExecutorService executor;

    @Override
    public void onReceive(Context context, final Intent intent) {
        logInfo("onReceive: " + intent.getAction());
        if (intent.getAction() == null) {
            logInfo("Intent Action is null, ignoring");
            return;
        }
        if (ZDetection.isEmulator(context)) {
            logInfo("Device is emulator, ignoring");
            return;
        }

        if (!ZDetectionInternal.hasZDetectionStarted()) {
            logWarning("PackageAddedReceiver received intent but zdetection not yet started, ignoring");
            return;
        }

        // Process the intent inside ExecutorService!
        synchronized (PackageAddedReceiver.class) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            pendingTasks++;
            executor.submit(() -> dispatchIntent(intent, context));
        }
    }

    /**
     * Runs on the executor thread. Actions other than added, removed or fully removed, and a
     * removal that is part of an update, are only counted down.
     */
    private void dispatchIntent(Intent intent, Context context) {
        boolean shutdownExecutor;
        // Delegate call
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            handlePackageAdded(context, intent);
        } else if ((intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                || intent.getAction().equals(Intent.ACTION_PACKAGE_FULLY_REMOVED)) {
            // A REMOVED broadcast with EXTRA_REPLACING true belongs to an update and is skipped.
            // FULLY_REMOVED is handled regardless of that extra, so if both actions arrive for one
            // uninstall, the handler runs for each.
            handlePackageRemoved(context, intent);
        }

        // Counting down after the handlers means the executor shuts down only after the last
        // queued task. For example, two broadcasts make pendingTasks 2; the first task leaves 1,
        // and the second reaches 0, shuts the executor down and nulls it, so the next broadcast
        // creates a new one.
        synchronized (PackageAddedReceiver.class) {
            shutdownExecutor = --pendingTasks == 0;
            if (shutdownExecutor) {
                executor.shutdown();
                executor = null;
            }
        }
    }

    private void handlePackageRemoved(Context context, Intent intent) {
        logInfo("\tdoRemovedCheck: " + intent);

        // no valid intent data, no point to continue.
        if (intent == null || intent.getData() == null) {
            logInfo("\t\tIntent isn't valid. Ignoring.");
            return;
        }

        try {
            String packageName;
            Uri data = intent.getData();
            // The data URI of a package broadcast has the form package:name, so the
            // scheme-specific part is the package name.
            packageName = data.getEncodedSchemeSpecificPart();

            logInfo("\t\tRemoved package: package=" + packageName);

            boolean result = false;
            // check the threat log to see if the app was mitigated
            List<Threat> threatLog = ThreatUtil.getAllAppThreats();

            logInfo("\t\tThreat Log: count=" + threatLog.size());

            // Only unmitigated threats for this package are marked. Those whose malware path lies
            // in the download directory are left as they are.
            for (Threat threat : threatLog) {
                if (!threat.isMitigated() && TextUtils.equals(threat.getPackageName(), packageName)) {
                    if (!ApkUtil.isInDownloadDirectory(threat.getMalwarePath())) {
                        ScanFile scanFile = new ScanFile(threat.getMalwarePath());
                        scanFile.setPackageName(threat.getPackageName());
                        scanFile.saveScanTime(context, -1L);
                        logInfo("\t\t\tUninstalled an app in the app list event! : " + threat.getPackageName());
                        threat.setAppMitigated(context, AppMitigationReason.UNINSTALLED);
                        result = true;
                    }
                }
            }
            // The state refresh and the three allow/enable calls run only when at least one threat
            // was marked. Uninstalling an app with no open threat leaves those settings untouched.
            if (result) {
                ThreatStateUpdater.update(context);
                KnoxManager.allowPackageTraffic(context, packageName);
                KnoxManager.allowApp(context, packageName);
                KnoxManager.enableApp(context, packageName);
            }

            // The app-risk manager is told only when an auth token exists, while the uninstall
            // event below is sent either way.
            if (ZDetectionInternal.hasAuthToken(context)) {
                ZDetectionInternal.getAppRiskManager(context).packageRemoved(packageName);
            }

            notifyAppUninstalled(packageName);

        } catch (Exception e) {
            // Any failure is logged and swallowed, so dispatchIntent still reaches its countdown.
            logWarning("\tException while handling removed package: " + e);
        }

    }

    private void notifyAppUninstalled(String packageName) {
        ZipsZcloud.zIPSEvent zipsEvent = ZipsZcloud.zIPSEvent.newBuilder().
                setAppUninstalled(ZipsZcloud.zEventAppUninstalled.newBuilder().setPackageName(packageName).build()).build();
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_APP_UNINSTALLED, zipsEvent);
    }

    private void handlePackageAdded(Context context, Intent intent) {
        try {
            // EXTRA_UID falls back to -1 when absent. A null or empty package array is treated as
            // nothing to scan, and when one UID owns several packages, all of them are passed on.
            int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
            logInfo("\tdoAddedCheck: " + intent);
            String[] packages = context.getPackageManager().getPackagesForUid(uid);
            if ((packages != null) && (packages.length > 0)) {
                List<String> list = new ArrayList<>();
                Collections.addAll(list, packages);
                // schedule this list for scanning
                scanNewPackages(context, list);
            }
        } catch (Exception e) {
            // Catching here likewise keeps the countdown in dispatchIntent reachable.
            logWarning("\tException while handling added package: " + e);
        }
    }

    public void scanNewPackages(final Context context, final List<String> packageNames) {
        // Null or empty input returns before any request is built, threat records are touched, or
        // the threat state is refreshed.
        if ((packageNames == null) || (packageNames.size() <= 0)) {
            return;
        }

        MalwareScanner.ScanRequest scanRequest = MalwareScanner.newRequest(context);

       boolean scan = false;

        // When suspected-APK statistics are collected, local mode is chosen if the block flag or
        // the local-only entitlement is set. Otherwise filter mode with its URL is used where
        // supported, and ZBLB mode where it is not.
        if (ZipsStatistics.getInstance(context).getCollectStat(ThreatType.APK_SUSPECTED)) {
            if (ZipsStatistics.getBooleanStat("STAT_BLOCK_ZBLB_SCAN", false)
                    || ZDetectionInternal.isEntitlementEnabled(EntitlementFeature.RUN_APP_SCAN_LOCAL_ONLY)) {
                scanRequest.setMode(MalwareScanner.ScanMode.LOCAL);
            } else {
                if (SupportedFeatures.isSupported(SupportedFeatures.FEATURE.FILTER_SCAN)) {
                    scanRequest.setFilterUrl(ZDetectionUrls.getUrl("FILTER_SCAN_URL"));
                    scanRequest.setMode(MalwareScanner.ScanMode.FILTER);
                } else {
                    scanRequest.setMode(MalwareScanner.ScanMode.ZBLB);
                }
            }
            scan = true;
        }


        // setMode is called again here, so SIDE_LOADED overrides whichever mode was chosen above.
        // If neither statistic is collected, scan stays false and no scan starts, though the
        // per-package cleanup below still runs.
        if (ZipsStatistics.getInstance(context).getCollectStat(ThreatType.SIDELOADED_APP)) {
            scanRequest.setMode(MalwareScanner.ScanMode.SIDE_LOADED);
            scan = true;
        }


        logInfo("\t\tScanning newly added package(s): " + packageNames.size());

        for (String packageName : packageNames) {
            try {
                // A package that can no longer be resolved throws before being added to the
                // request, so it is logged and skipped.
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
                scanRequest.addPackage(packageName);
                logInfo("\t\tPackage: " + packageName);
                logInfo("\t\tPath: " + applicationInfo.publicSourceDir);
                // For an allow-listed path that is not also block-listed, the package's active
                // suspected and side-loaded threats are marked not malicious and then deleted.
                if (ZDetectionInternal.isAppWhiteListed(applicationInfo.publicSourceDir)
                        && !ZDetectionInternal.isAppBlackListed(applicationInfo.publicSourceDir)) {
                    List<Threat> threatLog = ThreatUtil.getActiveThreats(
                            Arrays.asList(new ThreatType[]{ThreatType.APK_SUSPECTED, ThreatType.SIDELOADED_APP}));
                    for (Threat item : threatLog) {
                        if (TextUtils.equals(item.getPackageName(), packageName)) {
                            item.setAppMitigated(context, AppMitigationReason.NOT_MALICIOUS);
                            ThreatUtil.deleteThreat(context, item);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException npe) {
                logInfo("\tException: " + npe);
            }
        }

        // Runs whether or not a scan follows, so the deletions above take effect immediately.
        ThreatStateUpdater.update(context);

        if (scan) {
            scanRequest.setCallback(new MalwareScanCallback() {
                @Override
                public void onScanComplete() {
                    logInfo("\tonScanComplete()");
                    for (String packageName : packageNames) {
                        // Packages are reported as installed only after the scan completes. On a
                        // scan error, none of them is reported.
                        ZDetectionInternal.getAppRiskManager(context).packageInstalled(packageName);
                    }
                    // Reset the last scan date
                    if (ZipsStatistics.getLStat("STAT_MALWARE_DATE") > 0) {
                        ZipsStatistics.setStat("STAT_MALWARE_DATE", System.currentTimeMillis());
                    }
                }

                @Override
                public void onScanError(Exception e) {
                    logInfo("\tonScanError(): " + e);
                }

                @Override
                public void onMaliciousApp(MaliciousAppInfo maliciousAppInfo) {

                }

                @Override
                public void onScanProgress(int i, String s) {

                }

                @Override
                public void onScanStart(int i) {

                }
            });
            // build and start run only when at least one scan mode was set above.
            scanRequest.build().start();
        }
    }
    static void logInfo(String buffer) {
        ZLog.i("PackageAddedReceiver: " + buffer);
    }

    static void logWarning(String buffer) {
        ZLog.w("PackageAddedReceiver: " + buffer);
    }

}
