/*
 * Tracks the console's verdict on whether this device's OS can be upgraded, storing it as a
 * boolean in SharedPreferences that defaults to false. handle inverts the command's upgradeable
 * flag and compares it with the stored value. It decides vulnerability from the command's OS
 * version and patch date, and writes the new state only when the OS is vulnerable and the state
 * changed. A change to upgradeable also marks the active non-upgradeable vulnerable-OS threats
 * mitigated. Whatever the outcome, handle ends by running NonupgradableVulnerableOsCheck.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.ZcloudCommandHandler;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.NonupgradableVulnerableOsCheck;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.List;

/**
 * Stores whether the console reports this OS as non-upgradeable, and mitigates the related threats
 * once it is reported as upgradeable again.
 */

public class NonUpgradeableOsCommand implements ZcloudCommandHandler {

    private static void log(String msg, Object... params) {
        ZLog.i("NonupgradableVulnerableOsCommand: " + msg, params);
    }

    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        return ZipsZcloud.zips_command_names.COMMAND_NON_UPGRADEABLE_OS;
    }

    @Override
    public void handle(Context ctx, ZipsZcloud.zIPSCommand command, String commandId) {
        log("handle():");
        // A command whose upgradeable field is false is treated as non-upgradeable.
        boolean isNonUpgradeableOs = !command.getNonUpgradeableOs().getUpgradeable();
        log("\tisNonUpgradeableOs=" + isNonUpgradeableOs);

        // Only act when the stored state changes.
        boolean timeToLog = wasMarkedNonUpgradeable(ctx) != isNonUpgradeableOs;

        String osVersion = command.getNonUpgradeableOs().getOsVersion();
        String osPatchDate = command.getNonUpgradeableOs().getSecurityPatch();

        boolean isVulnerable;
        // A missing os version or security patch date is treated as vulnerable.
        if (TextUtils.isEmpty(osVersion) || TextUtils.isEmpty(osPatchDate)) {
            isVulnerable = true;

        } else {
            isVulnerable = Zcloud.isOSVulnerable(osVersion, osPatchDate);
        }

        // When the OS is judged not vulnerable, nothing is stored or mitigated. Example: stored
        // true, then a command arrives with upgradeable=true and a non-vulnerable version. The
        // stored value stays true and the threats stay active.
        if (isVulnerable) {
            if (timeToLog) {
                //the OS is upgradeable now, so the non-upgradeable threats are mitigated.
                if (!isNonUpgradeableOs) {
                    log("\tMitigating the NONUPGRADABLE vulnerable OS event.");
                    List<Threat> activeThreats = ThreatUtil.getActiveThreats(ThreatType.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION);
                    for (Threat t : activeThreats) {
                        log("\tDeleting the NONUPGRADABLE VULNERABLE OS Threat from logs..");
                        t.setMitigated(ctx);
                    }
                }
                // The state is stored in both directions: true when newly non-upgradeable, false
                // once the threats have been mitigated.
                storeNonUpgradeableState(ctx, isNonUpgradeableOs);
                log("\tisVulnerable=" + isNonUpgradeableOs + ", version=" + osVersion + ", patchDate=" + osPatchDate);
            }
        }

        //re-run the non-upgradeable OS check after this command is processed.
        new NonupgradableVulnerableOsCheck().check(ctx, null);
    }

    /**
     * Reads the same file and key that storeNonUpgradeableState writes, and returns false if
     * nothing was ever stored.
     */
    public boolean wasMarkedNonUpgradeable(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("nonupgradable_vulnerable_os", Context.MODE_PRIVATE);
        return sp.getBoolean("nonupgradable_vulnerable_os", false);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk asynchronously, so a
     * later read in this process sees the new value.
     */
    private void storeNonUpgradeableState(Context ctx, boolean nonUpgradeableState) {
        ctx.getSharedPreferences("nonupgradable_vulnerable_os", Context.MODE_PRIVATE).edit()
                .putBoolean("nonupgradable_vulnerable_os", nonUpgradeableState)
                .apply();
    }
}
