/*
 * Turns detections from a dynamic-detection engine into cloud threat events, and clears stored
 * threats again when device events show they are mitigated. initialize creates the engine with
 * three callbacks and registers a device-event listener, then loads the monitoring URLs for the
 * current run level from stored statistics. A threat reported through onThreat is checked against
 * active stored threats and, if new, is sent through reportThreat, which maps the numeric id to a
 * cloud threat type. Each device event asks the engine whether any active dynamic threat is now
 * mitigated, and a run-level change reloads the URL set. shutdown tears the engine down so that a
 * later initialize can build a new one; most methods share the zdd field under the instance lock.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;

import com.prinevia.config.Version;
import com.prinevia.zdd.XorCodec;
import com.prinevia.zdd.ZDD;
import com.prinevia.zdd.ZDDRunRuleCallback;
import com.prinevia.zdd.ZDDStatusCallback;
import com.prinevia.zdd.ZDDThreatCallback;
import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdeviceevents.DeviceEventListener;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zdeviceevents.ZDeviceEventsCallback;
import com.prinevia.zips.ZIAPInterface;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicThreatReporter {

    /**
     * Null until initialize runs and again after shutdown; initialize and shutdown both test it to
     * decide whether there is work to do.
     */
    private ZDD zdd;
    private Context appContext;
    /**
     * BSSID seen at the last unsecured-Wi-Fi report; it lives across reports so that a repeat on
     * the same access point can be flagged as subsequent.
     */
    private String lastBssid = "";
    /**
     * These four are created once in the constructor, so shutdown removes the very listener
     * instance that initialize registered.
     */
    private final ZDDThreatCallback threatCallback;
    private final ZDDRunRuleCallback ruleRunCallback;
    private final ZDDStatusCallback statusCallback;
    private final DeviceEventListener eventListener;

    /**
     * The callbacks read zdd and appContext when they run, not when they are built, so they use
     * whatever engine and context initialize set last.
     */
    public DynamicThreatReporter() {
        ZDDThreatCallback dynamicThreatCallback = new ZDDThreatCallback() {
            @Override
            public void onThreat(String threatName, String threatType, String threatDescription, int severity, int threatId, String jsonForensics) {
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "ZDD onThreat : " + threatName);
                ZLog.d("dynamicThreatCallback", "internalName", threatName, "legacyThreatId", threatId);
                // A zero id is swapped for a fixed id before the lookup, so ids the engine leaves
                // unset are still matched against one threat type.
                List<Threat> uats = ThreatUtil.getActiveThreats(ThreatType.getThreatType(threatId == 0 ? 0x62 : threatId));
                // Deduplication: if an active threat of that type already has the same internal
                // name and trigger, the detection is dropped and nothing is sent to the cloud.
                for (Threat threat : uats) {
                    if (threatName.equals(threat.getDynamicInternalName())
                            && threatType.equals(threat.getDynamicTrigger()))
                    {
                        ZLog.d("Already reported this threat");
                        return;
                    }
                }
                // The threatType argument is passed on as the trigger value, which is the same
                // field compared in the loop above, so the next detection with this name and
                // trigger is treated as a duplicate.
                try {
                    reportThreat(threatName, threatType, threatId, jsonForensics);
                } catch (JSONException e) {
                }
            }
        };

        // Rule results are only logged; pass or fail has no effect on reporting here.
        ZDDRunRuleCallback dynamicRuleRunCallback = new ZDDRunRuleCallback() {
            @Override
            public void onRuleResult(String internalName, boolean passed, String trigger, String triggerValue, int threatId, String threatMessage, boolean threatDetected, String forensics) {
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "ZDD ran : " + internalName);
                ZLog.d("dynamicRuleRunCallback", "internalName", internalName);
            }
        };

        // Status changes from the engine are only logged.
        ZDDStatusCallback dynamicStatusCallback = new ZDDStatusCallback() {
            @Override
            public void onStatusChange(String downloading, String lastTimeRun) {
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "ZDD downloading : " + downloading + " : " + lastTimeRun);
                ZLog.d("dynamicStatusCallback", "downloading", downloading, "executing", lastTimeRun);
            }
        };

        // Runs for each device event; it both drives mitigation of active dynamic threats and
        // reacts to run-level changes.
        DeviceEventListener dynamicEventListener = new DeviceEventListener() {

            // Only a positive result changes anything; a false result leaves the threat active.
            private void applyMitigation(Threat threat, boolean mitigation) {
                if (mitigation) {
                    threat.setMitigated(appContext);
                }
            }

            @Override
            public void onEvent(String eventName, String eventPayload, ZDeviceEventsCallback zDeviceEventsCallback) {
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "ZDD event : " + eventName);
                // Every active dynamic threat is checked against each event, so the cost grows
                // with the number of such threats.
                List<Threat> activeThreats = ThreatUtil.getActiveThreats(ThreatType.DYNAMIC_THREAT);
                for (Threat threat : activeThreats) {
                    // The try sits inside the loop, so a threat whose stored forensics fail to
                    // parse or lack a key is skipped and the remaining threats are still checked.
                    try {
                        JSONObject forensics = new JSONObject(threat.getDynamicForensicJson());
                        // The internal name and trigger value saved when the threat was reported
                        // are handed back to the engine with the event; it answers through the
                        // lambda, which marks that threat mitigated.
                        zdd.checkMitigation(forensics.getString("internalName"),
                                forensics.getString("triggerValue"),
                                eventName, eventPayload,
                                mitigation -> applyMitigation(threat, mitigation));
                    } catch (Exception e) {
                    }
                }

                // When the run level changes, clear the stored URLs
                // and load the ones for the new run level
                if (eventName.equals("com.prinevia.zdd.runlevel.changed")) {
                    // Clearing comes first so that URLs from the old run level do not stay
                    // monitored next to those loaded for the new one.
                    zdd.clearStoredUrls();
                    updateDynamicUrls();
                }
            }
        };

        threatCallback = dynamicThreatCallback;
        ruleRunCallback = dynamicRuleRunCallback;
        statusCallback = dynamicStatusCallback;
        eventListener = dynamicEventListener;
    }

    /**
     * Only records that a config arrived; the URLs registered with the engine come from the stored
     * config that updateDynamicUrls reads.
     */
    synchronized void onDynamicConfig(List<ZipsZcloud.zDynamicThreatUrl> urlsList) {
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Got new DD config from vpc");
    }


    /**
     * Synchronized on the same lock as initialize, which calls it while already holding that lock;
     * this is allowed because Java locks are re-entrant.
     */
    synchronized private void updateDynamicUrls() {
        // Run level is read from a stored statistic: 3 selects the "qa" list, 2 selects "beta",
        // and any other value selects "prod".
        long runLevel = ZipsStatistics.getLStat("STAT_DYNAMIC_RUNLEVEL");
        // If someone mistakenly set the dynamic detection
        // runlevel to QA mode on a release build, we want
        // to just ignore it and use the production runlevel
        if (runLevel == 3L && Version.IS_RELEASE_VER) {
            // The correction is saved back to the stored statistic as well as applied to the local
            // copy, so later reloads also start from production.
            ZipsStatistics.setStat("STAT_DYNAMIC_RUNLEVEL", 1L);
            ZDetectionInternal.logEvent(ZLogLevel.WARNING, "ZDD was set in QA mode, but this is not a QA build. Changing to ZDD Production.");
            runLevel = 1L;
        }
        // No stored config means nothing is registered, and any URLs already held by the engine
        // are left as they are.
        String encodedConfig = ZipsStatistics.getStat("STAT_DYNAMIC_CONF");
        if (encodedConfig == null) {
            ZLog.d("No ZDD Urls available");
            return;
        }
        // De-obfuscate the config
        String decodedConfig = XorCodec.decodeString(encodedConfig, ZIAPInterface.getKeyMaterial("EncryptedThreatCursor:s"));
        // A decoded string that is not valid JSON, a missing array for the chosen level, or an
        // entry without "url" or "key" throws and ends the load; entries already registered stay
        // registered.
        try {
            JSONObject config = new JSONObject(decodedConfig);
            JSONArray urls;
            // Run levels: 3 = QA, 2 = beta, otherwise production
            if (runLevel == 3L) {
                // Example: with run level 2 and a "beta" array of two objects, the loop below
                // calls addUrlForMonitoring twice, once for each url and key pair.
                urls = config.getJSONArray("qa");
            } else if (runLevel == 2L) {
                urls = config.getJSONArray("beta");
            } else {
                urls = config.getJSONArray("prod");
            }
            for (int i = 0; i < urls.length(); i++) {
                JSONObject url = urls.getJSONObject(i);
                // Both fields are required, since getString throws when a key is absent instead of
                // returning a default.
                String fullPath = url.getString("url");
                String key = url.getString("key");
                // Register the URL and its key with ZDD for monitoring
                zdd.addUrlForMonitoring(fullPath, key);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Throws JSONException when the forensic string is not a JSON object; onThreat catches it and
     * the threat is then not reported at all.
     */
    private void reportThreat(String internalName, String triggerValue ,int threatId, String forensicString) throws JSONException {
        JSONObject threatsForensic = new JSONObject(forensicString);

        // The dynamic name, trigger and raw forensics are set on every event whatever the id, so
        // stored threats can later be deduplicated and checked for mitigation.
        ZipsZcloud.zEventThreatDetected.Builder threatDetected_builder = ZipsZcloud.zEventThreatDetected.newBuilder()
                .setDynamicInternalName(internalName)
                .setDynamicTrigger(triggerValue)
                .setDynamicForensicJson(forensicString);

        ZLog.d("Reporting dynamic threat as " + threatId);
        // Each branch picks the cloud type for a known id and copies the fields for that type from
        // the forensics; optString with "" means a missing key yields an empty field and never an
        // error.
        if (threatId == 0x23) { // SSL_MITM = 35,
            threatDetected_builder.setType(ZipsZcloud.threat_type.SSL_MITM)
                    .setSslMitmContent(threatsForensic.optString("SslMitmContent", ""))
                    .setSslMitmCertificate(threatsForensic.optString("SslMitmCertificate", ""));
        } else if (threatId == 0x27) { // DEVICE_ROOTED = 39
            threatDetected_builder.setType(ZipsZcloud.threat_type.DEVICE_ROOTED)
                    .setJsonJailbreakReasons(threatsForensic.optString("JailbreakReasons", ""));
        } else if (threatId == 0x25) { // SYSTEM_TAMPERING = 37
            // Both reason fields are filled from the same "SystemTamperingReasons" key.
            threatDetected_builder.setType(ZipsZcloud.threat_type.SYSTEM_TAMPERING)
                    .setJsonJailbreakReasons(threatsForensic.optString("SystemTamperingReasons", ""))
                    .setSystemTamperingReasons(threatsForensic.optString("SystemTamperingReasons", ""));
        } else if (threatId == 0x09) { // MALICIOUS_WEBSITE = 9
            threatDetected_builder.setType(ZipsZcloud.threat_type.MALICIOUS_WEBSITE)
                    .setHostAttack(ZipsZcloud.zEventThreatDetected.zHostAttack.newBuilder()
                            .setSuspectedUrl(threatsForensic.optString("SuspectedUrl", "")));
        } else if (threatId == 0x48) { // MALICIOUS_WEBSITE_OPENED = 72
            threatDetected_builder.setType(ZipsZcloud.threat_type.MALICIOUS_WEBSITE_OPENED)
                    .setHostAttack(ZipsZcloud.zEventThreatDetected.zHostAttack.newBuilder()
                            .setSuspectedUrl(threatsForensic.optString("SuspectedUrl", "")));
        } else if (threatId == 0x0d) { // APK_SUSPECTED = 13 (0x0d)
            // Scan category is DOWNLOADED only when "Downloaded" is true and INSTALLED otherwise,
            // including when the key is absent; risk scale falls back to 5.
            threatDetected_builder.setType(ZipsZcloud.threat_type.APK_SUSPECTED)
                    .setInstallerSource(threatsForensic.optString("InstallerSource", ""))
                    .setHostAttack(ZipsZcloud.zEventThreatDetected.zHostAttack.newBuilder()
                            .setFilename(threatsForensic.optString("Filename", ""))
                            .setFileHash(threatsForensic.optString("FileHash", ""))
                            .setMalwareScanCategory(threatsForensic.optBoolean("Downloaded") ? ZipsZcloud.ScanCategory.DOWNLOADED : ZipsZcloud.ScanCategory.INSTALLED)
                            .setMalwareRiskScale(threatsForensic.optInt("MalwareRiskScale", 5))
                            .setProcess(threatsForensic.optString("Process", ""))
                            .setDetectedLocally(true)
                            .setMalwareThreatName(threatsForensic.optString("MalwareThreatName", ""))
                            .setApplication(threatsForensic.optString("Application", "")));
        } else if (threatId == 0x0e) { // SSL_STRIP = 14
            threatDetected_builder.setType(ZipsZcloud.threat_type.SSL_STRIP)
                    .setSslStripReply(threatsForensic.optString("SslStripReply", ""));
        } else if (threatId == 0x0f) { // PROXY_CHANGE = 15
            // Proxy, gateway and DNS changes all use the same before/after address message, filled
            // from the same two keys.
            threatDetected_builder.setType(ZipsZcloud.threat_type.PROXY_CHANGE)
                    .setProxyConf(ZipsZcloud.zEventThreatDetected.IpAddressChange
                            .newBuilder()
                            .setIpBefore(threatsForensic.optString("IpBefore", ""))
                            .setIpAfter(threatsForensic.optString("IpAfter", "")));
        } else if (threatId == 0x10) { // GATEWAY_CHANGE = 16
            threatDetected_builder.setType(ZipsZcloud.threat_type.GATEWAY_CHANGE)
                    .setProxyConf(ZipsZcloud.zEventThreatDetected.IpAddressChange
                            .newBuilder()
                            .setIpBefore(threatsForensic.optString("IpBefore", ""))
                            .setIpAfter(threatsForensic.optString("IpAfter", "")));
        } else if (threatId == 0x11) { // DNS_CHANGE = 17
            threatDetected_builder.setType(ZipsZcloud.threat_type.DNS_CHANGE)
                    .setProxyConf(ZipsZcloud.zEventThreatDetected.IpAddressChange
                            .newBuilder()
                            .setIpBefore(threatsForensic.optString("IpBefore", ""))
                            .setIpAfter(threatsForensic.optString("IpAfter", "")));
        } else if (threatId == 0x17) { // FILES_SYSTEM_CHANGED = 23
            threatDetected_builder.setType(ZipsZcloud.threat_type.FILES_SYSTEM_CHANGED)
                    .setFileSystemChange(ZipsZcloud.zEventThreatDetected.FileSystemChange.newBuilder()
                            .setChangeType(ZipsZcloud.zEventThreatDetected.FileSystemChange.type.SYSTEM_FILE)
                            .setEvent(threatsForensic.optString("Event", ""))
                            .setFileHash(threatsForensic.optString("FileHash", ""))
                            .setFullPath(threatsForensic.optString("FullPath", ""))
                    );
        } else if (threatId == 0x19) { // UNKNOWN_SOURCES_ON = 25 (0x19)
            // Several ids, such as this one, only set the type because the event needs no extra
            // forensic fields.
            threatDetected_builder.setType(ZipsZcloud.threat_type.UNKNOWN_SOURCES_ON);
        } else if (threatId == 0x04) { // ARP_MITM = 4
            threatDetected_builder.setType(ZipsZcloud.threat_type.ARP_MITM)
                    .setNetworkThreat(
                            ZipsZcloud.zEventThreatDetected.zNetworkAttack.newBuilder()
                                    .setAttackerIp(threatsForensic.optString("AttackerIp", ""))
                                    .setAttackerMac(threatsForensic.optString("AttackerMac", ""))
                    );
        } else if (threatId == 0x24) { // NETWORK_HANDOFF = 36 (0x24)
            threatDetected_builder.setType(ZipsZcloud.threat_type.NETWORK_HANDOFF)
                    .setNetworkThreat(
                            ZipsZcloud.zEventThreatDetected.zNetworkAttack.newBuilder()
                                    .setAttackerIp(threatsForensic.optString("AttackerIp", ""))
                                    .setAttackerMac(threatsForensic.optString("AttackerMac", ""))
                    );
        } else if (threatId == 0x26) { // ROGUE_ACCESS_POINT = 38
            // Both rogue access point ids fill the same access-point entry, and the frequency
            // falls back to 0 when it is absent.
            threatDetected_builder.setType(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT)
                    .setRogueAccessPoint(
                            ZipsZcloud.AccessPointEntry.newBuilder()
                                    .setBSSID(threatsForensic.optString("BSSID", ""))
                                    .setSSID(threatsForensic.optString("SSID", ""))
                                    .setFrequency(threatsForensic.optDouble("Frequency", 0))
                    );
        } else if (threatId == 0x2c) { // USB_DEBUGGING_ON = 44
            threatDetected_builder.setType(ZipsZcloud.threat_type.USB_DEBUGGING_ON);
        } else if (threatId == 0x2f) { // DEVELOPER_OPTIONS_ON = 47
            threatDetected_builder.setType(ZipsZcloud.threat_type.DEVELOPER_OPTIONS_ON);
        } else if (threatId == 0x31) { // ENCRYPTION_NOT_ENABLED = 49
            threatDetected_builder.setType(ZipsZcloud.threat_type.ENCRYPTION_NOT_ENABLED);
        } else if (threatId == 0x32) { // PASSCODE_NOT_ENABLED = 50
            threatDetected_builder.setType(ZipsZcloud.threat_type.PASSCODE_NOT_ENABLED);
        } else if (threatId == 0x3d) { // SELINUX_DISABLED = 61
            threatDetected_builder.setType(ZipsZcloud.threat_type.SELINUX_DISABLED);
        } else if (threatId == 0x41) { // ROGUE_ACCESS_POINT_NEARBY = 65
            threatDetected_builder.setType(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY)
                    .setRogueAccessPoint(
                            ZipsZcloud.AccessPointEntry.newBuilder()
                                    .setBSSID(threatsForensic.optString("BSSID", ""))
                                    .setSSID(threatsForensic.optString("SSID", ""))
                                    .setFrequency(threatsForensic.optDouble("Frequency", 0))
                    );
        } else if (threatId == 0x42) { // UNSECURED_WIFI_NETWORK = 66
            // Reads the current BSSID through the stored app context, so this branch relies on
            // initialize having set appContext.
            String oldBssid = lastBssid;
            String currentBssid = WifiHelper.getCurrentBSSID(appContext);
            // Example: two reports while the device stays on the same access point give false on
            // the first one and true on the second.
            boolean sameBssid = oldBssid.equals(currentBssid);
            // Updated before the event is sent, so the next report compares against this network.
            lastBssid = currentBssid;

            threatDetected_builder.setType(ZipsZcloud.threat_type.UNSECURED_WIFI_NETWORK)
                    .setSubsequentThreat(sameBssid);
        } else if (threatId == 0x43) { // CAPTIVE_PORTAL = 67
            threatDetected_builder.setType(ZipsZcloud.threat_type.CAPTIVE_PORTAL)
                    .setCaptivePortalAfter(threatsForensic.optString("CaptivePortalAfter", ""))
                    .setCaptivePortalBefore(threatsForensic.optString("CaptivePortalBefore", ""));
        } else if (threatId == 0x44) { // TRACEROUTE_MITM = 68
            threatDetected_builder.setType(ZipsZcloud.threat_type.TRACEROUTE_MITM)
                    .setBaselineTraceroute(threatsForensic.optString("BaselineTraceroute", ""))
                    .setMitmTraceroute(threatsForensic.optString("MitmTraceroute", ""));
        } else if (threatId == 0x46) { // ANDROID_COMPATIBILITY_TESTING = 70
            threatDetected_builder.setType(ZipsZcloud.threat_type.ANDROID_COMPATIBILITY_TESTING)
                    .setAndroidCompatibilityCheckResponse(threatsForensic.optString("AndroidCompatibilityCheckResponse", ""));
        } else if (threatId == 0x47) { // ANDROID_BASIC_INTEGRITY = 71
            threatDetected_builder.setType(ZipsZcloud.threat_type.ANDROID_BASIC_INTEGRITY)
                    .setAndroidCompatibilityCheckResponse(threatsForensic.optString("AndroidCompatibilityCheckResponse", ""));
        } else if (threatId == 0x4b) { // APP_TAMPERING = 75
            threatDetected_builder.setType(ZipsZcloud.threat_type.APP_TAMPERING)
                    .setAppTamperingReasons(threatsForensic.optString("AppTamperingReasons", ""));
        } else if (threatId == 0x4c) { //  SIDELOADED_APP = 76
            threatDetected_builder.setType(ZipsZcloud.threat_type.SIDELOADED_APP)
                    .setSideloadedAppDeveloper(threatsForensic.optString("SideloadedAppDeveloper", ""))
                    .setSideloadedAppFilehash(threatsForensic.optString("SideloadedAppFilehash", ""))
                    .setSideloadedAppName(threatsForensic.optString("SideloadedAppName", ""))
                    .setSideloadedAppPackage(threatsForensic.optString("SideloadedAppPackage", ""));
        } else if (threatId == 0x4f) { // DANGERZONE_CONNECTED = 79
            threatDetected_builder.setType(ZipsZcloud.threat_type.DANGERZONE_CONNECTED);
        } else if (threatId == 0x50) { // DANGERZONE_NEARBY = 80
            threatDetected_builder.setType(ZipsZcloud.threat_type.DANGERZONE_NEARBY)
                    .setDangerzoneNearbyWifi(threatsForensic.optString("DangerzoneNearbyWifi", ""));
        } else if (threatId == 0x54) { // GOOGLE_PLAY_PROTECT_DISABLED = 84
            threatDetected_builder.setType(ZipsZcloud.threat_type.GOOGLE_PLAY_PROTECT_DISABLED);
        } else if (threatId == 0x55) { // ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED = 85
            threatDetected_builder.setType(ZipsZcloud.threat_type.ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED);
        } else if (threatId == 0x56) { // OVER_THE_AIR_UPDATES_DISABLED = 86
            threatDetected_builder.setType(ZipsZcloud.threat_type.OVER_THE_AIR_UPDATES_DISABLED);
        } else if (threatId == 0x57) { // ALWAYS_ON_VPN_APP_SET = 87
            threatDetected_builder.setType(ZipsZcloud.threat_type.ALWAYS_ON_VPN_APP_SET);
        } else if (threatId == 0x5f) { // DEVICE_ADMIN_ENABLED_APP = 95
            threatDetected_builder.setType(ZipsZcloud.threat_type.DEVICE_ADMIN_ENABLED_APP)
                    .setAppPackageName(threatsForensic.optString("AppPackageName", ""))
                    .setAppFilehash(threatsForensic.optString("AppFilehash", ""));
        } else if (threatId == 0x60) { // ACCESSIBILITY_ENABLED_APP = 96
            threatDetected_builder.setType(ZipsZcloud.threat_type.ACCESSIBILITY_ENABLED_APP)
                    .setAppPackageName(threatsForensic.optString("AppPackageName", ""))
                    .setAppFilehash(threatsForensic.optString("AppFilehash", ""));
        } else {
            // Any id not listed above, including zero, is sent as a generic dynamic threat, which
            // keeps only the dynamic name, trigger and forensics.
            ZLog.d("Reporting dynamic threat as dynamic threat");
            threatDetected_builder.setType(ZipsZcloud.threat_type.DYNAMIC_THREAT);
        }

        // The threat is wrapped in a general event and sent under the threat-detected event name.
        ZipsZcloud.zEventThreatDetected threatDetected = threatDetected_builder.build();

        ZipsZcloud.zIPSEvent zips_event = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threatDetected).build();
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, zips_event);
    }

    /**
     * Does nothing when the engine is not running, so repeated calls are harmless.
     */
    public synchronized void shutdown() {
        if (zdd != null) {
            // The listener is removed only when the shared instance is the concrete type, the same
            // test initialize used when adding it.
            if (ZDeviceEvents.getInstance() instanceof ZDeviceEvents) {
                ((ZDeviceEvents) ZDeviceEvents.getInstance()).unlisten(eventListener);
            }
            // Android events are turned off before the engine is stopped, in the reverse order of
            // initialize.
            zdd.disableAndroidEvents();
            zdd.stop();
            // Clearing the field lets a later initialize build a new engine, and makes
            // hasDynamicThreatType return false.
            zdd = null;
        }
    }

    /**
     * Creates the engine once; later calls while it runs change nothing. Its rules live in the
     * app's files directory.
     */
    public synchronized void initialize(Context appContext) {
        if (zdd != null) {
            return;
        }
        // Set before the engine is created, because the mitigation callback and the Wi-Fi lookup
        // in reportThreat read this field.
        this.appContext = appContext;
        zdd = new ZDD(appContext, appContext.getFilesDir().getPath(), ZDetection.getSdkVersion(),
                threatCallback, ruleRunCallback, statusCallback, null);
        // Android events are turned on before the device-event listener is attached, which is the
        // reverse of the order in shutdown.
        zdd.enableAndroidEvents();
        // Listeners live on the native-backed instance; a submitter set in its place takes none.
        if (ZDeviceEvents.getInstance() instanceof ZDeviceEvents) {
            ((ZDeviceEvents) ZDeviceEvents.getInstance()).listenAll(eventListener);
        }
        // Runs last because it registers URLs on the engine, which must already exist.
        updateDynamicUrls();
    }

    /**
     * Returns false whenever the engine is not running; otherwise the engine is asked using the
     * type's numeric value.
     */
    synchronized boolean hasDynamicThreatType(ThreatType threatType) {
        if (zdd != null) {
            return zdd.hasDynamicType(threatType.getValue());
        }
        return false;
    }
}
