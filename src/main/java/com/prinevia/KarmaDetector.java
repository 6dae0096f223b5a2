package com.prinevia;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.Date;
import java.util.UUID;

/**
 * Detects rogue access points by having a WifiDecoyTask probe for a decoy network name, then
 * reports nearby and connected rogues as threat events. The detection state is static, so all
 * instances share one running task and one throttle time.
 */
public class KarmaDetector {

    /**
     * Millisecond timestamp that throttles runDetection. A value of 0 means no completed run, so
     * the next check passes.
     */
    private static long lastDetectTime = 0L;
    private static WifiDecoyTask detectTask = null;
    private final Context context;
    private final WifiManager wifiManager;

    /**
     * Guards detectTask and lastDetectTime in runDetection across every instance, since both
     * fields are static.
     */
    private static final Object lock = new Object();

    public KarmaDetector(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static long getLastDetectTime() {
        return lastDetectTime;
    }

    private static void log(String message) {
        ZLog.i("KarmaDetect", message);
    }

    /**
     * Get the decoy network name or generate a new one.
     * @return decoy network name.
     */
    private String getDecoyNetworkName() {
        log("getDecoyNetworkName: ");
        final SharedPreferences preferences = context.getSharedPreferences("KARMA_DETECT_PREFS", Context.MODE_PRIVATE);
        String decoyNetworkName = preferences.getString("KARMA_DETECT_PREF_DECOY_NETWORK_NAME", "");
        // The name persists in preferences and is reused until removeDecoyNetwork clears it to "".
        // The next call then generates a new one.
        if (TextUtils.isEmpty(decoyNetworkName)) {
            // Date.toString() has one-second resolution, so two generations within the same second
            // give the same name.
            final String seed = new Date().toString();
            // derive the network name from a UUID of the current date.
            decoyNetworkName = UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "");
            // A UUID string without dashes is always 32 hex characters, so this branch always runs
            // and the kept name is the last 17 characters.
            if (decoyNetworkName.length() > 16)
                decoyNetworkName = decoyNetworkName.substring(15); // drop the first 15 characters.
            preferences.edit().putString("KARMA_DETECT_PREF_DECOY_NETWORK_NAME", decoyNetworkName).apply();
            log("\tGenerated new: " + decoyNetworkName);
        } else {
            log("\tUsing existing: " + decoyNetworkName);
        }
        return decoyNetworkName;
    }

    /**
     * Helper method to check the Current Wi-Fi connection
     * See if we're connected to the device using the SSID or BSSID.
     *
     * @return true if we are connected.. false if not.
     */
    private boolean isConnectedToRogueAp(ScanOutcome outcome) {
        boolean is_connected_to_rogue = false;
        if (WifiHelper.isWifiConnected(context)) {
            final String CurrentSSID = WifiHelper.getCurrentSSID(context);
            final String CurrentBSSID = WifiHelper.getCurrentBSSID(context);
            final String decoyNetwork = getDecoyNetworkName();

            log("\tCurrentSSID: "+CurrentSSID);
            log("\tCurrentBSSID: "+CurrentBSSID);
            log("\tdecoyNetwork: "+decoyNetwork);

            /*
             * check if we are connected to the decoy network or...
             * By SSID
             */
            if (!TextUtils.isEmpty(decoyNetwork)) {
                // SSIDs are compared ignoring case here, while getBssidForSsid matches the decoy
                // SSID exactly.
                if (!TextUtils.isEmpty(CurrentSSID) && !TextUtils.isEmpty(decoyNetwork) && TextUtils.equals(CurrentSSID.toLowerCase(), decoyNetwork.toLowerCase())) {
                    log("\tConnected to decoy SSID!");
                    return true;
                }

                //  by BSSID
                final String decoyBSSID = outcome.getBssidForSsid(decoyNetwork);
                log("\tdecoyBSSID: "+decoyBSSID);
                // getBssidForSsid returns "" when no scan result carries the decoy SSID, and that
                // skips this check.
                if (!TextUtils.isEmpty(CurrentBSSID) && !TextUtils.isEmpty(decoyBSSID) &&
                        TextUtils.equals(CurrentBSSID.toLowerCase(), decoyBSSID.toLowerCase()))
                {
                    log("\tDecoy BSSID is the same as our BSSID!");
                    return true;
                }
            }

            // if it's one of the known rogue BSSID's?
            if (CurrentBSSID != null) {
                // NOTE: we purposely left off the last digits on purpose.
                if (
                        CurrentBSSID.startsWith("00:11:22") ||
                                CurrentBSSID.startsWith("02:13:37") ||
                                CurrentBSSID.startsWith("0:13:37") ||
                                CurrentBSSID.startsWith("00:13:37") ||
                                CurrentBSSID.startsWith("00:c0:ca")
                ) {
                    // These prefixes match case-sensitively, so a BSSID reported in uppercase
                    // letters does not match the last prefix.
                    return true;
                }
            }
        }

        return is_connected_to_rogue;
    }

    /**
     * Runs when the detection task finishes. NONE and EMPTY_SCAN_LIST count as a completed run,
     * CANT_CREATE_DECOY_NETWORK only checks the current connection, and any other status clears
     * the throttle.
     */
    private final WifiDecoyTask.ResultListener resultCallback = new WifiDecoyTask.ResultListener() {
        @Override
        public void onResult(ScanOutcome outcome) {
            log("onResult(): " + outcome.toString());

            switch (outcome.status) {
                case NONE:
                case EMPTY_SCAN_LIST:
                    // Recording the finish time makes the 5-second throttle count from the end of
                    // the run, not its start.
                    lastDetectTime = System.currentTimeMillis();
                    /*
                     * we detected some rogue access points that we might want to notify for?
                     * If we are also connected to a rogue network, notify that too.
                     */

                    if (outcome.hasResults()){
                        log("\tDetected a nearby Rogue Access Point.");
                        notifyNearbyRogues(outcome);
                    }

                    // Only the last reported BSSID is remembered. Staying on or reconnecting to
                    // that access point reports nothing, while moving to a different rogue BSSID
                    // reports again.
                    if (isConnectedToRogueAp(outcome)) {
                        log("\tConnected to a Rogue Access Point.");

                        // have we already notified this rogue netowrk?
                        if (TextUtils.equals(
                                WifiHelper.getCurrentBSSID(context).toUpperCase(),
                                ZipsStatistics.getStat(KarmaDetector.CallbackInfoKeys.STAT_ROGUE_CONNECTED_WIFI_BSSID).toUpperCase()
                        )) {
                            log("\tBypassing the CONNECTED notification since we already detected and reported: " + ZipsStatistics.getStat(KarmaDetector.CallbackInfoKeys.STAT_ROGUE_CONNECTED_WIFI_BSSID));
                            return;
                        }

                        // notifyConnectedRogueAp marks the BSSID as reported unless it is
                        // whitelisted. The event carries the current connection's details.
                        notifyConnectedRogueAp(WifiHelper.getCurrentBSSID(context), WifiHelper.getCurrentSSID(context), wifiManager.getConnectionInfo().getFrequency());
                    }

                    break;
                // An error outcome is built without results. In this branch no nearby rogues are
                // reported, and a connected event uses the current connection's details.
                case CANT_CREATE_DECOY_NETWORK:
                    // still record the detection time.
                    lastDetectTime = System.currentTimeMillis();

                    // however, if we detect that we are connecting to one of the decoy networks..
                    if (isConnectedToRogueAp(outcome)){
                        log("\tConnected to a Rogue Access Point.");
                        // have we already notified this rogue netowrk?
                        if (TextUtils.equals(
                                WifiHelper.getCurrentBSSID(context).toUpperCase(),
                                ZipsStatistics.getStat(KarmaDetector.CallbackInfoKeys.STAT_ROGUE_CONNECTED_WIFI_BSSID).toUpperCase()
                        )) {
                            log("\tBypassing the CONNECTED notification since we already detected and reported: " + ZipsStatistics.getStat(KarmaDetector.CallbackInfoKeys.STAT_ROGUE_CONNECTED_WIFI_BSSID));
                            return;
                        }

                        // notifyConnectedRogueAp marks the BSSID as reported unless it is whitelisted.
                        notifyConnectedRogueAp(WifiHelper.getCurrentBSSID(context), WifiHelper.getCurrentSSID(context), wifiManager.getConnectionInfo().getFrequency());
                    }
                    break;
                // Clearing the time lets the next non-forced runDetection start at once instead of
                // waiting 5 seconds.
                default:
                    // other errors: reset the last detect time.
                    lastDetectTime = 0;
                    break;
            }
        }
    };

    /**
     * Remove the network configuration for the decoy network.
     */
    public void removeDecoyNetwork() {
        log("removeDecoyNetwork()");
        // Built with a null listener only to look up the decoy network id; this task is not
        // executed.
        final WifiDecoyTask task = new WifiDecoyTask(context, getDecoyNetworkName(), null);
        final int netId = task.getDecoyNetworkId();
        // A negative id means there is no saved decoy network.
        if (netId >= 0) {
            if (wifiManager.removeNetwork(netId)) {
                log("\tRemoved Network: " + netId);
                // flush the decoy network name so we don't use it again.
                final SharedPreferences preferences = context.getSharedPreferences("KARMA_DETECT_PREFS", Context.MODE_PRIVATE);
                // Cleared only after a successful removal, so a failed removal keeps the same name
                // for the next attempt.
                preferences.edit().putString("KARMA_DETECT_PREF_DECOY_NETWORK_NAME", "").apply();
                wifiManager.saveConfiguration();
            } else {
                log("\tRemoved Network Failed: " + netId);
            }
        }
    }

    /**
     * Detect for Rogue APs.
     *
     * @param force true or false if we should bypass the last detect time.
     * @return true if the task was started.. false if not.
     */
    public boolean runDetection(boolean force) {
        // force skips only the 5-second throttle. The download, login, running-task and Wi-Fi
        // checks always apply, in this order.
        log("detect(" + force + ")");
        synchronized (lock) {

            if (ZipsStatistics.getLStat(TaskInfoKeys.STAT_TRM_DOWNLOAD_DATE) <= 0) {
                log("\tTRM is not downloaded yet.. Do not run check.");
                return false;
            }

            if (!ZDetectionInternal.isLoggedIn()) {
                log("\tNot logged in yet. Do not run check.");
                return false;
            }

            // is the task running currently?
            if ((detectTask != null) && (detectTask.getStatus() == AsyncTask.Status.RUNNING || detectTask.getStatus() == AsyncTask.Status.PENDING)) {
                // Only a RUNNING or PENDING task blocks; a FINISHED one lets a new task start.
                log("\tdetection task is running already..");
                return false;
            }

            // is WiFi enabled?
            if (!WifiHelper.isWifiEnabled(context)) {
                log("WiFI is not enabled, can't start ...");
                return false;
            }

            // have we ran the detection task lately?
            if (!force && (System.currentTimeMillis() - getLastDetectTime()) <= 5 * 1000) {
                // For example, a run that finished at t=10000 ms blocks non-forced calls through
                // t=15000 ms, and the call at t=15001 ms proceeds.
                log("\tDetection task ran less than 5 seconds ago. Bypassing this.");
                return false;
            }

            // start the task
            log("\tStarting detection task.");

            // Set before the task starts so that calls made while it is queued are also throttled.
            // onResult overwrites it when the run ends.
            lastDetectTime = System.currentTimeMillis();

            // A new task instance is needed for each run, because an AsyncTask can execute only
            // once.
            detectTask = new WifiDecoyTask(context, getDecoyNetworkName(), resultCallback);
            detectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
    }

    /**
     * Create and notify a Log Event via ZCLOUD for the Rogue network we are
     * currently CONNECTED to.
     *
     * @param BSSID         the BSSID
     * @param SSID          the SSID
     * @param frequency     the frequency
     */
    private void notifyConnectedRogueAp(String BSSID, String SSID, int frequency) {

        log("notifyZCloudConnected()");

        String bssidForWhitelist = "";// BSSID is only used for the whitelist check when location is enabled.
        // Without location enabled the BSSID is passed as empty, which leaves the SSID as the only
        // network identifier given to the whitelist check.
        if(ZDetectionInternal.isLocationEnabled(context)){
            bssidForWhitelist = BSSID;
        }

        // A whitelisted network produces no event and is not stored as reported.
        if(Zips.isNetworkWhitelisted(bssidForWhitelist, SSID, ThreatType.ROGUE_ACCESS_POINT.getValue())){
            log("Network is whitelisted for threat: " + ThreatType.ROGUE_ACCESS_POINT.name());
            return;
        }

        // mark as notified..
        ZipsStatistics.setStat(CallbackInfoKeys.STAT_ROGUE_CONNECTED_WIFI_BSSID, BSSID);

        final ZipsZcloud.zEventThreatDetected event = ZipsZcloud.zEventThreatDetected
                .newBuilder()
                .setType(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT)
                .setRogueAccessPoint(ZipsZcloud.AccessPointEntry
                                .newBuilder()
                                .setBSSID(BSSID)
                                .setSSID(SSID)
                                .setFrequency(frequency)
                                .build()
                )
                .build();

        final ZipsZcloud.zIPSEvent zEvent = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(event).build();

        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED,zEvent);
    }

    /**
     * Notify Engine when it detects a nearby rogue network via the ZCloud API.
     */
    private void notifyNearbyRogues(ScanOutcome outcome) {
        // Stored BSSIDs form a comma-terminated list; for example "A,B," plus a new C becomes
        // "A,B,C,". The list is only appended to here.
        boolean notified = false;

        // STAT_ROGUE_NEARBY_WIFI_BSSID is a string of the BSSID's that we have already notified for
        final String BSSIDs = ZipsStatistics.getStat(KarmaDetector.CallbackInfoKeys.STAT_ROGUE_NEARBY_WIFI_BSSID);
        final StringBuilder builder = new StringBuilder();
        // Only notify on scan results that we have not notified before.
        for (ScanResult scanResult : outcome.getResults()) {

          String bssidForWhitelist = "";// BSSID is only used for the whitelist check when location is enabled.
          if(ZDetectionInternal.isLocationEnabled(context)){
            bssidForWhitelist = scanResult.BSSID;
          }

            // Whitelisted results are not added to the stored list, so they are checked again on
            // every scan.
            if(Zips.isNetworkWhitelisted(bssidForWhitelist, scanResult.SSID, ThreatType.ROGUE_ACCESS_POINT_NEARBY.getValue())){
                log("Network is whitelisted for threat: " + ThreatType.ROGUE_ACCESS_POINT_NEARBY.name());
                continue;
            }

            // This is a substring test against the stored list only. Results added earlier in this
            // loop are not in it, so a BSSID that appears twice in one scan is reported twice.
            if (!BSSIDs.contains(scanResult.BSSID)) {
                builder.append(scanResult.BSSID).append(",");
                notified = true;

                log("\tNotify: " + scanResult.BSSID);

                ZipsZcloud.zEventThreatDetected event = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY)
                        .setRogueAccessPoint(ZipsZcloud.AccessPointEntry
                                .newBuilder()
                                .setBSSID(scanResult.BSSID)
                                .setSSID(scanResult.SSID)
                                .setFrequency(scanResult.frequency).build()
                        ).build();

                ZipsZcloud.zIPSEvent zEvent = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(event).build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, zEvent);

            } else {
                log("\tAlready notified: " + scanResult.BSSID);
            }
        }

        // if we are actually notifying about new networks..
        if (notified) {
            // Written once after the loop, and only when something new was reported.
            ZipsStatistics.setStat(CallbackInfoKeys.STAT_ROGUE_NEARBY_WIFI_BSSID, BSSIDs + builder.toString());
        }
    }

    /**
     * The connected key holds a single BSSID, which is replaced on each new connected report.
     */
    private abstract class CallbackInfoKeys {
        /**
         * a string of rogue BSSIDs that we have already notified for
         * format of value:  BSSID  + "," + BSSID + "," ...
         */
        static final String STAT_ROGUE_NEARBY_WIFI_BSSID = "STAT_ROGUE_NEARBY_WIFI_BSSID";

        /**
         * String of the rogue BSSID we are currently connected too.
         * format of value:  BSSID
         */
        static final String STAT_ROGUE_CONNECTED_WIFI_BSSID = "STAT_ROGUE_CONNECTED_WIFI_BSSID";
    }

    private abstract class TaskInfoKeys {
        static final String STAT_TRM_DOWNLOAD_DATE  = "STAT_TRM_DOWNLOAD_DATE";
    }
}
