/*
 * Applies an app-settings command in order: detection engine state, danger-zone settings, Cogito
 * and AppRisk settings, Site Insight and phishing settings, and finally the dynamic threat URLs.
 * Values are persisted through ZipsStatistics stats, ZDetectionUrls and the settings content
 * provider, and each non-empty service URL is also added to the VPN URL whitelist. An empty URL is
 * left untouched, except the AppRisk URL, which is cleared when AppRisk is off or has no URL.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.prinevia.DatabaseHolder;
import com.prinevia.ZcloudCommandHandler;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.DetectionLoginManager;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zdetection.utils.ZVpnSettings;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

/**
 * @hide
 *
 * Receive callback from Zcloud
 * COMMAND_UPDATE_APP_SETTINGS: Change client app configuration such as Cogito and enable/disable of Detection.
 */

public class UpdateAppSettingsCommand implements ZcloudCommandHandler {

    private static void log(final String message) {
        ZLog.i("UpdateAppSettings: " + message);
    }

    /**
     * Stores the danger-zone flag and URL, asks for fine location when the feature is enabled, and
     * starts or stops the controller to match.
     */
    private void applyDangerZoneConfig(Context ctx, ZipsZcloud.zCommandUpdateAppSettings updateAppSettings) {
        log("\tsetDangerZoneConfig: " + updateAppSettings.getDangerzoneEnabled());

        ZipsStatistics.setBooleanStat("STAT_DANGERZONE_ENABLED", updateAppSettings.getDangerzoneEnabled());

        // An empty prefix keeps the stored URL and adds nothing to the VPN whitelist.
        if (!TextUtils.isEmpty(updateAppSettings.getDangerZonePrefixUrl())) {
            ZDetectionUrls.setUrl("STAT_DANGERZONE_URL", updateAppSettings.getDangerZonePrefixUrl());
            ZVpnSettings.addWhitelistedPrineviaUrl(updateAppSettings.getDangerZonePrefixUrl());
        } else {
            log("\tDangerZone url is empty");
        }

        // Enabling marks location as required and raises a fine-location permission request;
        // disabling does not clear the location-required stat.
        if (updateAppSettings.getDangerzoneEnabled()) {

            ZipsStatistics.setBooleanStat("STAT_LOCATION_REQUIRED", true);
            ZDetectionInternal.notifyPermissionsRequired(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        final DangerZoneController dzc = ZDetection.getDangerZoneController(ctx);
        // When no controller is available, the start or stop is skipped and only the stored flag
        // reflects the new state.
        if (dzc != null) {

            if (updateAppSettings.getDangerzoneEnabled()) {
                dzc.start();
            } else {
                dzc.stop();
            }
        }  else {
            log("\tDangerZoneController - can't start or stop now.");
        }
    }

    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        return ZipsZcloud.zips_command_names.COMMAND_UPDATE_APP_SETTINGS;
    }

    @Override
    public void handle(Context ctx, final ZipsZcloud.zIPSCommand command, String commandId) {

        final ZipsZcloud.zCommandUpdateAppSettings updateAppSettings = command.getUpdateAppSettings();

        log("handle()");

        // Passing true records the change as coming from the server, which is stored as 0.
        applyDetectionStateConfig(ctx, updateAppSettings.getDetectionEngineState(), true);
        applyDangerZoneConfig(ctx, updateAppSettings);
        applyCogitoConfig(updateAppSettings);
        applyAppRiskConfig(ctx, updateAppSettings);

        if (!TextUtils.isEmpty(updateAppSettings.getSiteInsightPrefixUrl())) {

            ZDetectionUrls.setUrl("STAT_SITEINSIGHT_URL", updateAppSettings.getSiteInsightPrefixUrl());
            ZVpnSettings.addWhitelistedPrineviaUrl(updateAppSettings.getSiteInsightPrefixUrl());

        } else {
            log("\tSite Insight url is empty");
        }

        // The local classifier flag is stored on every command, so a missing value sets it to the
        // message default.
        ZipsStatistics.setBooleanStat("STAT_PHISHING_LOCAL_CLASSIFIER_DETECTION", updateAppSettings.getPhishingLocalClassifierDetection());
        ZDetectionInternal.getDebugLogger().logEvent(ZLogLevel.DEBUG, "Received App Settings Update: " +
                "local classifier detection: " + updateAppSettings.getPhishingLocalClassifierDetection());

        if (!TextUtils.isEmpty(updateAppSettings.getPhishingDbUrl())) {
            ZVpnSettings.addWhitelistedPrineviaUrl(updateAppSettings.getPhishingDbUrl());
        }

        if (!TextUtils.isEmpty(updateAppSettings.getSiteInsightPrefixUrl()))
        {
            ZVpnSettings.addWhitelistedPrineviaUrl(updateAppSettings.getSiteInsightPrefixUrl());
        }

        if (!TextUtils.isEmpty(updateAppSettings.getZmdmAppsServer()))
        {
            ZVpnSettings.addWhitelistedPrineviaUrl(updateAppSettings.getZmdmAppsServer());
        }

        // The dynamic threat URL list is passed on as received, even when it is empty.
        DetectionLoginManager.getInstance().setThreatUrls(updateAppSettings.getDynamicThreatUrlsList());
    }

    private void applyCogitoConfig(ZipsZcloud.zCommandUpdateAppSettings updateAppSettings) {

        log("\tsetCogitoConfig: ");
        log("\t\tEnabled=" + updateAppSettings.getCogitoEnabled());
        log("\t\tThreshold=" + updateAppSettings.getCogitoThreshold());

        // The Cogito flag and threshold are overwritten on every command, with no presence check.
        ZipsStatistics.setBooleanStat("STAT_COGITO_ENABLED", updateAppSettings.getCogitoEnabled());
        ZipsStatistics.setStat("STAT_COGITO_THRESHOLD", updateAppSettings.getCogitoThreshold());
    }

    private void applyAppRiskConfig(Context ctx, ZipsZcloud.zCommandUpdateAppSettings updateAppSettings) {

        log("\tsetAppRiskConfig: ");

        // AppRisk is turned on only when the flag is present and true and a non-empty URL is
        // present; any other case turns it off and clears the stored URL, so enabled with no URL
        // ends up disabled.
        if (updateAppSettings.hasAppRiskLookupEnabled() &&
                updateAppSettings.getAppRiskLookupEnabled() &&
                updateAppSettings.hasAppRiskLookupPrefixUrl() &&
                !TextUtils.isEmpty(updateAppSettings.getAppRiskLookupPrefixUrl()))
        {
            log("\tAppRisk URL: " + updateAppSettings.getAppRiskLookupPrefixUrl());
            log("\tAppRisk ENABLED: " + (updateAppSettings.hasAppRiskLookupEnabled() && updateAppSettings.getAppRiskLookupEnabled()));

            ZDetectionUrls.setUrl("APPRISK_URL", updateAppSettings.getAppRiskLookupPrefixUrl());
            ZipsStatistics.setBooleanStat("STAT_APPRISK_ENABLED", true);


            // Only an active AppRisk URL is added to the VPN whitelist.
            ZVpnSettings.addWhitelistedPrineviaUrl(updateAppSettings.getAppRiskLookupPrefixUrl());
        }

        else
        {
            log("\tNo URL or AppRisk is set to disabled.");

            ZDetectionUrls.setUrl("APPRISK_URL", "");
            ZipsStatistics.setBooleanStat("STAT_APPRISK_ENABLED", false);
        }
    }

    /* Stores both the detection engine state and where the change came from
     * (0 = from server, 1 = locally).
    **/
    public void applyDetectionStateConfig(Context ctx, boolean enabled, boolean modified) {

        // Writes two settings rows: the engine state as 1 or 0, and its source as 0 when modified
        // is true and 1 otherwise.
        log("\tsetDetectionStateConfig: enabled=" + enabled + "\tfromServer=" + modified);

        ContentValues detectionState = new ContentValues();
        if (enabled) {
            detectionState.put("value", 1);
        } else {
            detectionState.put("value", 0);
        }

        // Each row is addressed by appending the config's text key to the settings URI, and the
        // update passes no selection.
        final Uri engineStateUri = ZDetectionProvider.getContentUriSettings(ctx).buildUpon().appendPath(ZConfigs.DETECTION_ENGINE_STATE.getTextKey()).build();
        DatabaseHolder.getInstance().createHelper(ctx).update(engineStateUri, detectionState, null);

        ContentValues detectionModifiedFrom = new ContentValues();
        if (modified) {
            detectionModifiedFrom.put("value", 0);
        } else {
            detectionModifiedFrom.put("value", 1);
        }

        final Uri modifiedFromUri = ZDetectionProvider.getContentUriSettings(ctx).buildUpon().appendPath(ZConfigs.DETECTION_MODIFIED_FROM.getTextKey()).build();
        DatabaseHolder.getInstance().createHelper(ctx).update(modifiedFromUri, detectionModifiedFrom, null);
    }
}
