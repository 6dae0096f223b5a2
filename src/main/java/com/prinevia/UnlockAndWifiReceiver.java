/*
 * Reacts to unlock, Wi-Fi state, connectivity and proxy-change broadcasts by running security
 * checks and reporting to Zcloud. onReceive drops intents with no action, intents received on an
 * emulator, and intents that arrive before detection has started. It then queues one task through
 * DetectionLoginManager rather than running the checks inline. That task calls checkUserPresent,
 * checkWifiState and checkProxyChange for every intent, each of which decides from the action
 * whether to act, and then refreshes the phishing database.
 */
package com.prinevia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.internal.DetectionLoginManager;
import com.prinevia.zdetection.internal.TRApi;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.PasscodeEnabled;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.UserPresentDeviceCheck;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.UserPresentVulnerabilityCheck;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.WifiVulnerabilityCheck;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

public class UnlockAndWifiReceiver extends BroadcastReceiver {
    public UnlockAndWifiReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        log("onReceive: intent=" + intent + " hashCode=" + hashCode());

        if (intent.getAction() == null) {
            log("Intent action is null, ignoring");
            return;
        }

        if (ZDetection.isEmulator(context)) {
            log("Device is emulator, ignoring");
            return;
        }

        if (!ZDetectionInternal.hasZDetectionStarted()) {
            log("UnlockAndWifiReceiver received intent but zdetection not yet started, ignoring");
            return;
        }

        // A delay of 0 is requested, so the task is queued with no wait.
        DetectionLoginManager.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                log("check start.");
                // An exception in one step is logged and does not skip the later steps, including
                // updatePhishingDB.
                try {
                    checkUserPresent(context, intent);
                } catch(Exception e) { log("checkUserPresent failed: " + e); }
                try {
                    checkWifiState(context, intent);
                } catch(Exception e) { log("checkWifiState failed: " + e); }
                try {
                    checkProxyChange(context, intent);
                } catch(Exception e) { log("checkProxyChange failed: " + e); }
                try {
                    Zcloud.updatePhishingDB();
                } catch(Exception e) { log("updatePhishingDB failed: " + e); }
                log("check exit.");
            }
        }, 0);
    }

    /**
     * Prefixes every message with the class name and passes any arguments through to ZLog.i.
     */
    private static void log(String format, Object... args) {
        ZLog.i("UnlockAndWifiReceiver: " + format, args);
    }

    /**
     * Dispatches on the action. Wi-Fi state changes and unlocks start rogue access point
     * detection, and connectivity changes update Zcloud and TRApi. After that, for any action, a
     * connected Wi-Fi active network triggers the Wi-Fi vulnerability check.
     */
    private void checkWifiState(final Context context, final Intent intent) {
        if (intent.getAction() == null) {
            log("checkWifiStatus: action is null.");
            return;
        }

        if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

            // A missing extra counts as WIFI_STATE_UNKNOWN and falls into the logging branch, as
            // do the enabling and disabling transition states.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                log("\tRunning Rogue AP check since wifi enabled.");
                new KarmaDetector(context).runDetection(false);
            } else if (state == WifiManager.WIFI_STATE_DISABLED){
                log("\tWifi is now disabled. Resetting rogue AP BSSID.");
                ZipsStatistics.setStat("STAT_ROGUE_CONNECTED_WIFI_BSSID", "");
                ZipsStatistics.setStat("STAT_ROGUE_NEARBY_WIFI_BSSID", "");
            } else {
                log("\tUnknown State: " + intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
            }
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Zcloud receives the current connection type, SSID and BSSID on every connectivity
            // broadcast, whatever the network.
            Zcloud.setConnectionState(WifiHelper.getConnectionStateType(context), WifiHelper.getCurrentSSID(context), WifiHelper.getCurrentBSSID(context));
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            // Only a Wi-Fi network that is no longer connected reports a disconnect to
            // WifiTracker; changes on other network types skip this.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && !networkInfo.isConnected()) {
                WifiTracker.INSTANCE.onWifiDisconnected(context);
            }

            log("\t\tIncrease TR Activity for Wifi Connectivity Change");
            TRApi.onWifiChange(context);
        }
        // This is a separate if rather than part of the chain above, so an unlock also reruns
        // rogue detection alongside checkUserPresent.
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            new KarmaDetector(context).runDetection(false);
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return;
        }

        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected()){
            try {
                // Runs for every action while Wi-Fi is connected. A failure here is only printed.
                new WifiVulnerabilityCheck().check(context, null);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only PROXY_CHANGE_ACTION is handled, and only for networks not whitelisted for the
     * proxy-change threat. The host comes from the intent extras and, when it is not empty, is
     * reported as a threat event.
     */
    private void checkProxyChange(final Context context, final Intent intent) {
        if (intent.getAction() == null) {
            log("checkProxyChanged(): Intent action is null, ignoring");
            return;
        }

        log("Proxy changed event");

        if (intent.getAction().equals(android.net.Proxy.PROXY_CHANGE_ACTION)) {
            WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan != null ? wifiMan.getConnectionInfo() : null;

            // The BSSID is passed only while location is enabled. Otherwise it is empty, as it is
            // when there is no WifiInfo.
            String bssid = wifiInfo == null ? "" : ZDetectionInternal.isLocationEnabled(context) ? wifiInfo.getBSSID() : "";
            String ssid = wifiInfo == null ? "" : wifiInfo.getSSID();

            if (!Zips.isNetworkWhitelisted(bssid, ssid, ThreatType.PROXY_CHANGE.getValue())) {
                String host = "";
                Bundle extras = intent.getExtras();
                // Takes the host from the first extra that exposes a getHost() method.
                if (extras != null) for (String key : extras.keySet()) {
                    Object extra = extras.get(key);
                    // A reflection failure, or a getHost() that returns null so that toString
                    // throws, is swallowed and the next extra is tried. If no extra works, host
                    // stays empty.
                    if (extra != null) try {
                        Class<?> extraClass = extra.getClass();
                        host = extraClass.getMethod("getHost").invoke(extra).toString();
                        log("Proxy changed event", "host", host);
                        break;
                    } catch (Exception ignored) {}
                }
                if (!WifiTracker.isEmptyAddress(host)) {

                    // The threat event carries type PROXY_CHANGE with the new host as IpAfter. It
                    // is wrapped in a zIPSEvent and sent as EVENT_THREAT_DETECTED.
                    ZipsZcloud.zEventThreatDetected event = ZipsZcloud.zEventThreatDetected.newBuilder()
                      .setType(ZipsZcloud.threat_type.PROXY_CHANGE)
                      .setProxyConf(ZipsZcloud.zEventThreatDetected.IpAddressChange.newBuilder().setIpAfter(host))
                      .build();

                    ZipsZcloud.zIPSEvent zipsEvent = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(event).build();
                    Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, zipsEvent);
                }
            } else {
                log("Network is whitelisted for threat: " + ThreatType.PROXY_CHANGE.name());
            }
        }
    }

    /**
     * Acts only on ACTION_USER_PRESENT. The screen-on notice and the three checks share one try
     * block, so a failure skips the remaining checks but not the scan scheduling or activity
     * increase below.
     */
    private void checkUserPresent(final Context context, final Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            log("\tcheckUserPresent()");
            try {
                Zcloud.notifyScreenOn();
                new PasscodeEnabled().check(context, null);
                new UserPresentVulnerabilityCheck().check(context, null);
                new UserPresentDeviceCheck().check(context, null);
            } catch (Exception e) {
                log("\tException: e");
            }

            // Until the push token is recorded as registered, with false as the default, each
            // unlock schedules a scan check with no delay.
            if(!ZipsStatistics.getBooleanStat("STAT_PUSH_TOKEN_REGISTERED_V2", false)) {
                log("\t\tReading commands URL on user active.");
                DetectionLoginManager.getInstance().scheduleScanCheck(0L);
            }

            log("\t\tIncrease TR Activity for User Present");
            TRApi.increaseActivityForLatest(context, TRApi.ACTIVITY_MAX);
        }
    }
}
