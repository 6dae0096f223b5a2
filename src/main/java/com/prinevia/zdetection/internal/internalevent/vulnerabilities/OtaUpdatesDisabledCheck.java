package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.List;

/**
 * Reports OVER_THE_AIR_UPDATES_DISABLED while the global OTA setting reads 1 and mitigates active
 * threats once it no longer does.
 */
public class OtaUpdatesDisabledCheck extends VulnerabilityCheck {

    private static void log(String message) {
        ZLog.i("OTAUpdatesDisabled: " + message);
    }

    /**
     * True only when the setting exists and equals 1 (automatic updates disabled). Below API 17, a missing setting (-1), any
     * other value, or an exception gives false.
     */
    public static boolean checkCurrentValue(Context context){
        try {
            int status = -1;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Read the global "OTA disable automatic update" value.
                status = Settings.Global.getInt(context.getContentResolver(),
                        "ota_disable_automatic_update", -1);
            }

            log("checkCurrentValue(): " + status);

            return status == 1;
        } catch (Exception ex) {
            log("\tException: " + ex);
        }

        return false;
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.OVER_THE_AIR_UPDATES_DISABLED;
    }

    private void checkOtaUpdatesDisabled(Context context) {
        log("checkOTAUpdatesDisabled()");

        boolean isDisabled = checkCurrentValue(context);

        log("\tisDisabled=" + isDisabled);

        List<Threat> existingThreats = ThreatUtil.getActiveThreats(ThreatType.OVER_THE_AIR_UPDATES_DISABLED);

        if(isDisabled){
            // Reports only when no active threat of this type exists, so repeated runs do not
            // resend.
            if(existingThreats.size() == 0) {
                log("\tThreat detected.");

                ZipsZcloud.zEventThreatDetected tesd =
                        ZipsZcloud.zEventThreatDetected.newBuilder()
                                .setType(ZipsZcloud.threat_type.OVER_THE_AIR_UPDATES_DISABLED)
                                .build();
                ZipsZcloud.zIPSEvent evt = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(tesd).build();

                com.prinevia.zips.Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, evt);
            }
        }else{
            // Every active threat of this type is mitigated once the setting no longer reads 1.
            for (Threat threat : existingThreats){
                log("\tMitigating...");
                threat.setMitigated(context);
            }
        }
    }

    @Override
    protected void evaluate(Context context, ZipsInternal.zIPSEvent zipsEvent) {
        checkOtaUpdatesDisabled(context);
    }
}
