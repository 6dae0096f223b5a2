/*
 * Handles the threat-response command by applying its TRM update in a fixed sequence: the
 * supported-feature flags first, then the response manager, the SafetyNet and Knox keys, the
 * per-threat responses and the permissions they need, the URLs and customer name, and finally the
 * per-threat collection switches. Collection settings are persisted as ZipsStatistics stats keyed
 * by threat number, and threats whose collection is switched off are mitigated and deleted from
 * the store. After that a scan check is scheduled, sooner for a downloaded update than for the
 * bundled one, and any registered TRM callback is told whether the update was bundled.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.ZcloudCommandHandler;
import com.prinevia.config.Version;
import com.prinevia.zdetection.SupportedFeatures;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.DetectionLoginManager;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.SafetyNetChecker;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zdetection.utils.ZPermissionChecker;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * @hide
 *
 * TRM- Threat Response Manager
 * Receive callback from Zcloud
 * COMMAND_SET_THREAT_RESPONSE: Threat configs
 */

public class SetThreatResponseCommand implements ZcloudCommandHandler {

    /**
     * Puts the same prefix on every message from this handler so its log lines can be filtered
     * together.
     */
    private static void log(final String message) {
        ZLog.i("SetTRM: " + message);
    }

    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        // Ties this handler to the set-threat-response command type.
        return ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE;
    }

    @Override
    public void handle(Context ctx, ZipsZcloud.zIPSCommand command, String commandId) {

        log("handle()");
        log("\tBundled Version: " + command.getTrmUpdate().getBundledTrm());
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Loaded TRM: bundled=" + command.getTrmUpdate().getBundledTrm());

        // Runs first, so the feature flags are rewritten before any other part of the update is
        // applied.
        setSupportedFeatures(command.getTrmUpdate().getSupportedFeaturesList());

        ZDetectionInternal.getThreatResponseManager().updateTRM(command.getTrmUpdate());

        SafetyNetChecker.setApiKey(ctx, command.getTrmUpdate().getAndroidApiKey());
        KnoxManager.setApiKey(ctx, command.getTrmUpdate().getKnoxLicenseKey(), KnoxManager.KnoxKeyType.STANDARD);
        // Activation is called after the key from this update has been stored.
        KnoxManager.activateLicense(ctx);

        applyThreatResponses(ctx, command.getTrmUpdate().getThreatResponsesList());

        // An empty danger-zone URL leaves the previously stored URL in place instead of clearing
        // it.
        if (!TextUtils.isEmpty(command.getTrmUpdate().getDangerZoneUrl())) {
            ZDetectionUrls.setUrl("STAT_DANGERZONE_URL", command.getTrmUpdate().getDangerZoneUrl());
        }

        // A failure while reading or storing the customer name is swallowed, so the remaining
        // steps still run.
        try {
            ZipsStatistics.setStat("STAT_CUSTOMER_NAME", command.getTrmUpdate().getCustomerInfo().getName());
            log("Updated customer name: " + command.getTrmUpdate().getCustomerInfo().getName());
        } catch (Exception e) {
            //Ignore
        }

        // Collection switches are applied after the responses, so threats switched off here are
        // mitigated and deleted in this same call.
        applyThreatCollection(ctx, command.getTrmUpdate());

        //Schedule Scanner Check after TRM commands
        if (!command.getTrmUpdate().getBundledTrm()) {

            // Only a downloaded (non-bundled) update records its download time; a bundled one
            // keeps the earlier date.
            ZipsStatistics.setStat("STAT_TRM_DOWNLOAD_DATE", System.currentTimeMillis());

            //Schedule another scan and check to initialize the service and start the scanning service
            DetectionLoginManager.getInstance().scheduleScanCheck(TimeUnit.MINUTES.toMillis(1));

        } else {
            // A bundled configuration waits 5 minutes (300000 ms) instead of the 1 minute (60000
            // ms) used after a download.
            DetectionLoginManager.getInstance().scheduleScanCheck(TimeUnit.MINUTES.toMillis(5));
        }

        // Dumping every threat type writes one log line per enum value, so it only runs in
        // non-release builds.
        if (!Version.IS_RELEASE_VER) logThreatTypes(ctx);

        // The callback is optional; when none is registered the update finishes without notifying
        // anyone.
        if (ZDetectionInternal.getTrmCallback() != null) {
            ZDetectionInternal.getTrmCallback().onUpdate(command.getTrmUpdate().getBundledTrm());
        }
    }

    /**
     * Prints each ThreatType with its current severity and collect flag; the TreeMap keyed by name
     * gives alphabetical order, so APK_SUSPECTED is printed before SIDELOADED_APP.
     */
    private void logThreatTypes(Context ctx) {

        //Use a tree map to print each threat in A..z order
        Map<String, ThreatType> allThreatTypes = new TreeMap<>();
        for (ThreatType threatType : ThreatType.values()) {
            allThreatTypes.put(threatType.name(), threatType);
        }

        log("ThreatTypes and values:");
        for (Map.Entry<String, ThreatType> threat : allThreatTypes.entrySet()) {

            log(threat.getKey() + ": severity=" + ZDetectionInternal.getThreatSeverity(threat.getValue())
                    + " collect=" + ZipsStatistics.getInstance(ctx).getCollectStat(threat.getValue()));
        }
    }

    /**
     * Reads the per-threat collect switches, applies the side effects of a few special threat
     * types right away, then writes one COLLECT_ boolean stat per threat number. Entries without
     * an explicit collect value are skipped, so their earlier stat stays unchanged.
     */
    private void applyThreatCollection(Context ctx, ZipsZcloud.TRMUpdate update) {

        log("checkThreatCollectionList: bundled=" + update.getBundledTrm());

        List<ZipsZcloud.ThreatCollect> trmThreatCollectList = update.getThreatCollectList();

        //Use tree maps to print threats sorted by number

        Map<Integer, ZipsZcloud.ThreatCollect> doCollect = new TreeMap<Integer, ZipsZcloud.ThreatCollect>();
        Map<Integer, ZipsZcloud.ThreatCollect> dontCollect = new TreeMap<Integer, ZipsZcloud.ThreatCollect>();

        // Entries are grouped by threat number; a number repeated within the same group keeps the
        // last entry.
        for (ZipsZcloud.ThreatCollect threatCollect : trmThreatCollectList) {

            ZipsZcloud.threat_type threat = threatCollect.getThreat();
            if (threatCollect.hasCollect()) {

                if (threatCollect.getCollect()) {
                    doCollect.put(threat.getNumber(), threatCollect);
                } else {
                    dontCollect.put(threat.getNumber(), threatCollect);
                }

                // These threat types also set a controller mode or a dedicated enabled stat, in
                // list order, before the per-number stats below are written.
                if (threat == ZipsZcloud.threat_type.DANGERZONE_CONNECTED) {
                    DangerZoneController dzc = ZDetection.getDangerZoneController(ctx);
                    dzc.setRequestConnectMode(threatCollect.getCollect());
                } else if (threat == ZipsZcloud.threat_type.DANGERZONE_NEARBY) {
                    DangerZoneController dzc = ZDetection.getDangerZoneController(ctx);
                    dzc.setRequestProximityMode(threatCollect.getCollect());
                } else if (threat == ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY) {
                    ZipsStatistics.setBooleanStat("STAT_ROGUE_ACCESS_NEARBY_ENABLED", threatCollect.getCollect());
                } else if (threat == ZipsZcloud.threat_type.BLUEBORNE_VULNERABLE) {
                    ZipsStatistics.setBooleanStat("STAT_BLUEBORNE_ENABLED", threatCollect.getCollect());
                } else if (threat == ZipsZcloud.threat_type.ANDROID_NOT_UPDATED) {
                    ZipsStatistics.setBooleanStat("STAT_ANDROID_NOT_UPDATED_ENABLED", threatCollect.getCollect());
                } else if (threat == ZipsZcloud.threat_type.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION) {
                    ZipsStatistics.setBooleanStat("STAT_VULNERABLE_OS_NON_UPGRADABLE_ENABLED", threatCollect.getCollect());
                } else if (threat == ZipsZcloud.threat_type.GOOGLE_PLAY_PROTECT_DISABLED) {
                    ZipsStatistics.setBooleanStat("STAT_VERIFY_APPS_ENABLED", threatCollect.getCollect());
                }
            }
        }

        log("\tEnabled threats collection:");

        for (Map.Entry<Integer, ZipsZcloud.ThreatCollect> collectEntry : doCollect.entrySet()) {

            ZipsZcloud.ThreatCollect tc = collectEntry.getValue();
            ZipsZcloud.threat_type threat = tc.getThreat();
            log("\t\t" + threat.getNumber() + " : " + threat.name());

            // The stat key is built from the threat number; threat number 12, for example, becomes
            // COLLECT_12.
            ZipsStatistics.setBooleanStat("COLLECT_" + tc.getThreat().getNumber(), true);
        }

        log("\tDisabled threats collection:");

        for (Map.Entry<Integer, ZipsZcloud.ThreatCollect> collectEntry : dontCollect.entrySet()) {

            ZipsZcloud.ThreatCollect tc = collectEntry.getValue();
            ZipsZcloud.threat_type threat = tc.getThreat();
            log("\t\t"+ threat.getNumber() + " : " + threat.name());

            ZipsStatistics.setBooleanStat("COLLECT_" + tc.getThreat().getNumber(), false);

            //When collection for a threat is turned off, mitigate the threat
            List<Threat> threats = ThreatUtil.getAllThreats(ThreatType.getThreatType(threat.getNumber()));
            // Turning collection off removes existing findings: each stored threat of that type is
            // marked mitigated before it is deleted.
            for (Threat dbThreat : threats) {
                dbThreat.setMitigated(ctx);
                ThreatUtil.deleteThreat(ctx, dbThreat);
            }
        }

        //If malware has been disabled for all scans that use it clear the malware timer
        if (!ZipsStatistics.getInstance(ctx).getCollectStat(ThreatType.APK_SUSPECTED) &&
                !ZipsStatistics.getInstance(ctx).getCollectStat(ThreatType.SIDELOADED_APP)) {

            // Both malware timers are reset to 0 only when neither APK_SUSPECTED nor
            // SIDELOADED_APP is collected; the check runs after the stat writes above.
            ZipsStatistics.setStat("STAT_MALWARE_START", 0L);
            ZipsStatistics.setStat("STAT_MALWARE_DATE", 0L);
        }
    }

    /**
     * Rebuilds the supported-feature flags in one editor: every feature is first set false, each
     * listed feature is then set true, and one commit stores the result. An empty list therefore
     * leaves every feature off, and a listed value with no matching branch is logged but sets
     * nothing.
     */
    private void setSupportedFeatures(List<ZipsZcloud.SupportedFeatures> supportedFeatures) {

        log("setSupportedFeatures: size=" + supportedFeatures.size());
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Supported Features: " + supportedFeatures.size() );

        SharedPreferences.Editor editor = SupportedFeatures.createEditor();
        SupportedFeatures.setAllFeatures(editor, false);

        for (ZipsZcloud.SupportedFeatures feature : supportedFeatures) {

            log("\tEnabling: " + feature.name());
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Enabling: " + feature.name());

            if (feature == ZipsZcloud.SupportedFeatures.VULNERABLE_OS) {
                SupportedFeatures.setSupported(editor, SupportedFeatures.FEATURE.VULNERABLE_OS, true);
            }
            else if (feature == ZipsZcloud.SupportedFeatures.COMBINED_WHITELIST_BLACKLIST) {
                SupportedFeatures.setSupported(editor, SupportedFeatures.FEATURE.COMBINED_WHITE_BLACKLIST, true);
            }
            else if (feature == ZipsZcloud.SupportedFeatures.BLUEBORNE_VULNERABLE_SUPPORT) {
                SupportedFeatures.setSupported(editor, SupportedFeatures.FEATURE.VULNERABLE_BLUEBORNE, true);
            }
            else if (feature == ZipsZcloud.SupportedFeatures.MALWARE_FILTER_SCAN_SUPPORT) {
                SupportedFeatures.setSupported(editor, SupportedFeatures.FEATURE.FILTER_SCAN, true);
            }
            else if (feature == ZipsZcloud.SupportedFeatures.CONSOLIDATED_MITIGATIONS) {
                SupportedFeatures.setSupported(editor, SupportedFeatures.FEATURE.CONSOLIDATED_MITIGATIONS, true);
            }
        }

        SupportedFeatures.commit(editor);
    }

    /**
     * Scans every response of every threat for Knox actions, network sinkholing or tunnelling of
     * unsecured traffic, then builds the permissions those actions need and raises one
     * permissions-required notification. For example, KNOX_BLOCK_APP plus NETWORK_SINKHOLE on a
     * Knox device that was never asked yields three permissions: device admin, Knox and local VPN.
     */
    private void applyThreatResponses(Context ctx, List<ZipsZcloud.ThreatResponse> threatResponses) {

        log("initializeResponseList()");

        boolean knoxPermission = false;
        boolean vpnPermission = false;
        boolean vpnTunnelRequired = false;

        for (ZipsZcloud.ThreatResponse threatResponse : threatResponses) {

            log("\t\tResponse for threat: " + threatResponse.getThreat());

            for (ZipsZcloud.response_type responseType : threatResponse.getResponsesList()) {

                log("\t\t\tResponse Type: " + responseType);

                // A single match on any of these Knox actions anywhere in the list is enough to
                // need the Knox permission.
                if (responseType == ZipsZcloud.response_type.KNOX_ACTION_NETWORK ||
                        responseType == ZipsZcloud.response_type.KNOX_BLOCK_ALL_NETWORK ||
                        responseType == ZipsZcloud.response_type.KNOX_BLOCK_APP ||
                        responseType == ZipsZcloud.response_type.KNOX_BLOCK_BLUETOOTH ||
                        responseType == ZipsZcloud.response_type.KNOX_BLOCK_CELLULAR_DATA ||
                        responseType == ZipsZcloud.response_type.KNOX_BLOCK_PHONECALLS ||
                        responseType == ZipsZcloud.response_type.KNOX_BLOCK_SMS ||
                        responseType == ZipsZcloud.response_type.KNOX_BLOCK_WIFI_SSID ||
                        responseType == ZipsZcloud.response_type.KNOX_DISABLE_APP ||
                        responseType == ZipsZcloud.response_type.KNOX_UNINSTALL_APP) {

                    knoxPermission = true;
                } else if (responseType == ZipsZcloud.response_type.NETWORK_SINKHOLE) {

                    vpnPermission = true;
                } else if (responseType == ZipsZcloud.response_type.TUNNEL_UNSECURED_TRAFFIC) {

                    vpnTunnelRequired = true;
                }
            }
        }

        List<String> permissions = new ArrayList<>();

        //Knox
        if (knoxPermission) {

            // On a device that is not a Knox device, Knox actions are ignored and no Knox
            // permission is requested.
            if (KnoxManager.isKnoxDevice()) {

                log("\tFound Knox Action and this is a Knox device. Adding permissions.");

                //Check if we have already requested the knox permission
                int requestCount = ZPermissionChecker.getPermissionRequestCount(ctx, "prinevia.mock.permission.knox");

                // A count of zero or less means the Knox permission was never requested, so it is
                // asked for only once.
                if (requestCount <= 0) { //Not previously requested - add the required permissions

                    //Add KNOX permission
                    permissions.add("prinevia.mock.permission.deviceadmin");
                    permissions.add("prinevia.mock.permission.knox");
                }
            }
            else {
                log("\tFound Knox Action and this is NOT Knox device. Ignoring permissions.");
            }
        }

        //VPN
        if (vpnPermission || vpnTunnelRequired) {

            log("\tVPN Service is required...");
            // Sinkholing and tunnelling share the local VPN permission, so it is added once even
            // when both are present.
            permissions.add("prinevia.mock.permission.localvpn");
        }

        // Both VPN flags are written on every update, so they go back to false when the responses
        // stop asking for them.
        ZipsStatistics.setBooleanStat("STAT_VPN_IN_TRM_RESPONSE", vpnPermission);
        ZipsStatistics.setBooleanStat("STAT_VPN_TUNNEL_IN_TRM_RESPONSE", vpnTunnelRequired);

        //If a permission is needed notify the callback to request the permission
        if (!permissions.isEmpty()) {
            // No notification is sent when no permission is needed.
            ZDetectionInternal.notifyPermissionsRequired(permissions.toArray(new String[0]));
        }
    }
}
