/*
 * Handles the console's "app not malicious" command for one package. It scans the active
 * suspected-APK and sideloaded-app threats, and for each threat whose package matches, it marks
 * the threat mitigated, deletes it from the detection database and lifts the Knox restrictions on
 * that package. One DetectionDbHelper serves the whole loop and is closed at the end. Observers of
 * the threats URI are notified once, and only if something matched.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.DatabaseHolder;
import com.prinevia.DetectionDbHelper;
import com.prinevia.ZcloudCommandHandler;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.Arrays;
import java.util.List;

/**
 * Mitigates the threats of an app that the console marked as not malicious.
 */
public class AppNotMaliciousCommand implements ZcloudCommandHandler {

    private static void log(String msg, Object... params) {
        ZLog.i("AppNotMaliciousCommand: " + msg, params);
    }

    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        return ZipsZcloud.zips_command_names.COMMAND_ZBLB_APP_NOT_MALICIOUS;
    }

    @Override
    public void handle(Context ctx, ZipsZcloud.zIPSCommand command, String cmdId) {
        log("handle():");
        String pkg = command.getZblbAppNotMalicious().getPackage();
        log("\tpackage=" + pkg);

        // Only these two threat types are scanned, and the loop has no break. A package with one
        // threat of each type therefore has both handled, with the Knox calls repeated for each.
        List<Threat> threats = ThreatUtil.getActiveThreats(Arrays.asList(ThreatType.APK_SUSPECTED, ThreatType.SIDELOADED_APP));
        DetectionDbHelper dbHelper = new DetectionDbHelper(ctx);

        boolean threatRemoved = false;

        log("\tThreat Log: count=" + threats.size());
        for (Threat t : threats) {
            log("\t\tThreat: package=" + t.getPackageName());
            // TextUtils.equals is null-safe and treats two nulls as equal, so a threat with no
            // package name matches only when the command's package is also null.
            if (TextUtils.equals(t.getPackageName(), pkg)) {
                log("\t\t\tRemoving Threat from LOG: " + t.getPackageName());
                // The NOT_MALICIOUS mitigation is recorded on the threat before its row is deleted
                // through the writable database of the helper opened above.
                t.setAppMitigated(ctx, Threat.AppMitigationReason.NOT_MALICIOUS);
                DatabaseHolder.getInstance().forDatabase(dbHelper.getWritableDatabase()).delete(t);
                //Open KNOX firewall
                KnoxManager.allowPackageTraffic(ctx, pkg);
                KnoxManager.allowApp(ctx, pkg);
                KnoxManager.enableApp(ctx, pkg);
                //no break: every matching threat is handled.
                threatRemoved = true;
            }
        }

        // A single notification covers all deletions, and none is sent when no threat matched.
        if (threatRemoved) {
            log("\tNotifying ContentProvider of change.");
            ctx.getContentResolver().notifyChange(ZDetectionProvider.getContentUriThreatsApps(ctx), null);
        }

        // Closing happens after every matching row has been deleted; a failure here is only logged
        // and does not reach the caller.
        try {
            dbHelper.close();
        } catch (Exception x) {
            log("\tException closing threat db: " + x);
        }
    }
}
