/*
 * Gathers Wi-Fi scan results and saved network configurations and tests them against a caller's
 * criteria. The public check and search methods hand their work to the ThreadingHelper background
 * thread. There, getScanResults starts a scan and blocks for up to 15 seconds waiting for the
 * results broadcast. Each result is then passed to a filter or matched against a BSSID or SSID,
 * and the outcome is reported through a callback, where null means nothing was found or available.
 * hasScanPermissions gates the filter path by Android version, and the isWifiProtected overloads
 * inspect the security data of a single result or configuration.
 */
package com.prinevia.zdetection.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WifiSearcher {
    /**
     * Taken from the application context in the constructor and reused for starting scans and
     * reading results.
     */
    private final WifiManager wifiManager;
    private final Context context;

    public WifiSearcher(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Before API 23 (M) there are no runtime permissions, so every permission counts as granted.
     * From API 23 on, the answer comes from checkSelfPermission.
     */
    private boolean hasPermission(String permission) {
        boolean result = true;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            if( context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED ) {
                result = false;
            }
        }

        logInfo("hasPermission: " + permission + " = " + result);

        return result;
    }

    private static void logInfo(String text) {
        ZLog.i("WifiSearcher", text);
    }

    public boolean hasScanPermissions() {
        logInfo("hasScanPermissions: " + Build.VERSION.SDK_INT);


        // Below API 25 (N_MR1) no permission check is made at all.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 ) {
            logInfo("hasPermission: true");
            return true;
        }
        else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 ) {
            // On API 25 to 27 this fails only when all three permissions are missing, so any
            // single one of them is enough.
            if( !hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    && !hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    && !hasPermission(android.Manifest.permission.CHANGE_WIFI_STATE) )
            {
                return false;
            }
        }
        else if( Build.VERSION.SDK_INT == Build.VERSION_CODES.P ) {
            // On API 28 a location permission (fine or coarse) is required, and CHANGE_WIFI_STATE
            // is required as well.
            if( (!hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    && !hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)) ||
                    !hasPermission(android.Manifest.permission.CHANGE_WIFI_STATE) )
            {
                return false;
            }
        }
        else {
            // On API 29 and above coarse location no longer counts: fine location and
            // CHANGE_WIFI_STATE are both required.
            if( !hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    || !hasPermission(android.Manifest.permission.CHANGE_WIFI_STATE) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Blocks the calling thread for up to 15 seconds while waiting for a scan, which is why the
     * callback-based methods call it from background tasks. The list it returns is newly built for
     * the caller.
     */
    private List<ScanResult> getScanResults() {
        logInfo("getScanResults");
        // Starts closed, so block waits until the receiver opens it or the timeout expires.
        final ConditionVariable condition = new ConditionVariable(false);
        boolean success;
        List<ScanResult> results = new ArrayList<>();
        // Filled on the broadcast thread and read after the wait, so both sides synchronize on it.
        final List<ScanResult> received = new ArrayList<>();

        // Attempt to perform a scan...
        success = wifiManager.startScan();

        // If we failed to scan, return the list manually...
        if(success) {
            logInfo("\tScanning ...");

            /**
             * Create a receiver that will validate the networks and report the results.
             */
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    logInfo("onReceive(): " + intent);

                    // Check if we can get a list, then add all the results.
                    // Else, report and continue normally...
                    try {
                        if (wifiManager.getScanResults() != null) {
                            // An empty result list leaves the condition closed. The wait then
                            // continues until a later broadcast carries results or the 15 seconds
                            // run out.
                            if (wifiManager.getScanResults().size() > 0) {
                                synchronized (received) {
                                    received.addAll(wifiManager.getScanResults());
                                }
                                condition.open();
                            }
                        }
                    } catch (Exception e) {
                        logInfo("\tException: " + e);
                        // Opening on failure ends the wait early, and received keeps whatever it
                        // held, possibly nothing.
                        condition.open();
                    }
                }
            };

            // Build the Filter to listen for the scan results broadcast.
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

            // Listen to the broadcast and continue...
            // We have a 15 second timeout to avoid hanging.
            context.getApplicationContext().registerReceiver(receiver, filter);
            // Returns when the condition opens or after 15000 ms. If no broadcast with results
            // arrived in that time, the method returns an empty list.
            condition.block(TimeUnit.SECONDS.toMillis(15));
            // The receiver is unregistered before the copy so that later broadcasts no longer add
            // to received.
            context.getApplicationContext().unregisterReceiver(receiver);
            synchronized (received) {
                results.addAll(received);
            }
        } else {
            // When startScan returns false, the last results the WifiManager already holds are
            // used without waiting.
            results.addAll(wifiManager.getScanResults());
            logInfo("\tUsing existing Scan list ...");
        }

        logInfo("\treturning: " + results.size());

        return results;
    }

    /**
     * Runs getScanResults on the caller's thread, so it can block for up to 15 seconds. Null
     * results and empty BSSIDs are skipped. With shouldUpperCase, "aa:bb:cc:dd:ee:ff" becomes
     * "AA:BB:CC:DD:EE:FF".
     */
    public List<String> getAllBssids(boolean shouldUpperCase) {
        logInfo("getAllBssid");
        List<String> allBssids = new ArrayList<>();

        List<ScanResult> results = getScanResults();

        for(ScanResult result : results) {
            if(result != null && !TextUtils.isEmpty(result.BSSID)) {
                allBssids.add( (shouldUpperCase?result.BSSID.toUpperCase():result.BSSID) );
            }
        }

        return allBssids;
    }

    @FunctionalInterface
    public interface ScanResultFilter {
        /**
         * Report back the WiFi Scan results.
         * @param result The given valid ScanResult, or null.
         * @return true if consumed the result, else return false to continue to receive results.
         */
        boolean consume(ScanResult result);
    }

    /**
     * Without the needed permissions the filter receives null at once, on the calling thread.
     * Otherwise the results reach it on the ThreadingHelper thread.
     */
    public void checkScanResults(ScanResultFilter filter) {
        logInfo("checkScanResults");

        if( hasScanPermissions() ) {
            ThreadingHelper.getInstance().submitTask(() -> performScanChecks(filter), 0);
        } else {
            logInfo("\tNo permissions to get ScanResults.");
            filter.consume(null);
        }
    }

    /**
     * Stops at the first result the filter consumes. If the list is empty or no result is
     * consumed, the filter gets a final null, so a filter that always returns false sees every
     * result followed by null.
     */
    private void performScanChecks(ScanResultFilter filter) {

        List<ScanResult> results = getScanResults();

        if( results.size() > 0 ) {
            logInfo("\tPerforming checks. ");

            for(ScanResult result : results) {
                if( filter.consume(result) ) {
                    logInfo("\tConsumed the result (" + result.SSID + ")! exiting.");
                    return;
                }
            }
        }

        filter.consume(null);
    }

    /**
     * Send back the ConfigurationCallback with the found, or not found WifiConfiguration
     * @param ssidToSearch  The SSID to search for.
     * @param callback      The object passed to be used when reporting the results.
     */
    public void searchConfigurations(String ssidToSearch, WifiConfigurationCallback callback) {
        // The callback runs later on the ThreadingHelper thread, not on the caller's thread.
        logInfo("searchConfigurations:");

        ThreadingHelper.getInstance().submitTask(() -> searchConfigurationsNow(ssidToSearch, callback), 0);
    }

    @FunctionalInterface
    public interface WifiConfigurationCallback {
        void onConfiguration(WifiConfiguration configuration);
    }

    /**
     * Send back the ScanCallback with the found, or not found ScanResult
     * @param bssidOrSsidToSearch   The Bssid or Ssid to to look for
     * @param callback              The object passed to be used when reporting back the result.
     */
    public void searchScans(String bssidOrSsidToSearch, ScanResultCallback callback) {
        logInfo("searchScans: " + bssidOrSsidToSearch);

        // Handle on the background thread.
        ThreadingHelper.getInstance().submitTask(() -> searchScansNow(callback, bssidOrSsidToSearch), 0);
    }

    @FunctionalInterface
    public interface ScanResultCallback {
        void onResult(ScanResult scanResult);
    }

    /**
     * Returns the first configuration, in list order, that is either currently connected or has a
     * matching SSID. A connected network listed before the matching one therefore wins. An
     * exception, a missing WifiManager, or an empty or null list all end with a null callback.
     */
    private void searchConfigurationsNow(String ssidToSearch, WifiConfigurationCallback callback) {
        WifiManager wifiManager;
        List<WifiConfiguration> list;
        try {
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                list = wifiManager.getConfiguredNetworks();
                if (list != null && list.size() > 0) {
                    for (WifiConfiguration wifiConf : list) {
                        logInfo("\tWifiConfiguration: " + wifiConf.toString());
                        logInfo("\tStatus: " + wifiConf.status);
                        logInfo("\tSSID: " + wifiConf.SSID);

                        boolean isConnected = wifiConf.status == WifiConfiguration.Status.CURRENT;
                        logInfo("\tIS CONNECTED: " + isConnected);
                        // The match is case-sensitive and tries the trimmed SSID both bare and
                        // wrapped in double quotes. For example, " Home " matches a stored SSID of
                        // Home or "Home".
                        boolean isSsidMatch = ssidToSearch.trim().equals(wifiConf.SSID) || ("\"" + ssidToSearch.trim() + "\"").equals(wifiConf.SSID);
                        logInfo("\tSSID MATCHES: " + isSsidMatch);

                        if(isSsidMatch) {
                            logInfo("\t\t1: " + wifiConf.SSID);
                            logInfo("\t\t2: " + ssidToSearch);
                        }

                        if (isConnected || isSsidMatch) {
                            callback.onConfiguration(wifiConf);
                            return;
                        }
                    }
                } else {
                    logInfo("\tNo WifiConfigurations.");
                }
            }
        } catch (Exception e) {
            logInfo("\tException: " + e);
        }

        // Nothing found, return null.
        callback.onConfiguration(null);
    }

    /**
     * A result matches when its SSID equals the search text ignoring case, or its BSSID starts
     * with it ignoring case. For example, "AA:BB" matches BSSID "aa:bb:cc:11:22:33". The first
     * match in scan order is reported, and null is reported when the list is empty or nothing
     * matches.
     */
    private void searchScansNow(ScanResultCallback callback, String BssidOrSsidToSearch) {
        List<ScanResult> list = getScanResults();

        if( list.size() == 0 ) {
            callback.onResult(null);
            return;
        }

        for(ScanResult result : list) {
            logInfo("\t\tChecking " + result.BSSID + " | " + result.SSID + " ...");
            if( result.SSID.toLowerCase().equals(BssidOrSsidToSearch.toLowerCase()) ||
                    result.BSSID.toLowerCase().startsWith(BssidOrSsidToSearch.toLowerCase()) ) {
                logInfo("\tFound Result: " + result);
                callback.onResult(result);
                return;
            }
        }

        callback.onResult(null);
    }

    /**
     * Uses substring checks on the capabilities text. Because contains is used, "WPA2" and
     * "WPA-EAP" also contain "WPA", so the loop order does not change the outcome. For example,
     * "[WPA2-PSK-CCMP][ESS]" gives true and "[ESS]" gives false.
     */
    public boolean isWifiProtected(ScanResult result) {
        logInfo("isWifiProtected: " + result.capabilities);
        String[] securityModes = { "WEP", "WPA", "WPA2", "WPA-EAP", "IEEE8021X" };

        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (result.capabilities.contains(securityModes[i])) {
                logInfo("\ttrue");
                return true;
            }
        }

        logInfo("\tfalse");
        return false;
    }

    /**
     * Counts as protected when WPA_PSK, WPA_EAP or IEEE8021X key management is allowed, any of
     * key-management bits 4 to 7 is set, or a first WEP key is present. Otherwise it returns
     * false.
     */
    public boolean isWifiProtected(WifiConfiguration conf) {
        logInfo("isWifiProtected: " + conf.toString());

        if( conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) ) {
            return true;
        }

        if( conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
            conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X) ||
            conf.allowedKeyManagement.get(4) ||
            conf.allowedKeyManagement.get(5) ||
            conf.allowedKeyManagement.get(6) ||
            conf.allowedKeyManagement.get(7) ||
            (conf.wepKeys != null && conf.wepKeys.length > 0 && conf.wepKeys[0] != null) )
        {
            return true;
        }

        return false;
    }

}
