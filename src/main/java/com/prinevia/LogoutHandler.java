/*
 * Handles the logout command by wiping local account state, then stopping detection and passing on
 * the logout reason. clearLocalData empties the "zcloud" preferences, the auth token, the license
 * key, user data, statistics and stored threats, and deletes the config files in the app files
 * directory. handle runs that wipe first, then stops all detection, logs the event and notifies
 * with the reason taken from the request.
 */
package com.prinevia;

import android.content.Context;

import com.prinevia.config.ConfigController;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zlog.ZLog;

import java.io.File;

public class LogoutHandler implements CommandHandler {
    /**
     * Names of files in the app's private files directory that are deleted on logout when present.
     */
    private static final String[] CONFIG_FILES = new String[]{
            "config.json",
            "zdetection_config.json"
    };

    private static void log(String msg) {
        ZLog.i("Logout: " + msg);
    }

    @Override
    public Protocol.Command forCommand() {
        return Protocol.Command.COMMAND_LOGOUT;
    }

    /**
     * Clearing the token, the license key and the threats each sit in their own try, so a failure
     * there is logged (or, for threats, dropped) and the later steps still run.
     */
    public void clearLocalData(Context context) {
        log("removeAllConfigs()");

        // commit writes synchronously, so these preferences are already empty before the next
        // steps run.
        context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit().clear().commit();
        log("\tClear auth token.");
        try {
            ZDetectionInternal.clearAuthToken(context);
        } catch (Exception e) {
            log("\t\tException1: " + e);
        }

        log("\tClear license key.");
        try {
            ConfigController.clearLicenseKey(context);
        } catch (Exception e) {
            log("\t\tException2: " + e);
        }

        // The two update-date stats are set to 0 before the whole statistics preference file is
        // cleared below.
        ZipsStatistics.setStat("STAT_AP_WHITELIST_UPDATE_DATE", 0L);
        ZipsStatistics.setStat("STAT_CERT_UPDATE_DATE", 0L);
        Zcloud.clearUserData();

        log("\tClear stats.");
        ZipsStatistics.getInstance(context).getPreferences().edit().clear().commit();

        log("\tClear all threats.");
        try {
            context.getContentResolver().delete(ZDetectionProvider.getContentUriThreats(context), null, null);
        } catch (Exception ex) {
        }

        File folder = context.getFilesDir();
        // A missing file is skipped silently, and a failed delete is only logged, so logout goes
        // on either way.
        for (String configFile : CONFIG_FILES) {
            File cfgFile = new File(folder, configFile);
            if (cfgFile.exists()) {
                boolean result = cfgFile.delete();
                if (result) {
                    log("\tCorrectly deleted: " + configFile);
                } else {
                    log("\tFailed deletion: " + configFile);
                }
            }
        }
    }


    @Override
    public void handle(Context context, Protocol.CommandRequest request, String commandName) {
        log("handle(): ");
        log("\tRemoving configs...");
        clearLocalData(context);
        log("\tStopping detection...");
        ZDetectionInternal.stopAllDetection();
        log("\tNotifying listeners.");
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "\tLogout hadle (" + commandName + ")");
        // The reason comes from the request's logout message and is passed on unchanged.
        ZDetectionInternal.notifyServerLogout(request.getLogoutRequest().getReason());
    }
}
