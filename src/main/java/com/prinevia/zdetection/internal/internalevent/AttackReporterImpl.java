/*
 * Implements the device-level attack responses through Android system services: turning off
 * Bluetooth or Wi-Fi, killing processes, and routing traffic through the local VPN service. Wi-Fi
 * disconnects also update a statistic and remember the BSSID in private preferences. The tunnel
 * and sinkhole responses share one start-up pattern. When the VPN is not running and either needs
 * consent or the app is in the background, the permission-asking entry point is used. Otherwise
 * the service is started if needed and the action is queued on it.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Process;

import androidx.core.content.ContextCompat;

import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

public class AttackReporterImpl extends AttackReporter {

    private static void log(String format, Object... args) {
        ZLog.i("ReportAttackImpl: " + format, args);
    }

    @Override
    void disableBluetooth() {
        log("Running command: Disconnecting BT");

        BluetoothAdapter btAdapter = BluetoothAdapter
                .getDefaultAdapter();
        // A device without an adapter, or with Bluetooth already off, is left alone.
        if (btAdapter != null && btAdapter.isEnabled()) {
            btAdapter.disable();
        }
    }

    @Override
    void disconnectWifi(Context context) {
        log("Running command: Disconnecting wifi");

        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(false);
        //update statistic
        ZipsStatistics.incStat("STAT_WIFI_FORCE_DISCONNECT", 1L);
        // The BSSID is stored as a key with value true, with no per-key count, and commit() writes
        // it synchronously. No entry is written when the BSSID is null.
        String bssid = WifiHelper.getCurrentBSSID(context);
        if (bssid != null) {
            SharedPreferences prefs = context.getSharedPreferences("disconnected_wifi",
                    Context.MODE_PRIVATE);
            prefs.edit().putBoolean(bssid, true).commit();
        }
    }

    @Override
    public void tunnelUnsecureTraffic(final Context context, final Threat threat) {
        log("tunnelUnsecureTraffic for threat: " + threat.getThreatUUID());
        log("\tRunning: ", ZVpnService.IsRunning);
        log("\tprepare: ", VpnService.prepare(context));
        log("\tForeground: " + ZDetectionInternal.isApplicationInForeground());

        if (!ZVpnService.IsRunning &&
                (VpnService.prepare(context) != null ||
                        !ZDetectionInternal.isApplicationInForeground())) {
            ZVpnService.WasStartedByTunnelUnsecureTrafficAction = true;
            ZVpnService.isTunnelUnsecureTrafficEnabled = true;

            ZVpnService.enableLocalVpnAndAskPermission(context, new ZVpnService.VpnRunnable() {
                @Override
                public void run(ZVpnService vpnService) {
                    vpnService.enableTunnelUnsecureTraffic(threat.getThreatUUID());
                }
            }, null);
        } else {
            // This branch runs when the VPN is already running, or when consent is granted and the
            // app is in the foreground. The service is started only if it is not running, and the
            // action is queued either way.
            if (!ZVpnService.IsRunning) {
                //check to avoid duplicate initialization
                ZVpnService.WasStartedByTunnelUnsecureTrafficAction = true;
                ZVpnService.isTunnelUnsecureTrafficEnabled = true;

                Intent intent = new Intent(context, ZVpnService.class);
                ContextCompat.startForegroundService(context, intent);
            }

            ZVpnService.runOnVpnService(context, new ZVpnService.VpnRunnable() {
                @Override
                public void run(ZVpnService vpnService) {
                    vpnService.enableTunnelUnsecureTraffic(threat.getThreatUUID());
                }
            });
        }
    }

    @Override
    void killProcess(Context context, String packageName, int pid) {
        log("killProcess: " + packageName);

        if (packageName != null && !packageName.equals("")) {
            ActivityManager aManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            log("\tTrying to kill application : ", packageName);
            aManager.killBackgroundProcesses(packageName);
        }
        if (pid > 0) {
            log("\tTrying to kill PID : ", pid);

            Process.killProcess(pid);
        }
    }

    @Override
    public void applyNetworkSinkhole(final Context context, final Threat threat) {
        log("applyNetworkSinkhole for threat: " + threat.getThreatUUID());
        log("\tRunning: ", ZVpnService.IsRunning);
        log("\tprepare: ", VpnService.prepare(context));
        log("\tForeground: " + ZDetectionInternal.isApplicationInForeground());

        if (!ZVpnService.IsRunning &&
                (VpnService.prepare(context) != null ||
                        !ZDetectionInternal.isApplicationInForeground())) {
            ZVpnService.WasStartedBySinkhole = true;
            ZVpnService.enableLocalVpnAndAskPermission(context, new ZVpnService.VpnRunnable() {
                @Override
                public void run(ZVpnService vpnService) {
                    vpnService.enableNetworkSinkhole(threat.getThreatUUID());
                }
            }, null);
        } else {
            if (!ZVpnService.IsRunning) {
                //check to avoid duplicate initialization
                ZVpnService.WasStartedBySinkhole = true;

                Intent intent = new Intent(context, ZVpnService.class);
                ContextCompat.startForegroundService(context, intent);
            }

            ZVpnService.runOnVpnService(context, new ZVpnService.VpnRunnable() {
                @Override
                public void run(ZVpnService vpnService) {
                    vpnService.enableNetworkSinkhole(threat.getThreatUUID());
                }
            });
        }
    }
}
