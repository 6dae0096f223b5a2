/*
 * Runs a short, fixed list of tampering checks when the system-tampering event reaches this
 * handler. The constructor fills the list once, and handle() walks it in that order. A check is
 * skipped when its threat type already has a dynamic rule; every other check is called with the
 * context and the event. A check that throws is logged, and the checks after it still run.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.EventHandler;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.DirtyCowCheck;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.SelinuxDisabledCheck;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.VulnerabilityCheck;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;

public class CheckSystemTampering implements EventHandler {

    private static void log(String message) {
        ZLog.i("CheckSystemTampering: " + message );
    }

    /**
     * Only the constructor adds to this list, so its contents and order are fixed once the object
     * exists, and handle() runs the checks in the order they were added.
     */
    private final ArrayList<VulnerabilityCheck> checks = new ArrayList<>();

    public CheckSystemTampering() {
        addCheck(new DirtyCowCheck());
        addCheck(new SelinuxDisabledCheck());
    }

    private void addCheck(VulnerabilityCheck check)
    {
        checks.add(check);
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_CHECK_SYSTEM_TAMPERING;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String eventTrigger) {
        log("handle(): thread=" + Thread.currentThread().getName());

        for (VulnerabilityCheck check : checks) {
            // a dynamic rule for this threat type takes precedence over the local check
            if (ZDetectionInternal.hasDynamicType(check.getThreatType()))
            {
                log("Skipping as there is a dynamic threat : " + check.getThreatType());
                continue;
            }

            log("" + check.getThreatType() + "check()");
            try {
                check.check(context, event);
            } catch (Throwable e) {
                ZLog.e("CheckVulnerabilities: Error while checking for system tampering " + check.getThreatType() + ": " + e.toString());
            }
        }
    }
}
