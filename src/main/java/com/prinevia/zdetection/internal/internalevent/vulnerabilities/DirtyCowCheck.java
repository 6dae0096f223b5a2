/*
 * Reports a SYSTEM_TAMPERING threat when a marker file appears at /data/local/tmp/dcow. A boolean
 * in the "dirtycow" shared preferences makes the event go out only when the file changes from
 * absent to present.
 */
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.io.File;

public class DirtyCowCheck extends VulnerabilityCheck {
    static void log(String message) {
        ZLog.i("DirtyCow: " + message);
    }

    /**
     * The context is unused; the result depends only on whether the file exists.
     */
    public static boolean checkCurrentValue(Context context) {
        File dcow = new File("/data/local/tmp/dcow");
        if (dcow.exists()) {
            log("--> /data/local/tmp/dcow exists");
            return true;
        }
        return false;
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.SYSTEM_TAMPERING;
    }

    private void checkDirtyCow(Context context) {
        log("--> checkDirtyCow()");

        SharedPreferences preferences = context.getSharedPreferences("dirtycow", Context.MODE_PRIVATE);
        boolean oldValue = preferences.getBoolean("dirtycow", false);

        boolean newValue = checkCurrentValue(context);
        // Example: stored false and file now present: valueChanged is true, an event is sent and
        // true is stored; on the next run both are true and nothing is sent.
        boolean valueChanged = oldValue != newValue;

        log("    valueChanged=" + valueChanged);
        log("    isDirtyCowEnabled=" + newValue);

        if (valueChanged) {
            // When the file disappears, only the stored flag is reset to false; no mitigation is
            // issued here.
            if (newValue) {
                // The same text fills both reason fields of the event.
                String trace = "Dirtycow detected";
                ZipsZcloud.zEventThreatDetected tesd = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(com.prinevia.zips.zcloud.ZipsZcloud.threat_type.SYSTEM_TAMPERING)
                        .setSystemTamperingReasons(trace)
                        .setJsonJailbreakReasons(trace)
                        .build();
                ZipsZcloud.zIPSEvent evt = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(tesd).build();
                com.prinevia.zips.Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, evt);
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            preferences.edit().putBoolean("dirtycow", newValue).apply();
        }
        log("<-- checkDirtyCow()");
    }

    @Override
    protected void evaluate(Context context, ZipsInternal.zIPSEvent zipsEvent) {
        checkDirtyCow(context);
    }
}
