/*
 * Keeps DEVICE_ADMIN_ENABLED_APP threats in step with the device's active administrator
 * components, on non-release builds only. checkDeviceAdmins reads the active admins from
 * DevicePolicyManager, reports packages that are neither whitelisted nor this app, mitigates
 * stored threats whose package is no longer an admin, and then saves every handled package under
 * "admin_apps" in the default shared preferences. getSavedAdminPackages reads that set back on the
 * next pass, and it decides whether a package goes through the existing-threat lookup or is
 * treated as new. The static lock makes each read-compare-save pass run alone.
 */
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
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

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceAdminCheck extends VulnerabilityCheck {

    private static final Object lock = new Object();

    private void log(String message) {
        ZLog.i("DeviceAdminCheck: " + message);
    }

    /**
     * Returns an empty set on first run; the returned set is only read here, never modified.
     */
    private Set<String> getSavedAdminPackages(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getStringSet("admin_apps", new HashSet<String>());
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.DEVICE_ADMIN_ENABLED_APP;
    }

    /**
     * Compares the known active threats to the currently active admins and
     * mitigates a known threat whose admin is no longer found.
     *
     * @see #getSavedAdminPackages(Context)
     * @see #saveAdminPackages(Context, Set)
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private void checkDeviceAdmins(Context context) {
        log("check():");

        if (Version.IS_RELEASE_VER) {
            log("\tdisabled on Release build.");
            return;
        }

        synchronized (lock) {
            final DevicePolicyManager devicePolicyManager = (DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            if (devicePolicyManager == null) {
                log("\tNo DevicePolicyManager for this device.");
                return;
            }

            // May be null when no admin is active; the check below treats null like an empty list.
            List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();

            List<Threat> existingThreats = ThreatUtil.getActiveThreats(ThreatType.DEVICE_ADMIN_ENABLED_APP);

            // Collects each admin package handled this pass, whitelisted ones included; this set
            // is what gets saved and what decides mitigation below.
            Set<String> adminsProcessed = new HashSet<>();

            if (activeAdmins == null || activeAdmins.size() == 0) {
                //mitigate all existing threats
                for(Threat existingThreat : existingThreats){
                    if(!existingThreat.isMitigated()){
                        existingThreat.setMitigated(context);
                    }
                }
                // Saving the empty set clears the record, so any later admin is handled as new.
                saveAdminPackages(context, adminsProcessed);
                return;
            }
            Set<String> allAdminPackages = getSavedAdminPackages(context);
            for(ComponentName admin : activeAdmins){
                String packageName = admin.getPackageName();
                log("Device Admin: " + packageName);
                // A package with several admin components is handled once per run
                if (adminsProcessed.contains(packageName)) {
                    continue;
                }
                // Built once per package and used for both the whitelist test and the hash sent
                // with the report.
                ScanFile scanFile = new ScanFile(ApkUtil.getApkPath(packageName));
                // A package saved last run, other than the own app or a whitelisted one, is
                // reported only if no unmitigated threat for it exists.
                if(allAdminPackages.contains(packageName)){
                    log("\tAlready processed: " + packageName);
                    // Example: saved {A} with an unmitigated threat for A: isNewThreat becomes
                    // false and nothing is sent; if every threat for A is mitigated, a fresh one
                    // is reported.
                    boolean isNewThreat = true;
                    for(Threat activeThreat : existingThreats) {
                        if(activeThreat.isMitigated()){
                            continue; //will record a new threat
                        }
                        if (activeThreat.getPackageName().equals(packageName)) {
                            isNewThreat = false;
                            break; //no need to process any more threats from this list
                        }
                    }
                    // Also skips this app's own package, compared with TextUtils.equals so a null
                    // name does not throw.
                    if(isNewThreat && !scanFile.isWhiteListed()
                            && !TextUtils.equals(context.getPackageName(), packageName)){
                        reportThreat(packageName, scanFile.getHash());
                    }

                }else{
                    // A package not in the saved set is reported without looking at existing
                    // threats.
                    if(!scanFile.isWhiteListed() && !TextUtils.equals(context.getPackageName(), packageName)){
                        log("\tNew threat: " + packageName);
                        reportThreat(packageName, scanFile.getHash());
                    }else{
                        log("\tWhitelisted: " + packageName);
                        //we should not report admins that are in our whitelist or our own app.
                    }
                }
                // Added whether or not it was reported, so a whitelisted admin that has a stored
                // threat is not mitigated below.
                adminsProcessed.add(packageName);
            }
            // Runs after the admin loop so adminsProcessed is complete; for example, threats for A
            // and C with admins A and B leave A active and mitigate C.
            for (Threat activeThreat : existingThreats) {
                log("Existing threat: " + activeThreat.getPackageName());
                //if the threat is not on the list of admins
                if(!adminsProcessed.contains(activeThreat.getPackageName())){
                    log("\tCurrent Admins does not contain "
                            + activeThreat.getPackageName() + " mitigating!");
                    activeThreat.setMitigated(context);
                }else{
                    log("\t" + activeThreat.getPackageName() +" is still a valid threat.");
                }
            }
            // commit writes synchronously, so the saved set is on disk before the lock is
            // released.
            saveAdminPackages(context, adminsProcessed);
        }
    }


    private void reportThreat(String packageName, String filehash){
        log("reportThreat(): " + packageName);

        ZipsZcloud.zEventThreatDetected zeventThreat = ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ZipsZcloud.threat_type.DEVICE_ADMIN_ENABLED_APP)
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
        // The incoming event is ignored; each call runs a full pass.
        checkDeviceAdmins(context);
    }

    private void saveAdminPackages(Context context, Set<String> adminPackages) {
        log("saveAdmins: " + Arrays.toString(adminPackages.toArray()));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putStringSet("admin_apps", adminPackages).commit();
    }
}
