/*
 * Handles the server's BlueBorne vulnerability command by comparing the reported flag with the
 * value saved from the previous command, and acts only when the two differ. A change to vulnerable
 * sends a threat-detected event. A change to not vulnerable marks every active BlueBorne threat as
 * mitigated. The new flag is saved afterward in every case, so the next command compares against
 * it.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.ZcloudCommandHandler;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.List;

public class BlueborneVulnerableCommand implements ZcloudCommandHandler
{
    private static void logMessage(String message,Object...args)
    {
        ZLog.i("VulnerableBlueBorneCommand: " + message,args);
    }

    @Override
    public ZipsZcloud.zips_command_names forCommand()
    {
        return ZipsZcloud.zips_command_names.COMMAND_BLUEBORNE_VULNERABLE;
    }

    @Override
    public void handle(final Context context, ZipsZcloud.zIPSCommand command, String commandId)
    {
        logMessage("handle():");
        boolean modified = false;
        // The flag comes from the command's BlueBorne payload; nothing else in the command is
        // read.
        boolean isVulnerable = command.getBlueborneVulnerable().getVulnerable();
        logMessage("\tisVulnerable="+isVulnerable);

        // The saved flag defaults to false, so on first run only a vulnerable report counts as a
        // change; e.g. saved false and incoming false gives modified false, and no event or threat
        // update happens.
        modified = readVulnerableFlag(context) != isVulnerable;

        // if wasn't vulnerable and is, report Threat
        if(modified) {
            if(isVulnerable){
                ZipsZcloud.zEventThreatDetected.Builder builder = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.BLUEBORNE_VULNERABLE);
                ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(builder.build()).build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
            }
            else {
                //mark any still active BlueBorne threats as mitigated
                logMessage("\tChecking for BB threat in logs..");
                List<Threat> threats = ThreatUtil.getActiveThreats(ThreatType.BLUEBORNE_VULNERABLE);
                for (Threat t : threats) {
                    logMessage("\tDeleting the BlueBorne Threat from logs..");
                    t.setMitigated(context);
                }
            }
        }

        // save vulnerability flag
        saveVulnerableFlag(context, isVulnerable);
    }

    private boolean readVulnerableFlag(Context context)
    {
        // The same string names both the preference file and the key, and mode 0 is private mode;
        // saveVulnerableFlag must use the same pair or the comparison always sees false.
        SharedPreferences prefs = context.getSharedPreferences("vulnerable_bb", 0);
        return prefs.getBoolean("vulnerable_bb", false);
    }

    private void saveVulnerableFlag(Context context, boolean b)
    {
        // apply() updates the in-memory value at once and writes to disk in the background.
        context.getSharedPreferences("vulnerable_bb", 0).edit().putBoolean("vulnerable_bb", b).apply();
    }

}
