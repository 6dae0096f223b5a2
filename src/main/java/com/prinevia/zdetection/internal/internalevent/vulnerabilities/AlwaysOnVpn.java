/*
 * Reports when an always-on VPN app is configured and clears the threat when none is configured.
 * Unlike most checks here, the setting being present is itself the threat. checkCurrentValue reads
 * the Secure setting "always_on_vpn_app" and treats any non-empty value as set. evaluate matches
 * that result against the active ALWAYS_ON_VPN_APP_SET threats. It sends one detection event when
 * the app is set and none is active; otherwise it marks every active threat mitigated. The
 * overridden evaluate discards its event argument.
 */
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.List;

/**
 * Check if any app is set as always on VPN
 */
public class AlwaysOnVpn extends VulnerabilityCheck {

    private static void log(final String msg) {
        ZLog.i("AlwaysOnVPN: " + msg);
    }

    /**
     * A null value (setting absent) and "" both give false through TextUtils.isEmpty. An exception
     * while reading also gives false, so evaluate would then mitigate any active threat rather
     * than report one.
     */
    public static boolean checkCurrentValue(Context context) {
        try {
            String vpnProtection = Settings.Secure
                    .getString(context.getContentResolver(), "always_on_vpn_app");

            log("checkCurrentValue(): " + vpnProtection);

            return !TextUtils.isEmpty(vpnProtection);
        } catch (Exception e) {
            log("\tException: " + e);
            return false;
        }
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.ALWAYS_ON_VPN_APP_SET;
    }

    private void evaluate(final Context context) {
        log("checkAlwaysOnVPN()");
        boolean isEnabled = checkCurrentValue(context);

        log("\tisEnabled=" + isEnabled);

        List<Threat> threatList = ThreatUtil.getActiveThreats(ThreatType.ALWAYS_ON_VPN_APP_SET);

        // While the app stays set and a threat is already active, nothing is sent or changed. The
        // single detection stands until the setting is cleared.
        if (isEnabled) {
            if (threatList.size() == 0) {
                log("\tThreat detected.");

                ZipsZcloud.zEventThreatDetected tempThreatDetected =
                        ZipsZcloud.zEventThreatDetected.newBuilder()
                                .setType(ZipsZcloud.threat_type.ALWAYS_ON_VPN_APP_SET)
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
