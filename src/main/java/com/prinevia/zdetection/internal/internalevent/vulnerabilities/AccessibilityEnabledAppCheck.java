/*
 * Reconciles the packages that own enabled accessibility services with the stored active
 * ACCESSIBILITY_ENABLED_APP threats, on non-release builds only. evaluate runs check, which gets
 * the non-whitelisted service packages from getEnabledServicePackages, mitigates threats whose
 * package is no longer listed, and reports each remaining listed package once through
 * reportThreat. The static lock makes whole passes from any instance run one at a time.
 */
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.prinevia.config.Version;
import com.prinevia.ScanFile;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;

public class AccessibilityEnabledAppCheck extends VulnerabilityCheck {

    /**
     * Static, so one pass at a time across every instance of this check.
     */
    private static final Object lock = new Object();

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private void check(Context context) {
        log("check():");

        if (Version.IS_RELEASE_VER) {
            log("\tdisabled on Release build.");
            return;
        }

        synchronized (lock) {
            List<String> currentServicesPackages = getEnabledServicePackages(context);
            List<Threat> existingThreats = ThreatUtil.getActiveThreats(ThreatType.ACCESSIBILITY_ENABLED_APP);

            // getEnabledServicePackages never returns null, so this branch runs when accessibility
            // is off, no service is set, the first entry fails to parse, or every listed package
            // is whitelisted; all open threats are then mitigated.
            if (currentServicesPackages == null|| currentServicesPackages.size() == 0) {
                //mitigate all existing threats
                for(Threat existingThreat : existingThreats){
                    if(!existingThreat.isMitigated()){
                        existingThreat.setMitigated(context);
                    }
                }
                return;
            }
            // Packages that already have an active threat or were reported in this pass; they are
            // skipped below so each is reported only once.
            List<String> packagesAlreadyProcessed = new ArrayList<>();


            // Example: threats for A and B, current list [B, C]: A is mitigated, B is kept and
            // marked processed, and the loop below reports only C.
            for(Threat existingThreat: existingThreats){
                log("Existing threat: " + existingThreat.getPackageName());
                //if the threat is not on the list
                if(!currentServicesPackages.contains(existingThreat.getPackageName())){
                    log("\tCurrent Apps does not contain "
                            + existingThreat.getPackageName() + " mitigating!");
                    existingThreat.setMitigated(context);
                }else{
                    log("\t" + existingThreat.getPackageName() +" is still a valid threat.");
                    packagesAlreadyProcessed.add(existingThreat.getPackageName());
                }
            }
            // A package listed twice, such as one with two services, is reported once because each
            // reported package is added to the processed list.
            for(String servicePackage : currentServicesPackages){
                if(!packagesAlreadyProcessed.contains(servicePackage)){
                    String filehash = getApkHash(servicePackage);
                    reportThreat(servicePackage, filehash);
                    packagesAlreadyProcessed.add(servicePackage);
                }
            }
        }
    }

    private void log(String message) {
        ZLog.i("DeviceAccessibilityCheck: " + message);
    }


    /**
     * True only when the accessibility switch reads 1 and the enabled-services string is
     * non-empty; a read error counts as false.
     */
    private boolean hasAccessibilityServices(Context context) {
        if (isAccessibilityEnabled(context)) {
            try {
                String serviceSetting = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                boolean isEmpty = TextUtils.isEmpty(serviceSetting);
                return !isEmpty;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean isAccessibilityEnabled(final Context context) {
        boolean isAccessibilityOn;

        try {
            // getInt throws SettingNotFoundException when the value is absent, and the catch turns
            // that into off.
            isAccessibilityOn = Settings.Secure.getInt (context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED) == 1;
        } catch (Exception e){
            isAccessibilityOn = false;
        }
        return isAccessibilityOn;
    }
    @Override
    public ThreatType getThreatType() {
        return ThreatType.ACCESSIBILITY_ENABLED_APP;
    }

    private List<String> getEnabledServicePackages(Context context){
        List<String> result = new ArrayList<>();
        // The setting is a colon-separated list of component names of the form package/class.
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        try {
            if (hasAccessibilityServices(context)) {
                String serviceSetting = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                colonSplitter.setString(serviceSetting);
                while (colonSplitter.hasNext()) {
                    String component = colonSplitter.next();
                    // Keeps the text before the first slash as the package; an entry without a
                    // slash makes indexOf return -1 and substring throw, which ends the loop
                    // through the catch below.
                    String packageName = component.substring(0, component.indexOf("/"));
                    if (!isWhiteListedPackage(packageName)) {
                        result.add(packageName);
                    }
                }
            }
        }catch (Exception e){
            // keep whatever packages were collected so far
        }

        return result;

    }
    /**
     * Builds a ScanFile from the installed APK path and defers to its whitelist decision.
     */
    private boolean isWhiteListedPackage(String packageName) {
        ScanFile scanFile = new ScanFile(ApkUtil.getApkPath(packageName));
        return scanFile.isWhiteListed();
    }
    private String getApkHash(String packageName){
        ScanFile scanFile = new ScanFile(ApkUtil.getApkPath(packageName));
        return scanFile.getHash();
    }



    /**
     * Builds a threat-detected event carrying the package and APK hash and hands it to Zcloud;
     * nothing is stored locally here.
     */
    private void reportThreat(String packageName, String filehash){
        log("reportThreat(): " + packageName);

        ZipsZcloud.zEventThreatDetected zeventThreat = ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ZipsZcloud.threat_type.ACCESSIBILITY_ENABLED_APP)
                .setAppPackageName(packageName)
                .setAppFilehash(filehash)
                .build();
        ZipsZcloud.zIPSEvent zipsEvent = ZipsZcloud.zIPSEvent.newBuilder()
                .setThreatDetected(zeventThreat)
                .build();

        com.prinevia.zips.Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, zipsEvent);
    }

    @Override
    protected void evaluate(Context context, ZipsInternal.zIPSEvent zipsEvent) {
        // The incoming event is ignored; every trigger runs a full pass.
        check(context);
    }

}
