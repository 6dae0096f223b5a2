/*
 * Applies a phishing classifier settings update from an event to the statistics store, writing the
 * enable flag and the threshold under their stat keys and logging each value written.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.EventHandler;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

public class PhishingClassifierUpdateHandler implements EventHandler {

    private static void logClassifierUpdate(String text) {
        ZLog.i("NotifyPhishingClassifierUpdate: "+text);
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_NOTIFY_PHISHING_CLASSIFIER_UPDATE;
    }

    @Override
    public void handle(final Context context, ZipsInternal.zIPSEvent event, String id) {
        ZipsInternal.zEventNotifyPhishingClassifierUpdate action = event.getActionNotifyPhishingClassifierUpdate();

        // Each field is applied only when the event carries it, so an update holding just the
        // threshold leaves the stored enable flag as it was.
        if (action.hasPhishingClassifierEnable()) {
            ZipsStatistics.setBooleanStat("STAT_PHISHING_CLASSIFIER_ENABLED", action.getPhishingClassifierEnable());
            logClassifierUpdate("NotifyPhishingClassifierUpdate: enable=" + action.getPhishingClassifierEnable());
        }
        if (action.hasPhishingClassifierThreshold()) {
            ZipsStatistics.setStat("STAT_PHISHING_THRESHOLD", action.getPhishingClassifierThreshold());
            logClassifierUpdate("NotifyPhishingClassifierUpdate: threshold=" + action.getPhishingClassifierThreshold());
        }
    }

}
