/*
 * Builds a detected-threat record from a zEventReportAttack message and serves its details through
 * the Threat and ThreatForensics interfaces. create fills one JSONObject from the attack's base,
 * app, network and device sections and stores it as the string threatForensicJSON. Most getters
 * parse that string once into cachedJSON and read keys from it, giving an empty string for absent
 * keys. The mitigation setters mark the row mitigated in the threats content provider by UUID and
 * report a mitigated event to the cloud. They also switch off the VPN sinkhole or unsecure-traffic
 * tunnel when either was started for this same threat UUID.
 */
package com.prinevia.zdetection.db.model;

import static com.prinevia.zips.zcloud.ZipsZcloud.zips_event_names.*;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;

import com.prinevia.zdetection.HardcodedHelper;
import com.prinevia.zdetection.SupportedFeatures;
import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.api.v1.ThreatForensics;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.MalwareClassification;
import com.prinevia.zdetection.api.v1.enums.OutOfComplianceCharacteristic;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ThreatResponse;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.internalevent.MacAddressHandler;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.service.ZVpnService.VpnRunnable;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ThreadingHelper;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal.zEventReportAttack;
import com.prinevia.zips.zcloud.ZipsZcloud.out_of_compliance_characteristics;
import com.prinevia.zips.zcloud.ZipsZcloud.response_type;
import com.prinevia.zips.zcloud.ZipsZcloud.threat_type;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventAdbVerificationEnabled;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventAndroidBasicIntegrityMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventAndroidCompatibilityTestingMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventBlueborneMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventDeveloperOptionsMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventGooglePlayEnabled;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventMaliciousAppMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventNetworkChanged;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventNonUpgradeableOSMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventOtaUpdatesEnabled;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventOutOfComplianceAppMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventSELinuxDisabledMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventSideloadedAppMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventThreatDetected;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventThreatDetected.cogito_family_score;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventThreatDetected.zHostAttack;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventThreatDetected.zNetworkAttack;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventThreatMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventUnknownSourceMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventUsbDebuggingMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventVulnerableOSMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zIPSEvent;
import com.prinevia.zips.zcloud.ZipsZcloud.zOutOfComplianceApp;
import com.prinevia.zips.zcloud.ZipsZcloud.zOutOfComplianceApp.policy_characteristics;
import com.prinevia.zlog.ZLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its public fields can be set directly, but getCachedJSON parses threatForensicJSON only on its
 * first successful read, so once cachedJSON is filled, later changes to threatForensicJSON are not
 * seen by any getter. Type, category, severity, texts and links all come from threatInternalId
 * rather than from the JSON.
 */
public class Threat implements com.prinevia.zdetection.api.v1.Threat, ThreatForensics {

    private final static String TAG = "Threat";

    /**
     * Mirrors the provider's mitigated column for this UUID. setMitigated(Context, Map) sets it
     * after the provider update, and setMitigated(Context, false) clears it; isMitigated guards
     * both setAppMitigated and setMitigated(Context) against repeats.
     */
    public boolean mitigated;
    /**
     * Copied from the attack's simulated flag; a message without that field gives false.
     */
    public boolean simulated;
    /**
     * Wall-clock millis taken when create runs, not a time read from the attack message;
     * getAttackTime returns it.
     */
    public long threatTime;
    public String threatUUID;
    /**
     * Proto number of the attack's threat_type. ThreatType.getThreatType maps it back for every
     * type and category check, and the response manager is keyed by it for alert text, button
     * label, link and severity.
     */
    public int threatInternalId;
    /**
     * Serialized forensics object written once by onCreated; it is the source for every string
     * getter and for the response, policy and classification lists.
     */
    public String threatForensicJSON;
    /**
     * create never assigns it, so a freshly created Threat returns null from getThreatId.
     */
    public Long _id;
    /**
     * True when the detector marked this threat as a repeat; isAlertVisible then hides it whatever
     * its responses say.
     */
    public boolean subsequent;

    /**
     * Parsed form of threatForensicJSON, set by getCachedJSON on its first successful parse;
     * transient, so Java serialization leaves it out.
     */
    private transient JSONObject cachedJSON = null;

    /**
     * Filled lazily by getResponseList. Size zero means not loaded, so a threat whose JSON has no
     * responses is reparsed on every call.
     */
    private final transient List<ThreatResponse> response = new ArrayList<>();
    /**
     * Filled lazily by getMalwareClassifications, and only for APK_SUSPECTED threats; for every
     * other type it stays empty.
     */
    private final transient List<MalwareClassification> malwareClassifications = new ArrayList<>();

    /**
     * Passes the provider URI and this threat to ZDetectionInternal; setMitigated queues this on a
     * ThreadingHelper task rather than running it on the caller's thread.
     */
    private void notifyMitigation(final Uri uri) {
        ZDetectionInternal.notifyThreatMitigation(uri, this);
    }

    /**
     * All four initializers write into one shared JSONObject, and where keys overlap the later
     * write wins. For AppName the host-attack value beats the sideloaded label, which beats the
     * app-package label. onCreated must run last because it snapshots the object as a string, so
     * keys added afterwards would be lost. Any JSONException stops creation and reaches the
     * caller.
     */
    public static Threat create(final Context context, zEventReportAttack attack) throws JSONException {
        final Threat threat = new Threat();

        JSONObject json = new JSONObject();

        threat.initializeBaseFields(context, json, attack);
        threat.initializeAppFields(json, attack);
        threat.initializeNetworkFields(json, attack);
        threat.initializeDeviceFields(json, attack);
        threat.onCreated(json);

        return threat;
    }

    /**
     * Sets the identity fields (time, UUID, type number, simulated, subsequent) and writes the API
     * version, UUID, type, OS version, responses, current Wi-Fi and device addresses, and the
     * dynamic fields.
     */
    private void initializeBaseFields(Context context, JSONObject json, zEventReportAttack attack) throws JSONException {

        zEventThreatDetected externalThreat = attack.getExternalThreat();

        threatTime = System.currentTimeMillis();
        threatUUID = externalThreat.getThreatUuid();
        // Getters use this int, not the JSON copy written under threatInternalId below.
        threatInternalId = externalThreat.getType().getNumber();

        // hasSimulated separates an unset flag from false, and an unset one is written as false
        // explicitly.
        if (attack.hasSimulated()) {
            simulated = attack.getSimulated();
        } else {
            simulated = false;
        }

        subsequent = externalThreat.getSubsequentThreat();

        json.put("ApiVersion", getApiVersion());
        json.put("threatUUID", externalThreat.getThreatUuid());
        json.put("threatInternalId", externalThreat.getType());
        json.put("OsVersion", externalThreat.getForensicsOsVersion());

        // Each proto response number goes through ThreatResponse.fromProto and is stored by enum
        // name, and getResponseList reads it back with ThreatResponse.valueOf. Renaming a
        // ThreatResponse constant therefore breaks reading of records stored under the old name.
        List<response_type> responses = externalThreat.getResponsesList();
        JSONArray responseJSONArray = new JSONArray();
        for (response_type response : responses) {
            ThreatResponse threatResponse = ThreatResponse.fromProto(response.getNumber());
            responseJSONArray.put(threatResponse.name());
        }

        //if we have info
        if (responseJSONArray.length() > 0) {
            // With no responses the key is left out, so getResponseList catches getJSONArray's
            // exception and returns an empty list, and isAlertVisible is false.
            json.put("threatResponseList", responseJSONArray);
        }

        // Each Wi-Fi and device value is fetched twice, once for the emptiness check and once for
        // the stored value. An empty or missing value leaves its key out, and the matching getter
        // then returns an empty string.
        if (!TextUtils.isEmpty(WifiHelper.getCurrentSSID(context))) {
            json.put("Ssid", WifiHelper.getCurrentSSID(context));
        }

        if (!TextUtils.isEmpty(WifiHelper.getCurrentBSSID(context))) {
            json.put("Bssid", WifiHelper.getCurrentBSSID(context));
        }

        if (!TextUtils.isEmpty(WifiHelper.getOwnIP(context))) {
            json.put("DeviceIp", WifiHelper.getOwnIP(context));
        }

        if (!TextUtils.isEmpty(MacAddressHandler.getMacAddress(context))) {
            json.put("DeviceMac", MacAddressHandler.getMacAddress(context));
        }

        // The three dynamic fields are copied as they arrive and only when present in the message.
        if (externalThreat.hasDynamicForensicJson()) {
            json.put("DynamicForensicJson", externalThreat.getDynamicForensicJson());
        }
        if (externalThreat.hasDynamicTrigger()) {
            json.put("DynamicTrigger", externalThreat.getDynamicTrigger());
        }
        if (externalThreat.hasDynamicInternalName()) {
            json.put("DynamicInternalName", externalThreat.getDynamicInternalName());
        }
    }

    /**
     * Adds package, policy, malware and classification details. Several branches write the same
     * keys (AppName, AppPackageName, PackageName), and the later branch replaces the earlier
     * value.
     */
    private void initializeAppFields(JSONObject json, zEventReportAttack attack) throws JSONException {
        zEventThreatDetected externalThreat = attack.getExternalThreat();

        // Out-of-compliance apps store PackageName, AppVersion and AppHash, which getAppVersion,
        // getAppHash and getPackageName read back when an OUT_OF_COMPLIANCE_APP threat is
        // mitigated.
        if (externalThreat.hasOutOfComplianceApp()) {
            zOutOfComplianceApp app = externalThreat.getOutOfComplianceApp();
            json.put("PackageName", app.getPackage());
            json.put("AppVersion", app.getVersion());
            json.put("AppHash", app.getFilehash());

            //policy details
            JSONArray ooc_policy_names = new JSONArray();
            // Policy names go into ooc_policy_names in order, and each policy's characteristic
            // names go under a top-level key equal to the policy name itself.
            // getOocPolicyCharacteristics uses that key to find them.
            for(policy_characteristics policyDetails : app.getPolicyDetailsList()){

                ooc_policy_names.put(policyDetails.getPolicyName());

                //characteristics
                JSONArray characteristicsArray = new JSONArray();
                for(out_of_compliance_characteristics characteristic : policyDetails.getCharacteristicsList()){
                    // Characteristics are stored by OutOfComplianceCharacteristic name so
                    // getOocPolicyCharacteristics can rebuild them with valueOf.
                    OutOfComplianceCharacteristic characteristic_name = OutOfComplianceCharacteristic.fromValue(characteristic.getNumber());
                    characteristicsArray.put(characteristic_name.name());
                }

                //If there are characteristics, add to JSON
                if(characteristicsArray.length() > 0){
                    // A policy with no characteristics is still listed in ooc_policy_names but
                    // gets no key of its own, so getOocPolicyCharacteristics returns an empty list
                    // for it.
                    json.put(policyDetails.getPolicyName(), characteristicsArray);
                }
            }

            //If there are policies, add to JSON
            if(ooc_policy_names.length() > 0){
                json.put("ooc_policy_names", ooc_policy_names);
            }
        }

        if (externalThreat.hasAppPackageName()) {
            // getPackageName reads AppPackageName for device-admin and accessibility threats. The
            // AppName label written here can be replaced by the sideloaded or host-attack branches
            // below.
            json.put("AppPackageName", externalThreat.getAppPackageName());
            json.put("AppName", ApkUtil.getApkLabel(externalThreat.getAppPackageName()));
        }

        if(externalThreat.hasSideloadedAppDeveloper()){
            json.put("SideloadedAppDeveloper", externalThreat.getSideloadedAppDeveloper());
        }

        if (externalThreat.hasSideloadedAppName()) {
            json.put("SideloadedAppName", externalThreat.getSideloadedAppName());
        }

        if (externalThreat.hasSideloadedAppPackage()) {
            // getPackageName reads SideloadedAppPackage for SIDELOADED_APP threats; its label
            // replaces any AppName written above.
            json.put("SideloadedAppPackage", externalThreat.getSideloadedAppPackage());
            json.put("AppName", ApkUtil.getApkLabel(externalThreat.getSideloadedAppPackage()));
        }

        if (externalThreat.hasHostAttack()) {

            zHostAttack hostAttack = externalThreat.getHostAttack();

            // For a host attack naming an application, AppName is the installed label, or the raw
            // package name when that package is not installed.
            if (hostAttack.hasApplication()) {
                String pkgName = hostAttack.getApplication();
                json.put("AppPackageName", pkgName);

                //use app label for Malware App Name
                boolean installed = ApkUtil.isPackageInstalled(pkgName);
                if (installed) {
                    json.put("AppName", ApkUtil.getApkLabel(pkgName));
                } else {
                    json.put("AppName", pkgName);
                }

                // With no filename the path defaults to "/unknown", which normally fails the
                // exists check below, so an installed package gets its real APK path recorded
                // instead.
                String pathname = "/unknown";
                if (hostAttack.hasFilename()) {
                    pathname = hostAttack.getFilename();
                }

                //if path does not exist but of the pkgname is installed, grab the installed path
                File dir = new File(pathname);
                // MalwarePath takes ApkUtil's install path only when the given file is missing and
                // the package is installed. Otherwise the given path, or "/unknown", is stored
                // whether or not it exists.
                if (dir.exists() == false && installed) {
                    String installedPath = ApkUtil.getApkPath(pkgName);
                    info("Path does not exist: " + pathname);
                    info("Package " + pkgName + " is installed at " + installedPath);
                    json.put("MalwarePath", installedPath);
                } else {
                    json.put("MalwarePath", pathname);
                }

            }
            if (hostAttack.hasMalwareThreatName()) {
                json.put("MalwareName", hostAttack.getMalwareThreatName());
            }
            if (hostAttack.hasFileHash()) {
                json.put("MalwareHash", hostAttack.getFileHash());
            }
            if (hostAttack.hasProcess()) {
                json.put("ProcessName", hostAttack.getProcess());
            }
            if (hostAttack.hasApplication()) {
                // The application is also stored under PackageName, which getPackageName reads for
                // every type except sideloaded, device-admin and accessibility threats.
                json.put("PackageName", hostAttack.getApplication());
            }
            if (hostAttack.hasMalwareDetectionSource()) {
                json.put("MalwareSource", hostAttack.getMalwareDetectionSource());
            }
            if (hostAttack.hasSuspectedUrl()) {
                json.put("MaliciousUrl", hostAttack.getSuspectedUrl());
            }
            if (hostAttack.hasDetectedLocally()) {
                // Stored as the string "true" or "false" so getDetectedLocally compares text; a
                // missing key reads as false there.
                json.put("DetectedLocally", hostAttack.getDetectedLocally() ? "true" : "false");
            }
        }

        // Each family score becomes an object with family and score. getMalwareClassifications
        // later parses family as a number when it can, and as a name otherwise.
        JSONArray cogitoFamilyScoreJSON = new JSONArray();
        List<cogito_family_score> cogitoFamilyScores = externalThreat.getCogitoFamilyScoresList();
        for(cogito_family_score familyScore : cogitoFamilyScores){
            JSONObject familyJSON = new JSONObject();
            familyJSON.put("family", familyScore.getFamily());
            familyJSON.put("score", familyScore.getScore());
            cogitoFamilyScoreJSON.put(familyJSON);
        }

        if(cogitoFamilyScoreJSON.length() > 0){
            json.put("MalwareClassifications", cogitoFamilyScoreJSON);
        }
    }

    /**
     * Adds the changed file's full path and the suspicious profile's name, each only when the
     * message carries that section.
     */
    private void initializeDeviceFields(JSONObject json, zEventReportAttack attack) throws JSONException {
        zEventThreatDetected externalThreat = attack.getExternalThreat();

        if (externalThreat.hasFileSystemChange()) {
            json.put("FilePath", externalThreat.getFileSystemChange().getFullPath());
        }

        if (externalThreat.hasSuspiciousProfile()) {
            json.put("ProfileName", externalThreat.getSuspiciousProfile().getProfileName());
        }
    }

    /**
     * Adds nearby danger-zone networks, the network attack's addresses, proxy configuration
     * changes, and tampered URL and blocked domain, each only when present.
     */
    private void initializeNetworkFields(JSONObject json, zEventReportAttack attack) throws JSONException {
        zEventThreatDetected externalThreat = attack.getExternalThreat();
        if (externalThreat.hasDangerzoneNearbyWifi()) {
            json.put("DangerZoneNearbyNetworks", externalThreat.getDangerzoneNearbyWifi());
        }

        if (externalThreat.hasNetworkThreat()) {
            zNetworkAttack networkAttack = externalThreat.getNetworkThreat();

            // A missing IP or MAC becomes an empty string, so the host-name lookup runs only when
            // both are present; an IP with no MAC, for example, gives no AttackerHost entry.
            String attackerIp = networkAttack.hasAttackerIp() ? networkAttack.getAttackerIp() : "";
            String attackerMac = networkAttack.hasAttackerMac() ? networkAttack.getAttackerMac() : "";
            String hostName = !attackerIp.equals("") && !attackerMac.equals("") ? WifiHelper.getHostName(attackerIp, attackerMac) : "";

            if (networkAttack.hasInterface()) {
                json.put("Interface", networkAttack.getInterface());
            }
            if (networkAttack.hasAttackerIp()) {
                json.put("AttackerIp", networkAttack.getAttackerIp());
            }
            if (networkAttack.hasAttackerMac()) {
                json.put("AttackerMac", networkAttack.getAttackerMac());
            }
            // The looked-up host name is stored only when the lookup returns something non-empty.
            if (!TextUtils.isEmpty(hostName)) {
                json.put("AttackerHost", hostName);
            }
            if (networkAttack.hasGwIp()) {
                json.put("GatewayIp", networkAttack.getGwIp());
            }
            if (networkAttack.hasGwMac()) {
                json.put("GatewayMac", networkAttack.getGwMac());
            }
        }

        if (externalThreat.hasProxyConf()) {
            // The proxy's before and after addresses are each stored only when that field is
            // present; getConfIpAfter reads the after address.
            if (externalThreat.getProxyConf().hasIpBefore()) {
                json.put("IpBefore", externalThreat.getProxyConf().getIpBefore());
            }
            if (externalThreat.getProxyConf().hasIpAfter()) {
                json.put("IpAfter", externalThreat.getProxyConf().getIpAfter());
            }
        }
        if (externalThreat.hasTamperedUrl()) {
            json.put("TamperedUrl", externalThreat.getTamperedUrl());
        }
        if (externalThreat.hasBlockedDomain()) {
            json.put("BlockedDomain", externalThreat.getBlockedDomain());
        }
    }

    /**
     * Freezes the built JSON into threatForensicJSON. cachedJSON is still null, so the first
     * getter call reparses this string.
     */
    private void onCreated(JSONObject json) {
        info("onCreated(): ");
        threatForensicJSON = json.toString();
        info("\tthreatForensicJSON" + threatForensicJSON);
    }

    /**
     * Set the threat as mitigated.
     *
     * @param context
     * @param params
     */
    private void setMitigated(final Context context, Map<String, String> params) {
        // With a null context, neither the cloud event nor the provider update happens and the
        // mitigated flag is unchanged; the VPN checks below run either way.
        if (context != null) {
            if (params == null) {
                // A null map becomes empty so both reporters can iterate and look up keys;
                // doMitigationOld's valueOf calls still need mitigation_reason for app types.
                params = new HashMap<>();
            }
            // The feature flag picks one reporter. doMitigation sends one generic mitigated event
            // carrying every param, and doMitigationOld sends a type-specific event built from the
            // threat and chosen params.
            if (SupportedFeatures.isSupported(SupportedFeatures.FEATURE.CONSOLIDATED_MITIGATIONS)) {
                doMitigation(context, params);
            } else {
                doMitigationOld(context, params);
            }

            // Rows are addressed by UUID, as the threats URI with /uuid/<threatUUID> appended, not
            // by _id.
            Uri uri = ZDetectionProvider.getContentUriThreats(context)
                    .buildUpon()
                    .appendPath("uuid")
                    .appendPath(threatUUID)
                    .build();

            ContentValues cv = new ContentValues();
            cv.put("mitigated", true);
            // The in-memory flag is set only after the provider update call returns. The listener
            // notification is then queued with a 0 ms delay so it runs on a ThreadingHelper task.
            context.getContentResolver().update(uri, cv, null, null);
            mitigated = true;
            ThreadingHelper.getInstance().submitTask(() -> notifyMitigation(uri), 0L);
            info("setMitigated(): true");
        }

        // The VPN service records the UUID of the threat that turned on its sinkhole and its
        // unsecure-traffic tunnel. Mitigating that same threat turns each feature off through
        // runOnVpnService, and the two checks are independent.
        if (ZVpnService.IsRunning) {
            info("VPN running, checking if we need to disable sinkhole. threatuuid=" + getThreatUUID() + " sinkholeuuid=" + ZVpnService.sinkholeOriginalThreatUUID);
            if (getThreatUUID().equals(ZVpnService.sinkholeOriginalThreatUUID)) {
                info("Disabling sinkhole as original threat is mitigated");
                ZVpnService.runOnVpnService(context, new VpnRunnable() {
                    @Override
                    public void run(final ZVpnService vpnService) {
                        vpnService.disableNetworkSinkhole();
                    }
                });
            }

            if (getThreatUUID().equals(ZVpnService.tunnelUnsecureTrafficOriginalThreatUUID)) {
                info("Disabling tunnel unsecure traffic as original threat is mitigated");
                ZVpnService.runOnVpnService(context, new VpnRunnable() {
                    @Override
                    public void run(final ZVpnService vpnService) {
                        vpnService.disableTunnelUnsecureTraffic();
                    }
                });
            }
        }

    }

    @Override
    public JSONObject forensicsJSON() {
        return getCachedJSON();
    }

    @Override
    public CharSequence getAlertText() {
        String text = ZDetectionInternal.getThreatResponseManager().getLocalizedText(threatInternalId);

        CharSequence alertText;
        if (!TextUtils.isEmpty(text)) {
            alertText = HardcodedHelper.replaceVariables(this, text);
        } else {
            alertText = HardcodedHelper.getHardcodedAlertText(this);
        }

        return alertText;
    }

    public String getAppHash() {
        // APK_SUSPECTED threats keep their hash under MalwareHash from the host attack, and all
        // others under AppHash from the out-of-compliance app; either may be an empty string.
        if (getThreatType() == ThreatType.APK_SUSPECTED) {
            return getStringFromJSON("MalwareHash");
        }
        return getStringFromJSON("AppHash");
    }

    @Override
    public String getAppName() {
        return getStringFromJSON("AppName");
    }

    public String getAppVersion() {
        return getStringFromJSON("AppVersion");
    }

    @Override
    public long getAttackTime() {
        return threatTime;
    }

    public String getAttackerIP() {
        return getStringFromJSON("AttackerIp");
    }

    public String getBSSID() {
        return getStringFromJSON("Bssid");
    }

    public String getBlockedDomain() {
        return getStringFromJSON("BlockedDomain");
    }

    @Override
    public String getButtonText() {
        // The label comes from the response manager by internal id and is not stored with the
        // threat.
        return ZDetectionInternal.getThreatResponseManager().getButtonLabel(threatInternalId);
    }

    public String getConfIpAfter() {
        return getStringFromJSON("IpAfter");
    }

    public String getDangerZoneNearbyNetwork() {
        return getStringFromJSON("DangerZoneNearbyNetworks");
    }

    public boolean getDetectedLocally() {
        // A missing key gives an empty string and so false; lowercasing first makes the comparison
        // case-insensitive.
        return TextUtils.equals(getStringFromJSON("DetectedLocally").toLowerCase(), "true");
    }

    public String getDynamicForensicJson() {
        return getStringFromJSON("DynamicForensicJson");
    }
    public String getDynamicInternalName() {
        return getStringFromJSON("DynamicInternalName");
    }
    public String getDynamicTrigger() {
        return getStringFromJSON("DynamicTrigger");
    }


    public String getFilePath() {
        return getStringFromJSON("FilePath");
    }

    @Override
    public String getHumanThreatName() {
        // Returns the same string as getHumanThreatType: the type's localized name with this
        // threat's variables substituted.
        return HardcodedHelper.replaceVariablesWithString(this, getThreatType().getLocalizedString(ZDetectionInternal.getAppContext()));
    }

    @Override
    public CharSequence getHumanThreatSummary() {
        // The hardcoded description comes first; an empty one falls back to getAlertText, which
        // may itself use localized or hardcoded text.
        CharSequence description = HardcodedHelper.getHardcodedDescription(this);
        if (TextUtils.isEmpty(description)) {
            description = getAlertText();
        }
        return description;
    }

    @Override
    public String getHumanThreatType() {
        return HardcodedHelper.replaceVariablesWithString(this, getThreatType().getLocalizedString(ZDetectionInternal.getAppContext()));
    }

    public String getInterface() {
        return getStringFromJSON("Interface");
    }

    public String getMaliciousUrl() {
        return getStringFromJSON("MaliciousUrl");
    }

    @Override
    public MalwareClassification getMalwareClassification(MalwareClassification.Family family) {
        // Returns the first classification whose family matches, or null for a type other than
        // APK_SUSPECTED or when no family matches.
        if(getThreatType() == ThreatType.APK_SUSPECTED){
            for(MalwareClassification malwareClassification : getMalwareClassifications()){
                if(malwareClassification.getFamily() == family){
                    return malwareClassification;
                }
            }
        }
        return null;
    }

    @Override
    public List<MalwareClassification> getMalwareClassifications() {

        // For APK_SUSPECTED the list is built on the first call and the same list is returned
        // afterward, since it is never empty after a build; every other type gets the empty list.
        if(getThreatType() == ThreatType.APK_SUSPECTED){
            if(malwareClassifications.size() == 0){
                JSONObject cachedJSON = getCachedJSON();
                JSONArray malwareClassificationsJson = cachedJSON.optJSONArray("MalwareClassifications");
                // With no family scores, one classification is made from the MalwareName up to its
                // first dot, with score 1.0; for example "Trojan.Generic" gives the family name
                // "Trojan".
                if(malwareClassificationsJson == null || malwareClassificationsJson.length() == 0){
                    //If no data returned, then use the name that was passed from the attack
                    String malwareName = getMalwareName();
                    String[] splitMalwareName = malwareName.split("\\.");
                    malwareClassifications.add(MalwareClassification.createFromNameString(splitMalwareName[0], 1.0));
                } else {
                    for(int index = 0; index < malwareClassificationsJson.length(); index++){
                        JSONObject classificationJson = malwareClassificationsJson.optJSONObject(index);
                        String family = classificationJson.optString("family");
                        // A numeric family string is looked up by number, and anything else, such
                        // as "Adware", is treated as a family name. A missing score reads as NaN
                        // from optDouble.
                        try{
                            int familyNumber = Integer.parseInt(family);
                            MalwareClassification malwareClassification = MalwareClassification.createFromNumberString(familyNumber, classificationJson.optDouble("score"));
                            malwareClassifications.add(malwareClassification);
                        } catch(NumberFormatException e){
                            //If not a number, then use family name string
                            MalwareClassification malwareClassification = MalwareClassification.createFromNameString(classificationJson.optString("family"), classificationJson.optDouble("score"));
                            malwareClassifications.add(malwareClassification);
                        }
                    }
                }
            }
        }
        return malwareClassifications;
    }

    @Override
    public String getMalwareName() {
        return getStringFromJSON("MalwareName");
    }

    public String getMalwarePath() {
        // Only APPLICATION-category threats have a path. When none was stored, the installed APK
        // path of getPackageName is looked up live; every other category returns an empty string.
        if (getThreatCategory() == ThreatCategory.APPLICATION) {
            String path = getStringFromJSON("MalwarePath");
            if (TextUtils.isEmpty(path)) {
                path = ApkUtil.getApkPath(getPackageName());
            }
            return path;
        }
        return "";
    }

    public String getMalwareSource() {
        return getStringFromJSON("MalwareSource");
    }

    @Override
    public String getMoreInfoURL() {
        return ZDetectionInternal.getThreatResponseManager().getMoreInfoLink(threatInternalId);
    }

    @Override
    public List<OutOfComplianceCharacteristic> getOocPolicyCharacteristics(String policyName) {
        // Reads the array stored under the policy name and maps each entry with valueOf. A missing
        // key, a non-array value or an unknown name is caught and logged, and entries added before
        // the failure stay in the list.
        final List<OutOfComplianceCharacteristic> policyCharacteristics = new ArrayList<>();

        if (getThreatType() == ThreatType.OUT_OF_COMPLIANCE_APP){
            try{
                JSONArray oocPolicyCharacteristics = getCachedJSON().getJSONArray(policyName);
                for(int i = 0; i < oocPolicyCharacteristics.length(); i++ ){
                    policyCharacteristics.add(OutOfComplianceCharacteristic.valueOf(oocPolicyCharacteristics.getString(i)));
                }
            }catch (Exception e){
                info("\tNo policyName by the name: " + policyName);
            }
        }
        return policyCharacteristics;
    }

    @Override
    public List<String> getOocPolicyNames() {
        // Returns the names from ooc_policy_names in stored order; a threat of another type or one
        // without the key gives an empty list.
        final List<String> oocPolicyNames = new ArrayList<>();

        if (getThreatType() == ThreatType.OUT_OF_COMPLIANCE_APP){
            try{
                JSONArray oocPolicyNameList = getCachedJSON().getJSONArray("ooc_policy_names");
                for(int i = 0; i < oocPolicyNameList.length(); i++){
                    String oocPolicyName = oocPolicyNameList.getString(i);
                    oocPolicyNames.add(oocPolicyName);
                }
            }catch (Exception e){
                info("\tNo ooc policies for this threat.");
            }
        }
        return oocPolicyNames;
    }

    public String getOsVersion() {
        return getStringFromJSON("OsVersion");
    }

    @Override
    public String getPackageName() {
        // The key depends on type: SIDELOADED_APP uses SideloadedAppPackage, device-admin and
        // accessibility threats use AppPackageName, and the rest use PackageName, which create
        // writes only for out-of-compliance apps and host attacks naming an application.
        if (getThreatType() == ThreatType.SIDELOADED_APP) {
            return getStringFromJSON("SideloadedAppPackage");
        }
        if (getThreatType() == ThreatType.DEVICE_ADMIN_ENABLED_APP || getThreatType() == ThreatType.ACCESSIBILITY_ENABLED_APP) {
            return getStringFromJSON("AppPackageName");
        }
        return getStringFromJSON("PackageName");
    }

    public String getProcessName() {
        return getStringFromJSON("ProcessName");
    }

    @Override
    public List<ThreatResponse> getResponseList() {
        // Loads from threatResponseList only while the list is empty. Any parse or name failure is
        // swallowed and leaves whatever was added before it, and an empty result is retried on the
        // next call.
        if (response.size() == 0) {
            try {
                JSONArray jsonArray = getCachedJSON().getJSONArray("threatResponseList");
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    String responseString = jsonArray.getString(i);
                    ThreatResponse threatResponse = ThreatResponse.valueOf(responseString);
                    response.add(threatResponse);
                }
            } catch (Exception e) {
            }
        }
        return response;
    }

    @Override
    public String getSSID() {
        return getStringFromJSON("Ssid");
    }

    @Override
    public String getSeverity() {
        // The severity comes from the response manager for this internal id, and its enum name is
        // returned.
        return getThreatSeverity().name();
    }

    public String getSideloadedAppDeveloper(){
        return getStringFromJSON("SideloadedAppDeveloper");
    }

    public String getSideloadedAppName() {
        return getStringFromJSON("SideloadedAppName");
    }

    @Override
    public ThreatCategory getThreatCategory() {
        // Category is derived from the ThreatType mapped from threatInternalId, so both type and
        // category checks rest on that one number.
        return ThreatType.getThreatType(threatInternalId).getThreatCategory();
    }

    private JSONObject getCachedJSON() {
        // Parses threatForensicJSON on first use and caches it. If parsing fails, for a null or
        // malformed string, a new empty object is returned without caching, so getters see no keys
        // and parsing is tried again on the next call.
        if (cachedJSON == null) {
            try {
                cachedJSON = new JSONObject(threatForensicJSON);
            } catch (Exception e) {
                return new JSONObject();
            }
        }
        return cachedJSON;
    }

    public String getThreatForensicJSON() {
        return threatForensicJSON;
    }

    @Override
    public Long getThreatId() {
        return _id;
    }

    @Override
    public int getThreatInternalID() {
        return threatInternalId;
    }

    @Override
    public ThreatSeverity getThreatSeverity() {
        // Severity is looked up live from the response manager each call, keyed by the internal
        // id.
        return ZDetectionInternal.getThreatResponseManager().getThreatSeverity(threatInternalId);
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.getThreatType(threatInternalId);
    }

    @Override
    public String getThreatUUID() {
        return threatUUID;
    }

    @Override
    public boolean hasMalwareClassification(MalwareClassification.Family family) {
        if(getThreatType() == ThreatType.APK_SUSPECTED){
            for(MalwareClassification malwareClassification : getMalwareClassifications()){
                if(malwareClassification.getFamily() == family){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isAlertVisible() {
        // Subsequent threats never show an alert; others show one only when ALERT_USER is among
        // the stored responses.
        if (subsequent) {
            return false;
        }
        return getResponseList().contains(ThreatResponse.ALERT_USER);
    }

    @Override
    public boolean isMitigated() {
        return mitigated;
    }

    @Override
    public boolean isSimulated() {
        return simulated;
    }

    /**
     * Reasons travel as the mitigation_reason string param. doMitigationOld maps them to cloud
     * reason enums, and DELETED stops the malicious-app report for sideloaded and suspected-APK
     * threats.
     */
    public static enum AppMitigationReason {
        NOT_OUT_OF_COMPLIANCE,
        UNINSTALLED,
        DELETED,
        NOT_MALICIOUS,
        UNKNOWN
    }

    /**
     * Does nothing if already mitigated. Otherwise it sends the reason and package, adds hash and
     * version for out-of-compliance apps or developer, name and package for sideloaded apps, then
     * delegates to setMitigated.
     */
    public void setAppMitigated(Context context, AppMitigationReason reason) {
        if (!isMitigated()) {
            Map<String, String> params = new HashMap<>();
            params.put("mitigation_reason", reason.name());
            params.put("package_name", getPackageName());
            if(getThreatType() == ThreatType.OUT_OF_COMPLIANCE_APP){
                params.put("app_hash", getAppHash());
                params.put("app_version", getAppVersion());
            }
            if(getThreatType() == ThreatType.SIDELOADED_APP){
                params.put("sideloaded_app_developer",getSideloadedAppDeveloper());
                params.put("sideloaded_app_name",getSideloadedAppName());
                params.put("sideloaded_app_package",getPackageName());
            }
            setMitigated(context, params);
        }
    }

    /**
     * A null current connection reports "Unknown" for ssid and bssid. A null last connection falls
     * back to the Ssid and Bssid recorded when this threat was created, and a null ctx does
     * nothing. Unlike setAppMitigated, it does not check isMitigated first.
     */
    public void setNetworkMitigated(Context ctx, WifiConnection current, WifiConnection last) {
        if (ctx != null) {
            Map<String, String> params = new HashMap<>();
            if (current == null) {
                params.put("ssid", "Unknown");
                params.put("bssid", "Unknown");
            } else {
                params.put("ssid", current.ssid);
                params.put("bssid", current.bssid);
            }

            if (last == null) {
                params.put("last_bssid", getBSSID());
                params.put("last_ssid", getSSID());
            } else {
                params.put("last_bssid", last.bssid);
                params.put("last_ssid", last.ssid);
            }
            setMitigated(ctx, params);
        }
    }

    @Override
    public String toString(String template) {
        // The template's variables are filled from this threat by HardcodedHelper.
        return HardcodedHelper.replaceVariablesWithString(this, template);
    }

    public void setMitigated(Context context, boolean mitigated) {
        // True delegates to setMitigated(Context), which does nothing if already mitigated. False
        // only clears the provider column and the flag; it sends no cloud event and leaves the VPN
        // features alone.
        if (mitigated) {
            setMitigated(context);
        } else {
            Uri uri = ZDetectionProvider.getContentUriThreats(context)
                    .buildUpon()
                    .appendPath("uuid")
                    .appendPath(threatUUID)
                    .build();

            ContentValues cv = new ContentValues();
            cv.put("mitigated", false);
            context.getContentResolver().update(uri, cv, null, null);
            this.mitigated = false;
        }
    }

    public void setMitigated(Context context) {
        // Picks params by category. APPLICATION threats choose a reason from file and install
        // state, NETWORK threats report "Unknown" for the current network with the recorded one as
        // last, and all others send empty params.
        if (!isMitigated()) {
            if (getThreatCategory() == ThreatCategory.APPLICATION) {

                String malwarePath = getMalwarePath();
                // DELETED applies only when the malware path lies in the download directory and
                // the file is gone. Otherwise a package that is no longer installed is
                // UNINSTALLED, and one that is still installed is UNKNOWN.
                if (ApkUtil.isInDownloadDirectory(malwarePath) && !new File(malwarePath).exists()) {
                    setAppMitigated(context, AppMitigationReason.DELETED);
                } else if (!ApkUtil.isPackageInstalled(getPackageName())) {
                    setAppMitigated(context, AppMitigationReason.UNINSTALLED);
                } else {
                    setAppMitigated(context, AppMitigationReason.UNKNOWN);
                }
            } else if (getThreatCategory() == ThreatCategory.NETWORK) {
                HashMap<String, String> params = new HashMap<>();
                params.put("bssid", "Unknown");
                params.put("ssid", "Unknown");
                params.put("last_bssid", getBSSID());
                params.put("last_ssid", getSSID());
                setMitigated(context, params);
            } else {
                setMitigated(context, new HashMap<>());
            }
        }
    }

    /**
     * Sends one EVENT_THREAT_MITIGATED event carrying UUID, type and every param as a key/value
     * pair, in the map's iteration order.
     */
    private void doMitigation(Context context, Map<String, String> params) {
        info("doMitigation(" + getThreatUUID() + ")");

        // Knox data-loss-prevention actions are undone first, but only when that response was
        // stored with the threat.
        if (getResponseList().contains(ThreatResponse.KNOX_DATA_LOSS_PREVENTION)) {
            info("doMitigation() : mitigating ZKNOX actions");
            KnoxManager.mitigateDataLossPreventionActions(context);
        }

        zEventThreatMitigated.Builder threatMitigation = zEventThreatMitigated.newBuilder()
                .setThreatUuid(getThreatUUID())
                .setType(threat_type.valueOf(threatInternalId));

        for (Map.Entry<String, String> p : params.entrySet()) {
            zEventThreatMitigated.MitigationParameter param = zEventThreatMitigated.MitigationParameter.newBuilder()
                    .setKey(p.getKey())
                    .setValue(p.getValue())
                    .build();

            threatMitigation.addParams(param);
        }

        zIPSEvent event = zIPSEvent.newBuilder().setThreatMitigated(threatMitigation).build();
        Zcloud.notifyZipsEvent(EVENT_THREAT_MITIGATED, event);
    }

    @Deprecated
    private void doMitigationOld(Context context, Map<String, String> params) {
        info("doMitigationOld(" + getThreatType() + ": " + getThreatUUID() + ")");

        if (getResponseList().contains(ThreatResponse.KNOX_DATA_LOSS_PREVENTION)) {
            info("doMitigationOld() : mitigating ZKNOX actions");
            KnoxManager.mitigateDataLossPreventionActions(context);
        }

        if (getThreatType() == ThreatType.OUT_OF_COMPLIANCE_APP) {

            // valueOf throws on a missing or unknown reason, so this branch needs
            // mitigation_reason, which setAppMitigated always supplies. Only NOT_OUT_OF_COMPLIANCE
            // keeps its meaning; every other reason is sent as REMOVED.
            final AppMitigationReason mitigationReason = AppMitigationReason.valueOf(params.get("mitigation_reason"));

            info("\tPackage: " + getPackageName());
            info("\tReason: " + mitigationReason);

            zEventOutOfComplianceAppMitigated oocAppMitigated = zEventOutOfComplianceAppMitigated.newBuilder()
                    .setPackageName(getPackageName())
                    .setMitigationReason(mitigationReason == AppMitigationReason.NOT_OUT_OF_COMPLIANCE ? zEventOutOfComplianceAppMitigated.MitigationReason.NOT_OUT_OF_COMPLIANCE : zEventOutOfComplianceAppMitigated.MitigationReason.REMOVED)
                    .setVersion(getAppVersion())
                    .setFilehash(getAppHash())
                    .build();

            zIPSEvent event = zIPSEvent.newBuilder().setOutOfComplianceAppMitigated(oocAppMitigated).build();

            Zcloud.notifyZipsEvent(EVENT_OUT_OF_COMPLIANCE_APP_MITIGATED, event);
        }

        if (getThreatType() == ThreatType.SIDELOADED_APP) {
            // Always sends a sideloaded event first, then a malicious-app event unless the reason
            // is DELETED. Here a missing or unknown reason becomes UNKNOWN instead of throwing,
            // and is reported as REMOVED.
            info("\t" + getSideloadedAppDeveloper() + " " + getSideloadedAppName() + " " + getPackageName());

            zEventSideloadedAppMitigated sideloadedAppMitigated = zEventSideloadedAppMitigated.newBuilder()
                    .setSideloadedAppDeveloper(getSideloadedAppDeveloper())
                    .setSideloadedAppName(getSideloadedAppName())
                    .setSideloadedAppPackage(getPackageName())
                    .build();

            zIPSEvent sideloadedAppEvent = zIPSEvent.newBuilder().setSideloadedAppMitigated(sideloadedAppMitigated).build();
            Zcloud.notifyZipsEvent(EVENT_SIDELOADED_APP_MITIGATED, sideloadedAppEvent);


            final String mitigationReasonString = params.get("mitigation_reason");
            AppMitigationReason mitigationReason;
            try {
                mitigationReason = AppMitigationReason.valueOf(mitigationReasonString);
            } catch (final Exception exception) {
                mitigationReason = AppMitigationReason.UNKNOWN;
            }
            final zEventMaliciousAppMitigated.MitigationReason maliciousAppMitigationReason;
            if (mitigationReason == AppMitigationReason.NOT_MALICIOUS) {
                maliciousAppMitigationReason = zEventMaliciousAppMitigated.MitigationReason.NOT_MALICIOUS;
            } else if (mitigationReason == AppMitigationReason.DELETED) {
                maliciousAppMitigationReason = zEventMaliciousAppMitigated.MitigationReason.DELETED;
            } else {
                maliciousAppMitigationReason = zEventMaliciousAppMitigated.MitigationReason.REMOVED;
            }

            //don't notify
            if (mitigationReason == AppMitigationReason.DELETED) {
                info("\tNot mitigating DELETED on server. Bypassing.");
                return;
            }

            zEventMaliciousAppMitigated maliciousAppMitigated = zEventMaliciousAppMitigated.newBuilder()
                    .setPackageName(getPackageName())
                    .setMitigationReason(maliciousAppMitigationReason)
                    .build();

            zIPSEvent maliciousAppEvent = zIPSEvent.newBuilder().setMaliciousAppMitigated(maliciousAppMitigated).build();

            Zcloud.notifyZipsEvent(EVENT_MALICIOUS_APP_MITIGATED, maliciousAppEvent);
        }

        // NOT_MALICIOUS passes through and DELETED ends the method without sending; everything
        // else, including UNINSTALLED and UNKNOWN, is reported as REMOVED.
        if (getThreatType() == ThreatType.APK_SUSPECTED) {

            final AppMitigationReason mitigationReason = AppMitigationReason.valueOf(params.get("mitigation_reason"));

            info("\t" + "PackageName:" + getPackageName());
            info("\tReason: " + mitigationReason);

            final zEventMaliciousAppMitigated.MitigationReason mitigationReasonToPass;
            if (mitigationReason == AppMitigationReason.NOT_MALICIOUS) {
                mitigationReasonToPass = zEventMaliciousAppMitigated.MitigationReason.NOT_MALICIOUS;
            } else if (mitigationReason == AppMitigationReason.DELETED) {
                mitigationReasonToPass = zEventMaliciousAppMitigated.MitigationReason.DELETED;
            } else {
                mitigationReasonToPass = zEventMaliciousAppMitigated.MitigationReason.REMOVED;
            }

            //don't notify
            if (mitigationReason == AppMitigationReason.DELETED) {
                info("\tNot mitigating DELETED on server. Bypassing.");
                return;
            }

            zEventMaliciousAppMitigated maliciousAppMitigated = zEventMaliciousAppMitigated.newBuilder()
                    .setPackageName(getPackageName())
                    .setMitigationReason(mitigationReasonToPass)
                    .build();

            zIPSEvent event = zIPSEvent.newBuilder().setMaliciousAppMitigated(maliciousAppMitigated).build();

            Zcloud.notifyZipsEvent(EVENT_MALICIOUS_APP_MITIGATED, event);
        }

        // Sends current and last SSID and BSSID from params; setNetworkMitigated and
        // setMitigated(Context) both fill all four keys.
        if (getThreatCategory() == ThreatCategory.NETWORK) {
            String ssid = params.get("ssid");
            String bssid = params.get("bssid");
            String lastSsid = params.get("last_ssid");
            String lastBssid = params.get("last_bssid");

            zEventNetworkChanged networkChanged = zEventNetworkChanged.newBuilder()
                    .setBssid(bssid)
                    .setSsid(ssid)
                    .setLastBssid(lastBssid)
                    .setLastSsid(lastSsid)
                    .build();
            zIPSEvent event = zIPSEvent.newBuilder().setNetworkChanged(networkChanged).build();

            Zcloud.notifyZipsEvent(EVENT_NETWORK_CHANGED, event);
        }

        // Each device-setting type from here on sends its own mitigated event with an empty
        // message, told apart by the event name constant.
        if (getThreatType() == ThreatType.UNKNOWN_SOURCES_ON) {
            zEventUnknownSourceMitigated unknownSourcesMitigated = zEventUnknownSourceMitigated.newBuilder()
                    .build();
            zIPSEvent event = zIPSEvent.newBuilder().setUnknownSourcesMitigated(unknownSourcesMitigated).build();

            Zcloud.notifyZipsEvent(EVENT_UNKNOWN_SOURCES_MITIGATED, event);
        }

        if (getThreatType() == ThreatType.ANDROID_COMPATIBILITY_TESTING) {
            zEventAndroidCompatibilityTestingMitigated androidCtsMitigated = zEventAndroidCompatibilityTestingMitigated.newBuilder()
                    .build();

            zIPSEvent event = zIPSEvent.newBuilder().setAndroidCtsMitigated(androidCtsMitigated).build();
            Zcloud.notifyZipsEvent(EVENT_ANDROID_COMPATIBILITY_TESTING_MITIGATED, event);
        }

        if (getThreatType() == ThreatType.ANDROID_BASIC_INTEGRITY) {
            zEventAndroidBasicIntegrityMitigated androidBasicIntegrityMitigated = zEventAndroidBasicIntegrityMitigated.newBuilder()
                    .build();

            zIPSEvent event = zIPSEvent.newBuilder().setAndroidIntegrityMitigated(androidBasicIntegrityMitigated).build();
            Zcloud.notifyZipsEvent(EVENT_ANDROID_BASIC_INTEGRITY_MITIGATED, event);
        }

        if (getThreatType() == ThreatType.USB_DEBUGGING_ON) {
            zEventUsbDebuggingMitigated usbDebuggingMitigated = zEventUsbDebuggingMitigated.newBuilder()
                    .build();
            zIPSEvent event = zIPSEvent.newBuilder().setUsbDebuggingMitigated(usbDebuggingMitigated).build();

            Zcloud.notifyZipsEvent(EVENT_USB_DEBUGGING_MITIGATED, event);
        }

        // PASSCODE_NOT_ENABLED and ENCRYPTION_NOT_ENABLED reuse the developer-options message body
        // and differ only in the event name they send.
        if (getThreatType() == ThreatType.PASSCODE_NOT_ENABLED) {
            zEventDeveloperOptionsMitigated developerOptionsMitigated = zEventDeveloperOptionsMitigated.newBuilder()
                    .build();
            zIPSEvent event = zIPSEvent.newBuilder().setDeveloperOptionsMitigated(developerOptionsMitigated).build();

            Zcloud.notifyZipsEvent(EVENT_PASSCODE_MITIGATED, event);
        }

        if (getThreatType() == ThreatType.DEVELOPER_OPTIONS_ON) {
            zEventDeveloperOptionsMitigated developerOptionsMitigated = zEventDeveloperOptionsMitigated.newBuilder()
                    .build();
            zIPSEvent event = zIPSEvent.newBuilder().setDeveloperOptionsMitigated(developerOptionsMitigated).build();

            Zcloud.notifyZipsEvent(EVENT_DEVELOPER_OPTIONS_MITIGATED, event);
        }

        if (getThreatType() == ThreatType.SELINUX_DISABLED) {
            zEventSELinuxDisabledMitigated selinuxDisabledMitigated = zEventSELinuxDisabledMitigated.newBuilder()
                    .build();
            zIPSEvent event = zIPSEvent.newBuilder().setSelinuxDisabledMitigated(selinuxDisabledMitigated).build();

            Zcloud.notifyZipsEvent(EVENT_SELINUX_DISABLED_MITIGATED, event);
        }

        if (getThreatType() == ThreatType.ENCRYPTION_NOT_ENABLED) {
            zEventDeveloperOptionsMitigated developerOptionsMitigated = zEventDeveloperOptionsMitigated.newBuilder()
                    .build();
            zIPSEvent event = zIPSEvent.newBuilder().setDeveloperOptionsMitigated(developerOptionsMitigated).build();

            Zcloud.notifyZipsEvent(EVENT_ENCRYPTION_MITIGATED, event);
        }

        if (getThreatType() == ThreatType.GOOGLE_PLAY_PROTECT_DISABLED) {
            zEventGooglePlayEnabled googlePlayEnabled = zEventGooglePlayEnabled.newBuilder().build();
            zIPSEvent event = zIPSEvent.newBuilder().setGooglePlayEnabled(googlePlayEnabled).build();
            Zcloud.notifyZipsEvent(EVENT_GOOGLE_PLAY_PROTECT_ENABLED, event);

        }

        if (getThreatType() == ThreatType.ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED) {
            zEventAdbVerificationEnabled adbEnabled = zEventAdbVerificationEnabled.newBuilder().build();
            zIPSEvent event = zIPSEvent.newBuilder().setAdbVerificationEnabled(adbEnabled).build();
            Zcloud.notifyZipsEvent(EVENT_ADB_VERIFICATION_ENABLED, event);
        }

        if (getThreatType() == ThreatType.OVER_THE_AIR_UPDATES_DISABLED) {
            zEventOtaUpdatesEnabled otaEnabled = zEventOtaUpdatesEnabled.newBuilder().build();
            zIPSEvent event = zIPSEvent.newBuilder().setOtaUpdatedEnabled(otaEnabled).build();
            Zcloud.notifyZipsEvent(EVENT_OTA_UPDATES_ENABLED, event);
        }

        if (getThreatType() == ThreatType.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION) {
            zEventNonUpgradeableOSMitigated nonUpgradableVersionMitigated = zEventNonUpgradeableOSMitigated.newBuilder().build();
            zIPSEvent event = zIPSEvent.newBuilder().setNonUpgradeableOsMitigated(nonUpgradableVersionMitigated).build();
            Zcloud.notifyZipsEvent(EVENT_NON_UPGRADEABLE_OS_VERSION_MITIGATED, event);
        }

        if (getThreatType() == ThreatType.BLUEBORNE_VULNERABLE) {
            zEventBlueborneMitigated blueborneMitigated = zEventBlueborneMitigated.newBuilder().build();
            zIPSEvent event = zIPSEvent.newBuilder().setBlueborneMitigated(blueborneMitigated).build();
            Zcloud.notifyZipsEvent(EVENT_BLUEBORNE_MITIGATED, event);
        }

        if (getThreatType() == ThreatType.ANDROID_NOT_UPDATED) {
            zEventVulnerableOSMitigated nonUpgradableVersionMitigated = zEventVulnerableOSMitigated.newBuilder().build();
            zIPSEvent event = zIPSEvent.newBuilder().setVulnerableOsMitigated(nonUpgradableVersionMitigated).build();
            Zcloud.notifyZipsEvent(EVENT_VULNERABLE_OS_MITIGATED, event);
        }

        // These three types send nothing on this path and are only logged; the provider update in
        // setMitigated still happens.
        if (getThreatType() == ThreatType.DEVICE_ADMIN_ENABLED_APP) {
            info("\tMissing mitigation: " + getThreatType());
        }

        if (getThreatType() == ThreatType.ACCESSIBILITY_ENABLED_APP) {
            info("\tMissing mitigation: " + getThreatType());
        }

        if(getThreatType() == ThreatType.ALWAYS_ON_VPN_APP_SET) {
            info("\tMissing mitigation: " + getThreatType());
        }
    }

    /**
     * Every string getter reads through here, so a missing key gives an empty string; non-string
     * values come back in their string form.
     */
    private String getStringFromJSON(String name) {
        JSONObject json = getCachedJSON();
        return json.optString(name, "");
    }

    /**
     * Each line carries the tag and the current threat type, as Threat[APK_SUSPECTED]: text.
     */
    private void info(String text) {
        ZLog.i(TAG + "[" + getThreatType() + "]" + ": " + text);
    }

    /**
     * Written as ApiVersion into every new forensics JSON by initializeBaseFields.
     */
    private int getApiVersion(){
        return 2;
    }
}
