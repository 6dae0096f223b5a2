/*
 * Makes one scan decision for a single ScanFile. If the file needs scanning, it sends a ZBLB event
 * carrying the file path to the cloud layer and stamps a new scan time; otherwise it logs a
 * bypass. It can also add to the scanned-app count, and when a listener is given it reports the
 * file back as a one-item batch in both cases.
 */
package com.prinevia;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

class ZblbScanRunnable implements Runnable {
    private ScanFile scanFile;
    private ScanListener callback;
    /**
     * Defaults to counting; setCountScan(false) keeps this run out of the scanned-app count.
     */
    private boolean countScan = true;

    ZblbScanRunnable(ScanFile scanFile) {
        this(scanFile, null);
    }

    ZblbScanRunnable(ScanFile scanFile, ScanListener callback) {
        this.scanFile = scanFile;
        this.callback = callback;
    }

    private static void log(String aNotice) {
        ZLog.i("RunnableZBLBScan: " + aNotice);
    }

    @Override
    public void run() {
        log("run(): " + scanFile.toString());
        log("ZBLBTime[" + hashCode() + "]: " + scanFile.getPackageName() + " : " + scanFile.getPath());
        final long time1 = System.currentTimeMillis();

        if (countScan) {
            Zips.addScannedAppCount(1);
        }

        // The two extra date checks repeat comparisons inside needsScan, but they also apply when
        // the file no longer exists, where needsScan alone returns false.
        if (scanFile.needsScan(ZDetectionInternal.getAppContext()) ||
                ZipsStatistics.getLStat("STAT_COGITO_DOWNLOAD_DATE") > scanFile.getScanTime(ZDetectionInternal.getAppContext()) ||
                ZipsStatistics.getLStat("STAT_ZBLB_DOWNLOAD_DATE") > scanFile.getScanTime(ZDetectionInternal.getAppContext())) {
            ZDetectionInternal.getDebugLogger().logScanEvent("ZBLB: " + scanFile.getPackageName() + " - true");
            ZipsInternal.zEventZBLB.Builder event = ZipsInternal.zEventZBLB.newBuilder();
            event.setTimestamp(System.currentTimeMillis());
            event.addApksList(scanFile.getPath());

            ZipsInternal.zIPSEvent mlaEvent = ZipsInternal.zIPSEvent.newBuilder().setActionZBLB(event).build();
            Zcloud.notifyZipsEvent(ZipsInternal.zips_event_names.EVENT_ZBLB, mlaEvent);

            // Saving the time after sending means later runs skip this file until one of the
            // compared dates moves past it.
            scanFile.saveScanTime(ZDetectionInternal.getAppContext(), System.currentTimeMillis());
        } else {
            log("\tScan is not needed. Bypassing.");
            ZDetectionInternal.getDebugLogger().logScanEvent("ZBLB: " + scanFile.getPackageName() + " - false");
        }

        final long time2 = System.currentTimeMillis();
        log("ZBLBTime[" + hashCode() + "]: " + TimeUnit.MILLISECONDS.toSeconds(time2 - time1) + " seconds");

        // The callback fires for both scanned and bypassed files, always with a list of exactly
        // one.
        if (callback != null) {
            final List<ScanFile> scanned = new ArrayList<>();
            scanned.add(scanFile);
            callback.onBatchComplete(scanned);
        }
    }

    /**
     * Returns this so the setting can be chained onto construction.
     */
    ZblbScanRunnable setCountScan(boolean b) {
        countScan = b;
        return this;
    }
}
