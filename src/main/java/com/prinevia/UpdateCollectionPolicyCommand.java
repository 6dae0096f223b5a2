/*
 * Applies a server-sent collection policy by writing ZipsStatistics values that other code reads,
 * such as the remote-scan block flag checked before an app-risk lookup. The location policies are
 * visited in order. A policy with location marks location as required and records its accuracy,
 * and its frequency decides whether the installed-apps bit sets the periodic or the login scan
 * block flag. Each policy overwrites the same stats, so the last matching policy wins. Afterwards
 * the code stores the location requirement, requests fine location when needed, and saves the
 * policy name and download time.
 */
package com.prinevia;

import android.Manifest;
import android.content.Context;

import com.prinevia.Protocol.Command;
import com.prinevia.Protocol.CommandRequest;
import com.prinevia.Protocol.LocationPolicy;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

import java.util.List;

/**
 * Handling of selected commands sent by server.
 */
public class UpdateCollectionPolicyCommand implements CommandHandler {



    private void log(String s) {
        ZLog.i("UpdateCollectionPolicy: " + s);
    }

    @Override
    public Command forCommand() {
        return Command.COMMAND_UPDATE_COLLECTION_POLICY;
    }

    @Override
    public void handle(Context context, CommandRequest cmd, String commandName) {
        final String policyName = cmd.getCollectionPolicy().getName();

        log("handle(): name=" + policyName);

        final List<LocationPolicy> policies = cmd.getCollectionPolicy().getPoliciesList();
        log("\tPolicy count: " + policies.size());

        // Stays false for an empty list or when no policy has location, which stores the
        // requirement as false.
        boolean locationRequired = false;

        for (LocationPolicy policy : policies) {
            if (policy.hasLocation()) {
                log("\tPolicy: " + policy.getCollectionMask() + " has location set.");
                locationRequired = true;

                if (policy.getLocationAccuracy() == LocationPolicy.LocationAccuracy.CITY_LEVEL) {
                    log("\tLocation accuracy type: " + policy.getLocationAccuracy());
                    ZipsStatistics.setStat("STAT_PRIVACY_ACCURACY", "CITY");

                } else if (policy.getLocationAccuracy() == LocationPolicy.LocationAccuracy.COUNTRY_STATE_LEVEL) {
                    log("\tLocation accuracy type: " + policy.getLocationAccuracy());
                    ZipsStatistics.setStat("STAT_PRIVACY_ACCURACY", "COUNTRY_STATE");

                } else if (policy.getLocationAccuracy() == LocationPolicy.LocationAccuracy.STREET_LEVEL) {
                    log("\tLocation accuracy type: " + policy.getLocationAccuracy());
                    ZipsStatistics.setStat("STAT_PRIVACY_ACCURACY", "STREET");
                } else {
                    log("\tUnrecognized location accuracy type: " + policy.getLocationAccuracy());
                    ZipsStatistics.setStat("STAT_PRIVACY_ACCURACY", "UNKNOWN");
                }
            } else {
                log("\tPolicy: " + policy.getCollectionMask() + " does NOT have location set.");
            }

            //bit telling whether installed apps are collected
            final int INSTALLED_APPS = LocationPolicy.DataType.INSTALLED_APPS.getNumber();
            // Shifts the mask right by the INSTALLED_APPS field number and keeps the lowest bit:
            // with a mask of 5 and a field number of 2, 5 >> 2 is 1, and 1 & 1 gives 1.
            int bit = (int) ((policy.getCollectionMask() >> INSTALLED_APPS) & 0x1);


            //adjust periodic scanning
            if (policy.getFrequency() == LocationPolicy.Frequency.PERIODICALLY) {
                log("\tPolicy: " + policy.getCollectionMask() + " - STAT_BLOCK_REMOTE_SCAN? bit=" + bit);
                boolean value = false;

                // The remote scan is blocked exactly when the installed-apps bit is 0.
                if (bit == 0) value = true;

                ZipsStatistics.setBooleanStat("STAT_BLOCK_REMOTE_SCAN", value);
            }

            //adjust login scanning
            if (policy.getFrequency() == LocationPolicy.Frequency.AT_LOGIN) {
                log("\tPolicy: " + policy.getCollectionMask() + " - STAT_BLOCK_ZBLB_SCAN? bit=" + bit);
                boolean value = true;

                // Same rule as in the periodic case: the login scan is blocked when the bit is 0.
                if (bit != 0) value = false;

                ZipsStatistics.setBooleanStat("STAT_BLOCK_ZBLB_SCAN", value);
            }

        }

        ZipsStatistics.setBooleanStat("STAT_LOCATION_REQUIRED", locationRequired);

        // The permission notice is sent only when some policy required location.
        if (locationRequired) {
            ZDetectionInternal.notifyPermissionsRequired(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        ZipsStatistics.setStat("STAT_PRIVACY_NAME", policyName);
        ZipsStatistics.setStat("STAT_PRIVACY_DOWNLOAD_DATE", System.currentTimeMillis());
    }
}
