/*
 * Handles the access-point whitelist command by recording when the update arrived and rechecking
 * every stored network threat against the whitelist. Each threat whose BSSID, SSID and type match
 * a whitelisted network is marked mitigated and then deleted from the store.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.ZcloudCommandHandler;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zips;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.List;

/**
 * @hide
 *
 * COMMAND_WHITELIST_ACCESS_POINTS: SSID Whitelist
 */

public class SetWhitelistAccessPointsCommand implements ZcloudCommandHandler {

    private static void log(final String message) {
        ZLog.i("SetWhitelistAccessPoints: " + message);
    }

    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        return ZipsZcloud.zips_command_names.COMMAND_WHITELIST_ACCESS_POINTS;
    }

    @Override
    public void handle(Context ctx, ZipsZcloud.zIPSCommand command, String commandId) {

        log("handle()");
        // The update time is recorded before the threats are rechecked, even when there are no
        // network threats.
        ZipsStatistics.setStat("STAT_AP_WHITELIST_UPDATE_DATE", System.currentTimeMillis());

        final List<? extends Threat> threats = ThreatUtil.getAllNetworkThreats();

        for (Threat apiThreat : threats) {

            // Network threats are expected to be the database model class; the cast gives access
            // to their BSSID, SSID and mitigation methods.
            com.prinevia.zdetection.db.model.Threat threat = (com.prinevia.zdetection.db.model.Threat)apiThreat;

            final String bssid;
            // Without location access the BSSID is passed as an empty string, so matching depends
            // on the SSID and type alone.
            if (ZDetectionInternal.isLocationEnabled(ctx)) { //These are not used if location is disabled
                bssid = threat.getBSSID();
            } else {
                bssid = "";
            }

            final String ssid = threat.getSSID();
            final int    type = threat.getThreatType().getValue();

            log("Threat - " + threat.getThreatUUID());
            log("\tbssid:" + bssid);
            log("\tssid:" + ssid);
            log("\ttype:" + type);

            if (Zips.isNetworkWhitelisted(bssid, ssid, type)) {

                log("\t\tWhitelisted. Mitigating. Removing.");

                //Whitelisted
                threat.setMitigated(ctx);
                // Mitigation is recorded before the threat row is removed.
                ThreatUtil.deleteThreat(ctx, threat);
            }
        }
    }
}
