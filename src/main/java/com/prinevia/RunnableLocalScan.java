/*
 * Decides whether one app needs a native scan, runs it, and reports to a ScanListener. scanApp
 * returns early when the file is missing or whitelisted but not blacklisted. It also returns early
 * when the app has no locally detected threat, is not due, and its stored scan time is no older
 * than each of three download-date statistics. Otherwise the native output is parsed, and malware
 * is reported through onMalwareFound; the scan time is saved whenever output came back. Errors
 * inside scanApp go to onError, and run still ends with onBatchComplete for the single app.
 */
package com.prinevia;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zips;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Scans a single APK locally through the native scanner.
 */
class RunnableLocalScan implements Runnable {
    private ScanFile app;
    private ScanListener listener;
    /**
     * When true, each scanApp call adds one to the global scanned-app count. Callers that count in
     * bulk turn it off through setCountScanned.
     */
    private boolean countScanned = true;

    RunnableLocalScan(ScanFile app, ScanListener listener) {
        this.app = app;
        this.listener = listener;
    }

    private static void logLocal(String msg) {
        ZLog.i("RunnableLocalScan: " + msg);
    }

    @Override
    public void run() {
        try {
            logLocal("LocalTime["+ hashCode() + "]: " + app.getPackageName() + " : " + app.getPath());
            long startTime = System.currentTimeMillis();

            scanApp(app);

            long endTime = System.currentTimeMillis();
            logLocal("LocalTime["+ hashCode() + "]: " + TimeUnit.MILLISECONDS.toSeconds(endTime-startTime) + " seconds");

            List<ScanFile> singleApp = new ArrayList<>();
            singleApp.add(app);
            // Reached even when scanApp returned early or reported an error, so every run ends
            // here unless an earlier step throws.
            listener.onBatchComplete(singleApp);
        } catch (Exception e) {
            ZDetectionInternal.getDebugLogger().logScanEvent("Local: exception=" + app.getName() + " - " + e);
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    /**
     * Returns this so the call can be chained before run, as RunnableFilterScan does.
     */
    RunnableLocalScan setCountScanned(boolean countScanned) {
        this.countScanned = countScanned;
        return this;
    }

    private void scanApp(ScanFile file) {
        logLocal("scanLocal: " + file.toString());

        // Counted before any early return, so missing, whitelisted and skipped files are counted
        // too.
        if (countScanned) Zips.addScannedAppCount(1);

        boolean foundExistingThreat = false;

        // Only an active APK_SUSPECTED threat that was detected locally forces a rescan; other
        // existing threats do not.
        Threat existingThreat = ThreatUtil.getActiveAppThreat(file.getPackageName(), ThreatType.APK_SUSPECTED);
        if (existingThreat != null && existingThreat.getDetectedLocally()) {
            logLocal("\texisting local detected threat: " + existingThreat);
            foundExistingThreat = true;
        }

        try {
            if (!file.exists()) {
                logLocal("\t" + file.getPath() + " does not exist. Not scanning.");
                return;
            }

            if (file.isWhiteListed() && !file.isBlackListed()) {
                logLocal("\t" + file.getPath() + " is white listed. No need to check.");
                return;
            }

            // The scan is skipped only when every condition holds. Example: with a scan time of
            // 1000 and whitelist, cogito and zblb dates of 900, 950 and 1000, the scan is skipped;
            // any one date of 1001 forces a rescan, because it is later than the scan time.
            if (!foundExistingThreat
                    && !file.needsScan(ZDetectionInternal.getAppContext())
                    && ZipsStatistics.getLStat("STAT_WHITELIST_DOWNLOAD_DATE")   <= file.getScanTime(ZDetectionInternal.getAppContext())
                    && ZipsStatistics.getLStat("STAT_COGITO_DOWNLOAD_DATE") <= file.getScanTime(ZDetectionInternal.getAppContext())
                    && ZipsStatistics.getLStat("STAT_ZBLB_DOWNLOAD_DATE") <= file.getScanTime(ZDetectionInternal.getAppContext())) {
                logLocal("\tScan is not needed... bypassing.");
                return;
            }

            logLocal("\tCalling Local scan native..");
            byte[] apkData;
            // The class lock lets only one instance at a time, across all threads, call the native
            // scanner.
            synchronized (RunnableLocalScan.class) {
                apkData = Zips.scanApk(file.getPath());
            }
            // A null result saves no scan time, so the app stays due for a later scan.
            if (apkData != null) {
                ApkInfo apkInfo = ApkInfo.parse(apkData);
                if (apkInfo.isMalware()) {
                    logLocal("\tFound a malicious APK: " + file.getPath());
                    String apkSource = ApkUtil.getApkSource(file);
                    logLocal("\tpackage: " + file.getPackageName());
                    logLocal("\tsource: " + apkSource);
                    MaliciousAppInfo malInfo = MaliciousAppInfo.newBuilder()
                            .setAppName(file.getLabel())
                            .setAppPath(file.getPath())
                            .setMalwareName(apkInfo.getMalwareName())
                            .setPackageName(file.getPackageName())
                            .setApkHash(apkInfo.getApkHash())
                            .setApkSource(apkSource)
                            .setAppRiskScale(apkInfo.getRiskScale())
                            .setDetectedLocally(true)
                            .createMaliciousAppInfo();
                    if (listener != null) {
                        listener.onMalwareFound(malInfo);
                    }
                }
                // Saved for clean and malicious results alike.
                file.saveScanTime(ZDetectionInternal.getAppContext(), System.currentTimeMillis());
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(e);
            }
        }
    }
}
