/*
 * Decides whether apps installed over ADB are checked by the package verifier, and reports or
 * clears the matching threat. checkCurrentValue reads system settings and returns true when
 * verification is on. The private evaluate compares that result with the stored active threats of
 * this type. It sends a threat-detected event only when verification is off and no such threat is
 * active yet, and it marks each active one mitigated once verification is back on. The overridden
 * evaluate ignores its incoming event and just delegates, so the outcome depends only on current
 * settings and stored threats.
 */
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.List;

/**
 * Check if apps installed over ADB are verified
 */
public class AdbPackageVerification extends VulnerabilityCheck {

    private static void log(final String msg) {
        ZLog.i("ADBPackageVerification: " + msg);
    }

    /**
     * Below API 17 no setting is read and the initial value 1 is kept, so the check reports
     * verified. From API 17 on, "package_verifier_include_adb" takes priority, and -1 means it is
     * unset; only then is "verifier_verify_adb_installs" read, with a default of 1. For example,
     * if the first setting is unset and the second is 0, then value is 0 and the result is false.
     * Any exception returns false, which evaluate treats as unverified and may report.
     */
    public static boolean checkCurrentValue(final Context context) {
        log("checkCurrentValue(): sdk_int=" + Build.VERSION.SDK_INT);
        try {
            int value = 1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                log("\tchecking package_verifier_include_adb..");
                value = Settings.Global.getInt(context.getContentResolver(),
                        "package_verifier_include_adb", -1);
                log("\tvalue: " + value);
                // The -1 default exists only to tell "absent" apart from a real 0 or 1, so that an
                // explicit value of the first setting is never overridden by the fallback.
                if (value == -1) {
                    log("\tchecking verifier_verify_adb_installs..");
                    value = Settings.Global.getInt(context.getContentResolver(),
                            "verifier_verify_adb_installs", 1);
                    log("\tvalue: " + value);
                }
            }
            return value == 1;
        } catch (Exception e) {
            log("\tException: " + e);
            return false;
        }
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED;
    }

    private void evaluate(final Context context) {
        log("checkVerifyApps()");
        boolean isEnabled = checkCurrentValue(context);

        log("\tisEnabled=" + isEnabled);

        List<Threat> threatList = ThreatUtil.getActiveThreats(
                ThreatType.ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED);

        // Reporting only when the active list is empty keeps repeated evaluations from sending
        // duplicate detections while one threat is still open.
        if (!isEnabled) {
            if (threatList.size() == 0) {
                log("\tThreat detected.");

                ZipsZcloud.zEventThreatDetected tempThreatDetected =
                        ZipsZcloud.zEventThreatDetected.newBuilder()
                                .setType(ZipsZcloud.threat_type.ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED)
                                .build();

                ZipsZcloud.zIPSEvent ipsEvent = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(tempThreatDetected)
                        .build();

                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ipsEvent);
            }
        } else {
            // The loop does nothing when the list is empty, so re-checking a verified device has
            // no side effects.
            for (Threat threat : threatList) {
                log("\tMitigating...");
                threat.setMitigated(context);
            }
        }
    }

    @Override
    protected void evaluate(final Context context, final ZipsInternal.zIPSEvent ipsEvent) {
        evaluate(context);
    }
}
