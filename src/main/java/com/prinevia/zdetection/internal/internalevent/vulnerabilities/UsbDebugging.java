/*
 * Reports when ADB debugging is on and mitigates the threat once it is off. checkCurrentValue
 * reads ADB_ENABLED from the Secure table below API 17 and from the Global table from 17 on,
 * defaulting to 0. evaluate compares that result with the active USB_DEBUGGING_ON threats. When
 * debugging is on, it sends one detection if none is active and logs if one already is. When
 * debugging is off, it marks each active threat mitigated.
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
 * Check if USB Debugging is enabled
 */
public class UsbDebugging extends VulnerabilityCheck {

    private void log(final String msg) {
        ZLog.i("UsbDebugging: " + msg);
    }

    /**
     * Only 1 counts as on, and a missing setting defaults to 0. Any exception is logged and
     * treated as off, which sends evaluate down the mitigation path.
     */
    public boolean checkCurrentValue(final Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return android.provider.Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Global.ADB_ENABLED, 0) == 1;
            } else {
                return android.provider.Settings.Global.getInt(context.getContentResolver(),
                        Settings.Global.ADB_ENABLED, 0) == 1;
            }
        } catch (Exception e) {
            log("Settings.Global.ADB_ENABLED: " + e);
            return false;
        }
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.USB_DEBUGGING_ON;
    }

    private void evaluate(final Context context) {
        log("checkUsbDebugging()");

        boolean isUsbDebuggingEnabled = checkCurrentValue(context);

        log("\tisUsbDebuggingEnabled=" + isUsbDebuggingEnabled);

        List<Threat> threatList = ThreatUtil.getActiveThreats(ThreatType.USB_DEBUGGING_ON);

        // This check differs from the others only by logging when debugging is on and a threat is
        // already open; in that case no second event is sent.
        if (isUsbDebuggingEnabled) {
            if (threatList.size() == 0) {
                log("\tThreat detected...");

                ZipsZcloud.zEventThreatDetected tempThreatDetected =
                        ZipsZcloud.zEventThreatDetected.newBuilder()
                                .setType(ZipsZcloud.threat_type.USB_DEBUGGING_ON)
                                .build();

                ZipsZcloud.zIPSEvent ipsEvent = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(tempThreatDetected)
                        .build();

                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ipsEvent);
            } else {
                log("\tAlready have a non-mitigated threat for USB_DEBUGGING.");
            }
        } else {
            // With an empty list this loop does nothing, so repeated evaluations with debugging
            // off are harmless.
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
