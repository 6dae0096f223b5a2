/*
 * Reports when app verification is switched off and mitigates the threat once it is back on.
 * checkCurrentValue picks its setting by API level, using 1 as the default so that an absent
 * setting counts as enabled. evaluate matches that result against the active
 * GOOGLE_PLAY_PROTECT_DISABLED threats. It sends one detection when verification is off and none
 * is active, and it marks every active one mitigated when verification is on. The overridden
 * evaluate ignores its event.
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
 * Check if Google Verify Apps is enabled
 *
 *  Reads "package_verifier_user_consent" (Global) or "verifier_enable" (Secure)
 *  depending on SDK_INT.
 */
public class GoogleVerifyApps extends VulnerabilityCheck {

    private void log(final String msg) {
        ZLog.i("GoogleVerifyApps: " + msg);
    }

    /**
     * Only 1 means enabled; a stored 0 or 2, for example, returns false. The initial value 1 is
     * overwritten on both branches. An exception skips the return inside try and falls through to
     * the final false, so a failed read is reported as disabled.
     */
    public boolean checkCurrentValue(final Context context) {
        try {
            int value = 1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                value = Settings.Global.getInt(context.getContentResolver(),
                        "package_verifier_user_consent",
                        1);
            } else {
                value = Settings.Secure.getInt(context.getContentResolver(),
                        "verifier_enable", 1);
            }

            log("checkCurrentValue(): " + value);

            return value == 1;
        } catch (Exception e) {
            log("\tException: " + e);
        }
        return false;
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.GOOGLE_PLAY_PROTECT_DISABLED;
    }

    private void evaluate(final Context context) {
        log("checkVerifyApps()");
        boolean isEnabled = checkCurrentValue(context);

        log("\tisEnabled=" + isEnabled);

        List<Threat> threatList = ThreatUtil.getActiveThreats(ThreatType.GOOGLE_PLAY_PROTECT_DISABLED);

        // There are three cases: disabled with no active threat sends one detection, disabled with
        // an active threat does nothing, and enabled marks each active threat mitigated.
        if (!isEnabled) {
            if (threatList.size() == 0) {
                log("\tThreat detected.");

                ZipsZcloud.zEventThreatDetected tempThreatDetected =
                        ZipsZcloud.zEventThreatDetected.newBuilder()
                                .setType(ZipsZcloud.threat_type.GOOGLE_PLAY_PROTECT_DISABLED)
                                .build();

                ZipsZcloud.zIPSEvent ipsEvent = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(tempThreatDetected)
                        .build();

                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ipsEvent);
            }
        } else {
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
