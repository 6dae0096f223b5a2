/*
 * Background task that looks for access points advertising a decoy network. It first makes sure a
 * hidden WPA2 network with the given SSID and a random key is configured on the device. It then
 * walks scan results through WifiSearcher and reports a ScanOutcome to the listener. The decoy is
 * kept only while a statistic enables nearby rogue-access detection and a download date is
 * recorded; otherwise it is removed. Outcomes reach the listener from the background thread as
 * WIFI_DISABLED, CANT_CREATE_DECOY_NETWORK, EXCEPTION, EMPTY_SCAN_LIST, or a list of matching scan
 * results.
 */
package com.prinevia;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.utils.WifiSearcher;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

class WifiDecoyTask extends AsyncTask<Void, Void, Void> {
    private final WifiManager wifiManager;
    private String ssid;
    private Context context;
    /**
     * Without a listener, doInBackground returns at once and does nothing.
     */
    private ResultListener listener;

    interface ResultListener {
        void onResult(ScanOutcome ScanOutcome);
    }

    /**
     * The WifiManager is taken from the application context, not from the passed context.
     */
    WifiDecoyTask(Context context, String ssid, ResultListener listener) {
        new ConditionVariable(false);
        this.context = context;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.ssid = ssid;
        this.listener = listener;
    }

    private static void log(String msg) { ZLog.i("KarmaTask", msg); }

    private boolean ensureDecoyNetwork() {
        // The decoy exists only when the rogue-nearby flag is true and the download-date stat is
        // above zero; otherwise any existing decoy is removed and false is returned.
        if(!ZipsStatistics.getBooleanStat("STAT_ROGUE_ACCESS_NEARBY_ENABLED", false) ||
            ZipsStatistics.getLStat("STAT_TRM_DOWNLOAD_DATE") <= 0L) {
            log("Not creating decoy network - either TRM not download yet, or RAP nearby is disabled in TRM.");
            removeDecoyNetwork();

            return false;
        }

        // An existing decoy, found by its exact quoted SSID, is reused as it is, so its key is not
        // generated again.
        int res = getDecoyNetworkId();
        if(res < 0) {
            log("Creating new decoy network '" + ssid + "'.");

            WifiConfiguration configuration = new WifiConfiguration();
            // SSID and passphrase are wrapped in double quotes, the form WifiConfiguration uses
            // for text values.
            configuration.SSID = "\"" + ssid + "\"";
            // 63 characters, each one of 36 symbols, is the longest passphrase WPA-PSK accepts.
            configuration.preSharedKey ="\"" + randomPassword(63) + "\"";
            // A hidden network makes the device probe for the name instead of waiting to hear it
            // broadcast.
            configuration.hiddenSSID = true;
            configuration.status = WifiConfiguration.Status.ENABLED;
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

            int netId = wifiManager.addNetwork(configuration);
            if (netId == -1) {
                log("Error adding decoy network!");
                return false;
            }
            log("Network '" + ssid + "' created with id: " + netId);

            // Passing false keeps the other networks enabled, so the current connection is not
            // dropped.
            if(!wifiManager.enableNetwork(netId, false)) {
                log("Error enabling the decoy network!");
                return false;
            }

            // Add, enable and save must each succeed; the first failure returns false, and a
            // network added before a later failure stays configured.
            if(!wifiManager.saveConfiguration()) {
                log("Error saving the network configuration for the decoy network!");
                return false;
            }
        } else {
            log("Decoy network " + ssid + " already exists...");
        }
        return true;
    }

    /**
     * Removes all configured decoy wifi networks.
     */
    private void removeDecoyNetwork() {
        log("removeDecoyNetwork()");
        boolean configChanged = false;
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if(networks != null) {
            String decoyKarmaSSID = "\"" + ssid + "\"";
            for (WifiConfiguration wc : networks) {
                // Matching uses length and containment. For ssid "abc", the quoted name has 5
                // characters, so any configured 5-character SSID containing abc, such as the
                // quoted "abc", is removed.
                if(!TextUtils.isEmpty(wc.SSID) &&
                    wc.SSID.length() == decoyKarmaSSID.length() &&
                    wc.SSID.contains(ssid)) {
                    log("\tRemoving decoy: " + wc.SSID);
                    wifiManager.disableNetwork(wc.networkId);
                    boolean tmpRes = wifiManager.removeNetwork(wc.networkId);
                    log("\tResult = " + tmpRes);

                    if (!configChanged && tmpRes) {
                        configChanged = true;
                    }
                }
            }
        }

        // The configuration is saved only when at least one removal succeeded.
        if(configChanged) {
            wifiManager.saveConfiguration();
        }
    }

    /**
     * Returns the networkId of the configured network whose SSID equals the quoted ssid, or -1
     * when none matches or the list is null.
     */
    int getDecoyNetworkId() {
        log("isDecoyConfigured(" + ssid + ")");
        List<WifiConfiguration> configures = wifiManager.getConfiguredNetworks();
        if(configures != null) {
            for ( WifiConfiguration wc : configures) {
                log("\tWifiConfiguration: " + wc.SSID);
                if(("\"" + ssid + "\"").equals(wc.SSID)) {
                    log("\t\tisConfigured: true");
                    return wc.networkId;
                }
            }
        }
        log("\tisConfigured:false");
        return -1;
    }

    /**
     * SecureRandom draws each character independently and uniformly from the 36 symbols.
     */
    private String randomPassword(int length) {
        SecureRandom RANDOM = new SecureRandom();
        char[] ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

        StringBuilder builder = new StringBuilder(length);
        for (int x = 0; x < length; x++) {
            int randInt = RANDOM.nextInt(ALPHABET.length);
            builder.append(ALPHABET[randInt]);
        }
        return builder.toString();
    }

    @Override
    protected Void doInBackground(Void... params) {
        log("doInBackground(): ");
        if(listener == null) {
            log("\tNothing to do. No listener is set. ");
            return null;
        }

        try {
            if(!WifiHelper.isWifiEnabled(context)) {
                listener.onResult(ScanOutcome.ofError(ScanOutcome.ScanStatus.WIFI_DISABLED, null));
            } else if(ensureDecoyNetwork()) {
                log("\tLooking for " + ssid + " network.");
                // The listener is not called here; onScanResult reports the outcome for each
                // result WifiSearcher hands over.
                new WifiSearcher(context).checkScanResults((result)->onScanResult(result));
            } else {
                listener.onResult(ScanOutcome.ofError(ScanOutcome.ScanStatus.CANT_CREATE_DECOY_NETWORK, null));
            }
        } catch(Exception e) {
            log(e.toString());
            // Any exception from the Wi-Fi check, the decoy setup or the start of the search is
            // reported as EXCEPTION with the exception attached.
            listener.onResult(ScanOutcome.ofError(ScanOutcome.ScanStatus.EXCEPTION, e));
        }
        return null;
    }

    /**
     * A null result is reported as EMPTY_SCAN_LIST. A non-matching result is passed over, so the
     * search goes on to the next scan result.
     */
    private boolean onScanResult(ScanResult discoveredDecoy) {
        if(discoveredDecoy == null) {
            listener.onResult(ScanOutcome.ofError(ScanOutcome.ScanStatus.EMPTY_SCAN_LIST, null));
            return false;
        }

        List<ScanResult> discoveredRogues = new ArrayList<>();

        log("\t\tChecking " + discoveredDecoy.BSSID + " | " + discoveredDecoy.SSID + " ...");
        // Scan result SSIDs carry no quotes, so the raw ssid is compared. A result also matches
        // when its BSSID starts with one of the fixed prefixes; only the last prefix is compared
        // in lower case.
        if(discoveredDecoy.SSID.equals(ssid) ||
                discoveredDecoy.BSSID.startsWith("00:11:22") ||
                discoveredDecoy.BSSID.startsWith("02:13:37") ||
                discoveredDecoy.BSSID.startsWith("0:13:37") ||
                discoveredDecoy.BSSID.startsWith("00:13:37") ||
                discoveredDecoy.BSSID.toLowerCase().startsWith("00:c0:ca")) {
            discoveredRogues.add(discoveredDecoy);
        }
        if (discoveredRogues.isEmpty()) {
            return false;
        }

        // The list holds just this one result.
        listener.onResult(ScanOutcome.ofResults(discoveredRogues));

        return true;
    }
}
