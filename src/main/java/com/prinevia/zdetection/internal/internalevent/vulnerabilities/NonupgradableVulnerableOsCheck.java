/*
 * Reports VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION when a stored vulnerability flag becomes
 * true. The class only reads the flag "nonupgradable_vulnerable_os". It keeps its own copy of the
 * last value seen under "nonupgradable_vulnerable_os_processed" in the same preferences file. An
 * event is sent only when the two differ and the flag is true.
 */
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

public class NonupgradableVulnerableOsCheck extends VulnerabilityCheck {

    private void log(String message) {
        ZLog.i("NonupgradableVulnerableOSCheck: " + message);
    }

    private boolean isProcessed(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("nonupgradable_vulnerable_os", Context.MODE_PRIVATE);
        return preferences.getBoolean("nonupgradable_vulnerable_os_processed", false);
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION;
    }

    private void setProcessed(Context context, boolean valueToSet) {
        SharedPreferences preferences = context.getSharedPreferences("nonupgradable_vulnerable_os", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("nonupgradable_vulnerable_os_processed", valueToSet).apply();
    }

    private boolean isStoredVulnerable(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("nonupgradable_vulnerable_os", Context.MODE_PRIVATE);
        return preferences.getBoolean("nonupgradable_vulnerable_os", false);
    }

    @Override
    protected void evaluate(Context context, ZipsInternal.zIPSEvent zipsEvent) {
        boolean isProcessed = isProcessed(context);
        boolean currentIsNonupgradableVulnerableOs = isStoredVulnerable(context);
        // Example: processed false and stored true: an event is sent and processed becomes true,
        // and later runs with both true send nothing. If stored goes back to false, nothing is
        // sent and processed becomes false, so a later return to true reports again.
        boolean valueChanged = isProcessed != currentIsNonupgradableVulnerableOs;
        if (valueChanged) {
            log("\tValue changed of the vulnerablity. Checking...");
            if (currentIsNonupgradableVulnerableOs) {
                log("\tThis device OS is nonupgradable_vulnerable -- value changed=" + valueChanged);
                log("\t\tReporting Threat to server.");

                ZipsZcloud.zEventThreatDetected tesd =
                        ZipsZcloud.zEventThreatDetected.newBuilder()
                                .setType(ZipsZcloud.threat_type.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION)
                                .build();
                ZipsZcloud.zIPSEvent evt = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(tesd).build();

                com.prinevia.zips.Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, evt);
            }
        }
        // Runs on every pass, changed or not, so processed mirrors the flag afterwards.
        setProcessed(context, currentIsNonupgradableVulnerableOs);
    }
}
