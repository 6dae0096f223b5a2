/*
 * Reports when the developer options switch is on and mitigates the threat once it is off.
 * checkCurrentValue reads DEVELOPMENT_SETTINGS_ENABLED from the Secure table below API 17 and from
 * the Global table from API 17 on. evaluate ties that result to the active DEVELOPER_OPTIONS_ON
 * threats: when the switch is on and none is active, it sends one detection, and when the switch
 * is off, it marks each active threat mitigated. The override of evaluate drops its event
 * argument, so the result depends only on current settings and stored threats.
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
 * Check if Developer Mode is enabled
 */
public class DeveloperMode extends VulnerabilityCheck {

    static void log(final String msg) {
        ZLog.i("DeveloperMode: " + msg);
    }

    /**
     * Only the exact value 1 counts as enabled; a missing setting falls back to 0, so unset means
     * off. Any exception is logged and reported as off, which sends evaluate down the mitigation
     * path.
     */
    public boolean checkCurrentValue(final Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
            } else {
                return Settings.Global.getInt(context.getContentResolver(),
                        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
            }
        } catch (Exception e) {
            DeveloperMode.log("Settings.Global.DEVELOPMENT_SETTINGS_ENABLED: " + e);
            return false;
        }
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.DEVELOPER_OPTIONS_ON;
    }

    private void evaluate(final Context context) {
        DeveloperMode.log("checkDeveloperMode:");

        boolean isDeveloperModeEnabled = checkCurrentValue(context);

        DeveloperMode.log("\tisDeveloperModeEnabled=" + isDeveloperModeEnabled);

        List<Threat> threatList = ThreatUtil.getActiveThreats(ThreatType.DEVELOPER_OPTIONS_ON);

        // An enabled switch with an active threat already present does nothing, so a single
        // detection stands until developer options are turned off.
        if (isDeveloperModeEnabled) {
            if (threatList.size() == 0) {
                DeveloperMode.log("\tThreat detected.");
                ZipsZcloud.zEventThreatDetected tempThreatDetected =
                        ZipsZcloud.zEventThreatDetected.newBuilder()
                                .setType(ZipsZcloud.threat_type.DEVELOPER_OPTIONS_ON)
                                .build();

                ZipsZcloud.zIPSEvent ipsEvent = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(tempThreatDetected)
                        .build();

                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ipsEvent);
            }
        } else {
            for (Threat threat : threatList) {
                DeveloperMode.log("\tMitigating...");
                threat.setMitigated(context);
            }
        }
    }

    @Override
    protected void evaluate(final Context context, final ZipsInternal.zIPSEvent ipsEvent) {
        evaluate(context);
    }
}
