package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.zipscmd.VulnerableOsCommand;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.List;

/**
 * Check if the Android version or its security patch level is out of date
 */
public class VulnerableOsCheck extends VulnerabilityCheck {

    private void log(final String msg) {
        ZLog.i("VulnerableOsCheck: " + msg);
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.ANDROID_NOT_UPDATED;
    }

    @Override
    protected void evaluate(final Context context, final ZipsInternal.zIPSEvent ipsEvent) {
        boolean isVulnerable = new VulnerableOsCommand().isVulnerable(context);
        log("\tisVulnerable=" + isVulnerable);

        List<Threat> threatList = ThreatUtil.getActiveThreats(ThreatType.ANDROID_NOT_UPDATED);
        if (isVulnerable) {
            if (threatList.size() == 0) {
                ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.ANDROID_NOT_UPDATED)
                        .build();
                ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threatDetected).build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
            }
        } else {
            for (Threat threat : threatList) {
                threat.setMitigated(context);
            }
        }
    }
}
