/*
 * Reports when installing apps from unknown sources is allowed and mitigates the threat when it is
 * not. checkCurrentValue reads the Secure INSTALL_NON_MARKET_APPS setting only on releases before
 * API 26; from API 26 on it returns false without reading anything. evaluate compares the result
 * with the active UNKNOWN_SOURCES_ON threats. It sends one detection when installs are allowed and
 * none is active, and it otherwise marks each active threat mitigated. The event argument of the
 * override is unused.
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
 * Check if unknown sources is enabled
 */
public class UnknownSources extends VulnerabilityCheck {

    private void log(final String msg) {
        ZLog.i("UnknownSources: " + msg);
    }

    /**
     * From API 26 on, the result is false, so evaluate takes the mitigation branch and marks any
     * active UNKNOWN_SOURCES_ON threat mitigated. Below 26, the two-argument getInt has no default
     * and throws SettingNotFoundException when the setting is absent. That exception is caught and
     * reported as false, and only the value 1 counts as allowed.
     */
    public boolean checkCurrentValue(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return false;
        } else {
            try {
                return (Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.INSTALL_NON_MARKET_APPS)) == 1;
            } catch (Settings.SettingNotFoundException e) {
                log("Settings.Secure.INSTALL_NON_MARKET_APPS: " + e);
                return false;
            }

        }
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.UNKNOWN_SOURCES_ON;
    }

    private void evaluate(final Context context) {
        log("checkUnknownSources");

        boolean canInstallFromOtherSources = checkCurrentValue(context);
        log("\tcanInstallFromOtherSources=" + canInstallFromOtherSources);

        List<Threat> threatList =
                ThreatUtil.getActiveThreats(ThreatType.UNKNOWN_SOURCES_ON);

        // An open threat blocks further detections, so the event is sent once per threat until the
        // setting goes off.
        if (canInstallFromOtherSources) {
            if (threatList.size() == 0) {
                log("\tThreat detected...");

                ZipsZcloud.zEventThreatDetected tempThreatDetected =
                        ZipsZcloud.zEventThreatDetected.newBuilder()
                                .setType(ZipsZcloud.threat_type.UNKNOWN_SOURCES_ON)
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
