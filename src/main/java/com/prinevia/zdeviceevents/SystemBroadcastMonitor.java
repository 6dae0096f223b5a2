/*
 * Turns three kinds of Android system broadcasts into named events submitted through
 * ZDeviceEvents.getInstance(): Wi-Fi network state changes, package installs and removals, and
 * battery changes. register attaches the three receiver fields to a Context with their intent
 * filters. unregister detaches them again and ignores the exception thrown for a receiver that is
 * not registered. The Wi-Fi receiver keeps lastSsid between broadcasts, so repeated broadcasts for
 * the same connection state produce only one event.
 */
package com.prinevia.zdeviceevents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class SystemBroadcastMonitor {
    /**
     * An empty string means no connection has been reported. The connected path sets it to the
     * SSID and the disconnected path resets it, so it is the de-duplication state for
     * wifiReceiver.
     */
    private String lastSsid = "";

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are dropped before the equals call below, which would
            // otherwise be made on null.
            if (intent.getAction() == null) {
                return;
            }

            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null) {
                    // Any state other than CONNECTED, such as CONNECTING or DISCONNECTED, takes
                    // the disconnected branch.
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        String ssid = getCurrentSsid(context);
                        // Example: two CONNECTED broadcasts for HomeNet in a row. The first stores
                        // HomeNet and submits an event, and the second returns here with no event.
                        // A later connection to Office differs from lastSsid, so it submits again.
                        if (ssid.equals(lastSsid)) {
                            return;
                        }

                        lastSsid = ssid;
                        ZDeviceEvents.getInstance().submit("com.prinevia.wifi.connected",
                                JSON.put("ssid", lastSsid)
                                .toString());
                    }
                    else {
                        // A disconnect is reported only once after a reported connection; further
                        // non-connected broadcasts find lastSsid already empty.
                        if ("".equals(lastSsid)) {
                            return;
                        }
                        lastSsid="";
                        ZDeviceEvents.getInstance().submit("com.prinevia.wifi.disconnected");
                    }
                }
            }
        }
    };

    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Package broadcasts carry a package:<name> URI, so the scheme-specific part is the
            // package name used as event data.
            if (intent.getData() == null       ||
                intent.getData().getEncodedSchemeSpecificPart() == null) {
                return;
            }

            final String json = JSON.put("packageName", intent.getData().getEncodedSchemeSpecificPart()).toString();

            // EXTRA_REPLACING is set on the removal and add broadcasts of an app update, so
            // updates produce neither an installed nor an uninstalled event.
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                return;
            }

            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                ZDeviceEvents.getInstance().submit("com.prinevia.app.installed", json);
            }
            else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                ZDeviceEvents.getInstance().submit("com.prinevia.app.uninstalled", json);
            }
        }
    };

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every battery broadcast yields an event with no data; nothing from the intent, such
            // as the level, is read.
            ZDeviceEvents.getInstance().submit("com.prinevia.battery_status_changed");
        }
    };

    private String getCurrentSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }

        if (wifiManager.getConnectionInfo() != null) {
            // WifiManager wraps an SSID in double quotes when it decodes as UTF-8, so a reported
            // "HomeNet" becomes HomeNet before comparison and submission.
            return wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        }

        return "";
    }


    public void unregister(Context context) {
        this.unregisterQuietly(context, this.wifiReceiver);
        this.unregisterQuietly(context, this.packageReceiver);
        this.unregisterQuietly(context, this.batteryReceiver);
    }

    public void register(Context context) {
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(this.wifiReceiver, wifiFilter);

        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme("package");
        context.registerReceiver(this.packageReceiver, packageFilter);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current sticky
        // intent at once and one battery event fires during register.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registers the receiver so that battery changes are broadcast to it.
        context.registerReceiver(this.batteryReceiver, filter);
    }

    /**
     * unregisterReceiver throws for a receiver that is not registered; catching here lets
     * unregister run before register or run twice without failing.
     */
    private void unregisterQuietly(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        }
        catch (Exception exception) {
        }
    }
}
