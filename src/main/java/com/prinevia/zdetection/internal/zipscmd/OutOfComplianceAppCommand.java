/*
 * Handles the console's out-of-compliance verdict for one package. When the package is flagged and
 * installed, its existing active out-of-compliance threats are marked mitigated, and a new
 * OUT_OF_COMPLIANCE_APP threat event carrying the command's details is sent through Zcloud. A
 * flagged package that is not installed is only logged. When the package is cleared, its threats
 * are marked mitigated and deleted, and KnoxManager then lifts the package's restrictions,
 * ignoring any exception. findActiveThreats supplies the matching threats for both branches.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.ZcloudCommandHandler;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;

public class OutOfComplianceAppCommand implements ZcloudCommandHandler {

    private static void log(String msg, Object... params) {
        ZLog.i("AppOutOfComplianceCommand: " + msg, params);
    }

    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        return ZipsZcloud.zips_command_names.COMMAND_OUT_OF_COMPLIANCE_APP;
    }

    @Override
    public void handle(Context ctx, ZipsZcloud.zIPSCommand command, String cmdId) {
        log("handle():");
        boolean outOfCompliance = command.getOutOfComplianceApp().getOutOfCompliance();
        String pkg = command.getOutOfComplianceApp().getPackage();
        String hash = command.getOutOfComplianceApp().getFilehash();
        String version = command.getOutOfComplianceApp().getVersion();

        log("\tOutOfCompliance=" + outOfCompliance);
        log("\tPackage=" + pkg);
        log("\tHASH=" + hash);
        log("\tVersion=" + version);

        if (outOfCompliance) {
            if (ApkUtil.isPackageInstalled(pkg)) {
                log("\tInstalled Version: " + ApkUtil.getPackageVersion(ctx, pkg));

                // Earlier records for the package are closed before the new event is sent, so
                // repeated flags do not leave old local threats active. The same
                // NOT_OUT_OF_COMPLIANCE reason is used here as in the cleared branch.
                for (Threat t : findActiveThreats(pkg)) {
                    log("\tMitigating existing OOC threats for this package...");
                    t.setAppMitigated(ctx, Threat.AppMitigationReason.NOT_OUT_OF_COMPLIANCE);
                }

                //report the out of compliance app to the server.
                ZipsZcloud.zEventThreatDetected threatDetailedInfo = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.OUT_OF_COMPLIANCE_APP)
                        .setOutOfComplianceApp(command.getOutOfComplianceApp())
                        .setAppPackageName(pkg)
                        .build();

                ZipsZcloud.zIPSEvent appOutOfComplianceEvent = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(threatDetailedInfo)
                        .build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, appOutOfComplianceEvent);
            } else {
                log("\tApp is not currently installed.");
            }
        } else {

            // Unlike the flagged branch, cleared threats are deleted after being marked mitigated
            // rather than kept.
            for (Threat t : findActiveThreats(pkg)) {
                log("\tMitigating...");
                t.setAppMitigated(ctx, Threat.AppMitigationReason.NOT_OUT_OF_COMPLIANCE);
                ThreatUtil.deleteThreat(ctx, t);
            }

            //allow traffic again.
            try {
                // These calls run even when no threat was found. Because all three share one try,
                // an exception in an earlier call skips the later ones.
                KnoxManager.allowPackageTraffic(ctx, pkg);
                KnoxManager.allowApp(ctx, pkg);
                KnoxManager.enableApp(ctx, pkg);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Returns a new list of the OUT_OF_COMPLIANCE_APP threats that are not mitigated and whose
     * package name equals pkg under null-safe comparison. The list is empty when none match.
     */
    private List<Threat> findActiveThreats(String pkg) {
        List<Threat> found = new ArrayList<>();

        List<Threat> threats = ThreatUtil.getActiveThreats(ThreatType.OUT_OF_COMPLIANCE_APP);

        for (Threat t : threats) {
            if (!t.isMitigated()) {
                if (TextUtils.equals(t.getPackageName(), pkg)) {
                    log("Active threat: " + t.getPackageName());
                    found.add(t);
                }
            }
        }
        return found;
    }

}
