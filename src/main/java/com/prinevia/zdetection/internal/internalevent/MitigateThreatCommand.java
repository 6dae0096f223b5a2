/*
 * Handles mitigate-threat events by marking every active stored threat of the event's threat type
 * as mitigated. The extra string is only logged and does not choose which threats are affected.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.EventHandler;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.util.List;

public class MitigateThreatCommand implements EventHandler {

    private static void log(String message) {
        ZLog.i("SendMitigateThreatCommand: " + message);
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent ev, String extra) {
        log("handle:" + extra);

        // The event's threat type is narrowed to int before lookup. When no active threat has that
        // type, the loop does nothing.
        List<Threat> threatCache = ThreatUtil.getActiveThreats(
                ThreatType.getThreatType((int) ev.getActionSendMitigateThreat().getThreatType()));

        for (Threat bean : threatCache) {
            log("\tMitigating: " + bean.getThreatType() + "=" + bean.getThreatUUID());
            bean.setMitigated(context);
        }
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_SEND_MITIGATE_THREAT;
    }

}
