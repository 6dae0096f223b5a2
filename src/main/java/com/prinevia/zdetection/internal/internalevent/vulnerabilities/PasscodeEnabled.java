/*
 * Reports when the device has no secure lock screen and mitigates the threat once one is set.
 * isEnabled asks KeyguardManager whether the device is secured, returning true early on Chrome OS
 * without consulting it. evaluate compares that result with the active PASSCODE_NOT_ENABLED
 * threats. It sends one detection when the device is unsecured and none is active; otherwise it
 * marks each active threat mitigated. The overridden evaluate discards its event argument.
 */
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ChromeUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.List;

/**
 * Check if the device has a screen lock set.
 * <p>
 * Chrome OS is always treated as secured.
 */
public class PasscodeEnabled extends VulnerabilityCheck {

    static void log(final String msg) {
        ZLog.i("PasscodeEnabled: " + msg);
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.PASSCODE_NOT_ENABLED;
    }

    /**
     * From API 23, either isDeviceSecure or isKeyguardSecure being true is enough; from API 16 to
     * 22, only isKeyguardSecure is consulted. Below API 16, or when getSystemService returns no
     * KeyguardManager, the method falls through to false, so such devices are reported as lacking
     * a passcode.
     */
    public boolean isEnabled(final Context context) {
        if (ChromeUtil.isChromeOs(context)) {
            return true;
        }
        KeyguardManager keyguardManager =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            // Marshmallow and higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return keyguardManager.isDeviceSecure() || keyguardManager.isKeyguardSecure();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                return keyguardManager.isKeyguardSecure();
            } else {
                PasscodeEnabled.log("\tThis version of Android is too old to check for the presence of a pin/passcode.");
            }
        }
        return false;
    }

    private void evaluate(final Context context) {
        PasscodeEnabled.log("checkPasscode:");

        boolean isEnabled = isEnabled(context);

        PasscodeEnabled.log("\tisEnabled=" + isEnabled);

        List<Threat> threatList = ThreatUtil.getActiveThreats(
                ThreatType.PASSCODE_NOT_ENABLED);

        // The detection is sent only when no threat is active, so repeated evaluations on an
        // unsecured device yield one event until that threat is mitigated.
        if (!isEnabled) {
            if (threatList.size() == 0) {
                PasscodeEnabled.log("\tThere is no pin/pass set on this device.");

                PasscodeEnabled.log("\tSending threat PASSCODE_NOT_ENABLED to zCloud");

                ZipsZcloud.zEventThreatDetected tempThreatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.PASSCODE_NOT_ENABLED)
                        .build();

                ZipsZcloud.zIPSEvent ipsEvent = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(tempThreatDetected)
                        .build();

                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ipsEvent);
            }
        } else {
            // This runs whenever a lock is present; with an empty list it has no effect.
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
