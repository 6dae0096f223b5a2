/*
 * Handles report-attack events by turning each event into a Threat record and deciding whether it
 * should be acted on. handle() builds the Threat, runs it through shouldProcessThreat(), stores it
 * through the database helper and announces it with the returned row URI. It then applies each
 * response in the threat's response list. Device-level responses go to abstract hooks that a
 * subclass must implement, and Knox responses go to KnoxManager. Website threats are marked
 * mitigated last, and a threat rejected by the filter is neither stored nor acted on.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.prinevia.DatabaseHolder;
import com.prinevia.EventHandler;
import com.prinevia.zdetection.R;
import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatResponse;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.io.File;
import java.util.List;

import org.json.JSONException;

public abstract class AttackReporter implements EventHandler {

    /**
     * Every line this class logs carries the "ReportAttack: " prefix, so one filter picks out the
     * whole filtering and response trace of a single report.
     */
    private static void log(String format, Object... args) {
        ZLog.i("ReportAttack: " + format, args);
    }

    /**
     * Returns false when a suspected-APK report should be dropped: the package is empty, the app
     * is whitelisted but not blacklisted, the app is no longer installed or downloaded, or a
     * stored threat is newer than the current APK. Every other threat type returns true at once,
     * so only APK_SUSPECTED reports are ever filtered.
     */
    private boolean shouldProcessThreat(Context context, Threat threat) {
        // Only suspected APK threats are checked further; everything else is processed.
        if (threat.threatInternalId != ThreatType.APK_SUSPECTED.getValue()) {
            return true;
        }
        boolean ret = true;
        String packageName = threat.getPackageName();
        String appPath = threat.getMalwareSource();

        log("\tPackage: " + packageName);
        log("\tSource: " + appPath);
        log("\tDetected Locally: " + threat.getDetectedLocally());
        log("\tPath: " + threat.getMalwarePath());

        // ignore threat if the package is empty
        if (TextUtils.isEmpty(packageName)) {
            log("\tThreat for malware has no package value. Ignoring Report.");
            return false;
        }

        // Both lists are checked against the APK path looked up from the package name, not against
        // the malware source or path carried by the threat.
        String apkPath = ApkUtil.getApkPath(packageName);
        boolean whiteListed = ZDetectionInternal.isAppWhiteListed(apkPath);
        boolean blackListed = ZDetectionInternal.isAppBlackListed(apkPath);

        log("\twhitelisted: " + whiteListed);
        log("\tblacklisted: " + blackListed);

        // If the app is not on the black list and is on the white list,
        // we ignore the threat.
        if (whiteListed && !blackListed) {
            log("\tThis apk is white listed. Don't process threat.");
            return false;
        }

        // If no earlier threat matches this package and path, threatTime stays 0, so any install
        // time or file time at or after 0 lets the report through.
        Threat latest = ThreatUtil.getLatestAppThreat(packageName, threat.getMalwarePath(), ThreatType.APK_SUSPECTED);
        log("\tThreat exists: " + (latest != null));
        long threatTime = 0;
        if (latest != null) {
            threatTime = latest.getAttackTime();
        }
        log("\tThreat time: " + ZipsStatistics.formatDate(context, threatTime));

        // If threat is for an installed app,
        // Only process if the latest threat is not newer than the current apk version
        if (ThreatUtil.isInstalledMalware(threat)) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(packageName, 0);

                // The newer of the install and update times stands for the current APK version.
                // For example, with install 900, update 1200 and a stored threat at 1000, pt is
                // 1200 and 1000 <= 1200 lets the report through. A stored threat at 1500 would
                // block it.
                long pt = Math.max(pi.firstInstallTime, pi.lastUpdateTime);
                log("\tAPK time: " + ZipsStatistics.formatDate(context, pt));

                ret = threatTime <= pt;
                log("\tProcess threat: " + ret);
            } catch (PackageManager.NameNotFoundException e) {
                // If name wasn't found, then we do not need to process this threat
                log("\tAPK is no longer installed. Ignoring Report");
                return false;
            }
        } else if (ThreatUtil.isDownloadedMalware(threat)) {
            // If threat is for an downloaded app,
            // Only process if the latest threat is not newer than the downloaded file
            File f = new File(threat.getMalwarePath());
            // The downloaded file's modification time plays the role of the APK time. A file
            // rewritten after the last stored threat makes the comparison true again.
            if (f.exists()) {
                log("\tAPK time: " + ZipsStatistics.formatDate(context, f.lastModified()));

                ret = threatTime <= f.lastModified();
                log("\tProcess threat: " + ret);
            } else {
                // If the file is gone, then we do not need to process this threat
                log("\tAPK is no longer in downloads. Ignoring Report");
                return false;
            }
        }

        // A suspected APK that is neither installed nor downloaded skips both time checks and
        // keeps the initial true.
        return ret;
    }

    /**
     * The order is build Threat, filter, insert, notify, device hooks, Knox actions, then website
     * mitigation. A rejected threat is not inserted, so nothing after the filter runs for it.
     */
    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent ev, String extra)
            throws JSONException {
        ZipsInternal.zEventReportAttack action = ev.getActionReportAttack();
        // The SSID is read before any response runs, because DISCONNECT_WIFI may turn Wi-Fi off
        // before KNOX_BLOCK_WIFI_SSID uses this value.
        String ssid = WifiHelper.getCurrentSSID(context);
        // The value -1 means no host process is involved; killProcess kills a PID only when it is
        // greater than 0.
        int pid = -1;
        if (action.getExternalThreat().hasHostAttack()) {
            pid = action.getExternalThreat().getHostAttack().getProcessPid();
        }

        Threat threat = Threat.create(context, action);
        String packageName = threat.getPackageName();
        log("handle():");
        log("\tUUID: " + threat.getThreatUUID());
        log("\tType: " + threat.getThreatType().name());
        log("\tCategory: " + threat.getThreatCategory().name());
        log("\tSeverity: " + threat.getThreatSeverity().name());
        log("\tAppName: " + threat.getAppName());
        log("\tPackage: " + threat.getPackageName());

        if (shouldProcessThreat(context, threat)) {

            // The insert happens only after filtering, and the URI it returns identifies the
            // stored row for notifyNewThreat.
            Uri uri = DatabaseHolder.getInstance().createHelper(context)
                    .insert(ZDetectionProvider.getContentUriThreats(context), threat);

            List<ThreatResponse> threatResponseList = threat.getResponseList();
            for (ThreatResponse tr : threatResponseList) {
                log("\tResponse: " + tr.name());
            }

            ZDetectionInternal.notifyNewThreat(uri, threat);

            // Device-level actions are skipped when Android actions are blocked
            if (!threatResponseList.contains(ThreatResponse.BLOCK_ANDROID_ACTIONS)) {
                if (threatResponseList.contains(ThreatResponse.DISABLE_BLUETOOTH)) {
                    disableBluetooth();
                }
                if (threatResponseList.contains(ThreatResponse.DISCONNECT_WIFI)) {
                    disconnectWifi(context);
                }
                if (threatResponseList.contains(ThreatResponse.KILL_PROCESS)) {
                    killProcess(context, packageName, pid);
                }
                if (threatResponseList.contains(ThreatResponse.NETWORK_SINKHOLE)) {
                    applyNetworkSinkhole(context, threat);
                }
                if (threatResponseList.contains(ThreatResponse.TUNNEL_UNSECURED_TRAFFIC)) {
                    // The stat defaults to true when unset. Only an explicit false, together with
                    // a VPN that is not already running, shows a notification instead of
                    // tunneling. If the VPN is running, traffic is tunneled even when the user
                    // turned it off.
                    boolean vpnTunnelUserState = ZipsStatistics.getBooleanStat("USER_VPN_TUNNEL_STATE", true);
                    if (!vpnTunnelUserState && !ZVpnService.IsRunning) {
                        log("\tUser has disabled the VPN TUNNEL EXPLICITLY");

                        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (nm != null) {
                            Notification note = ZDetectionInternal.getConfiguration().createThreatNotification(context, threat);
                            if (note != null) {
                                // The string resource id doubles as the notification id, so a
                                // repeated threat replaces the earlier notification instead of
                                // stacking a new one.
                                nm.notify(R.string.unsecured_wifi_network, note);
                            }
                        }
                    } else {
                        tunnelUnsecureTraffic(context, threat);
                    }
                }
            }

            // The Knox responses sit outside the BLOCK_ANDROID_ACTIONS check, so they apply
            // whether or not that response is present. Each is its own if, so several can apply in
            // this order.
            if (threatResponseList.contains(ThreatResponse.KNOX_ACTION_NETWORK)) {
                log("\tApplying KNOX Firewall to package " + packageName);
                KnoxManager.denyPackageTraffic(context, packageName);
            }
            if (threatResponseList.contains(ThreatResponse.KNOX_BLOCK_ALL_NETWORK)) {
                log("\tApplying KNOX_BLOCK_ALL_NETWORK threat response");
                KnoxManager.blockAllNetworkWithFirewall(context);
            }
            if (threatResponseList.contains(ThreatResponse.KNOX_BLOCK_BLUETOOTH)) {
                log("\tApplying KNOX_BLOCK_BLUETOOTH threat response");
                KnoxManager.blockAllBluetooth(context);
            }
            if (threatResponseList.contains(ThreatResponse.KNOX_BLOCK_CELLULAR_DATA)) {
                log("\tApplying KNOX_BLOCK_CELLULAR_DATA threat response");
                KnoxManager.blockCellularData(context);
            }
            if (threatResponseList.contains(ThreatResponse.KNOX_BLOCK_PHONECALLS)) {
                log("\tApplying KNOX_BLOCK_PHONECALLS threat response");
                KnoxManager.blockPhonecalls(context);
            }
            if (threatResponseList.contains(ThreatResponse.KNOX_BLOCK_SMS)) {
                log("\tApplying KNOX_BLOCK_SMS threat response");
                KnoxManager.blockSMS(context);
            }
            if (threatResponseList.contains(ThreatResponse.KNOX_BLOCK_WIFI_SSID)) {
                log("\tApplying KNOX_BLOCK_WIFI_SSID threat response for ssid " + ssid);
                KnoxManager.blockWifiSSID(context, ssid);
            }
            if (threatResponseList.contains(ThreatResponse.KNOX_DISABLE_APP)) {
                log("\tApplying KNOX_DISABLE_APP threat response for package " + packageName);
                KnoxManager.disableApplication(context, packageName);
            }
            if (threatResponseList.contains(ThreatResponse.KNOX_UNINSTALL_APP)) {
                log("\tApplying KNOX_UNINSTALL_APP threat response for package " + packageName);
                KnoxManager.uninstallApplication(context, packageName, false);
            }
            if (threatResponseList.contains(ThreatResponse.KNOX_BLOCK_APP)) {

                log("\tApplying KNOX_BLOCK_APP threat response" + packageName);
                KnoxManager.blockApp(context, packageName);

            }
            if (threatResponseList.contains(ThreatResponse.KNOX_DATA_LOSS_PREVENTION)) {

                log("\tApplying KNOX_DATA_LOSS_PREVENTION threat response" + packageName);
                KnoxManager.applyDataLossPreventionActions(context);

            }

            // This runs only for threats that passed the filter and were stored.
            mitigateWebsiteThreat(context, threat);
        }
    }

    /**
     * Only the two malicious-website types are marked mitigated right after being reported. Every
     * other type keeps the state it was created with.
     */
    private void mitigateWebsiteThreat(Context context, Threat threat) {
        if (threat.getThreatType() == ThreatType.MALICIOUS_WEBSITE ||
                threat.getThreatType() == ThreatType.MALICIOUS_WEBSITE_OPENED) {
            log("Mitigating: " + threat.getThreatType().name());
            threat.setMitigated(context);
        }
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_REPORT_ATTACK;
    }

    /**
     * These hooks carry out the device-level responses. handle() calls them only when
     * BLOCK_ANDROID_ACTIONS is absent from the response list.
     */
    public abstract void tunnelUnsecureTraffic(Context context, Threat threat);

    abstract void disconnectWifi(Context context);

    abstract void killProcess(Context context, String packageName, int pid);

    abstract void disableBluetooth();

    public abstract void applyNetworkSinkhole(Context context, Threat threat);
}
