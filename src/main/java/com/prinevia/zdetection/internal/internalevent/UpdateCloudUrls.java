/*
 * Applies a cloud-URL update event. setCloudUrls stores the app risk, malware, upload, filter scan
 * and danger zone URLs in ZDetectionUrls, adds each stored URL to the ZVpnSettings whitelist, and
 * records the app risk flag as a statistic. setDangerZoneConfig then records the danger zone flag
 * and starts or stops the DangerZoneController. The fields are treated differently: a missing app
 * risk setting switches app risk off, while a missing or empty malware, filter or danger zone URL
 * leaves the earlier stored value in place.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.EventHandler;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zdetection.utils.ZVpnSettings;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

public class UpdateCloudUrls implements EventHandler
{
    private static void log(String message)
    {
        ZLog.i("UpdateCloudUrls: " + message );
    }
    @Override
    public ZipsInternal.zips_event_names getEventName()
    {
        return ZipsInternal.zips_event_names.EVENT_UPDATE_CLOUD_URLS;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent zipsEvent, String s)
    {
        log("handle()");

        ZipsInternal.zEventUpdateCloudUrls updateCloudUrls = zipsEvent.getActionUpdateCloudUrls();

        setCloudUrls(updateCloudUrls);
        setDangerZoneConfig(context, updateCloudUrls);
    }
    
    private void setCloudUrls(ZipsInternal.zEventUpdateCloudUrls cloudUrls)
    {
        log("setCloudUrls()");
        
        // App risk counts as enabled only when the flag is present and true and the prefix URL is
        // present and non-empty. If any of these fails, the stored URL is overwritten and the
        // statistic becomes false.
        if ( !cloudUrls.hasAppRiskLookupEnabled() ||
             !cloudUrls.getAppRiskLookupEnabled() ||
             !cloudUrls.hasAppRiskLookupPrefixUrl() ||
             TextUtils.isEmpty(cloudUrls.getAppRiskLookupPrefixUrl() ) ) {
            log("\tNo URL or AppRisk is disabled.");
            ZDetectionUrls.setUrl( "APPRISK_URL", "" );
            ZipsStatistics.setBooleanStat( "STAT_APPRISK_ENABLED", false );
        } else {
            log("\tAppRisk URL: " + cloudUrls.getAppRiskLookupPrefixUrl() );
            log("\tAppRisk ENABLED: " + ( cloudUrls.hasAppRiskLookupEnabled() && cloudUrls.getAppRiskLookupEnabled() ) );
            ZDetectionUrls.setUrl( "APPRISK_URL", cloudUrls.getAppRiskLookupPrefixUrl() );
            ZipsStatistics.setBooleanStat( "STAT_APPRISK_ENABLED", true );
            ZVpnSettings.addWhitelistedPrineviaUrl(cloudUrls.getAppRiskLookupPrefixUrl());
        }

        // This field has only an emptiness test, with no presence test; an empty value skips the
        // block, so earlier MALWARE_URL and UPLOAD_URL values remain.
        if( !TextUtils.isEmpty( cloudUrls.getMalwareScanUrl() ) ) {

            log("\tMalware: " + cloudUrls.getMalwareScanUrl() );
            ZDetectionUrls.setUrl("MALWARE_URL", cloudUrls.getMalwareScanUrl() );
            // String.replace swaps every "query" for "upload"; for example, a URL ending in
            // /query/v2 becomes one ending in /upload/v2. Every occurrence is replaced, including
            // any elsewhere in the host or path.
            ZDetectionUrls.setUrl("UPLOAD_URL", cloudUrls.getMalwareScanUrl().replace( "query","upload" ) );
            ZVpnSettings.addWhitelistedPrineviaUrl(cloudUrls.getMalwareScanUrl());
        }

        // A missing filter scan URL is only logged, and any earlier FILTER_SCAN_URL stays in
        // place.
        if( !cloudUrls.hasMalwareFilterScanUrl() ||
                TextUtils.isEmpty(cloudUrls.getMalwareFilterScanUrl())) {
            log("\tDoes not have Filter Scan Url." );
        } else {
            log("\tFilter Scan URL: " +cloudUrls.getMalwareFilterScanUrl() );
            ZDetectionUrls.setUrl( "FILTER_SCAN_URL", cloudUrls.getMalwareFilterScanUrl() );
            ZVpnSettings.addWhitelistedPrineviaUrl(cloudUrls.getMalwareFilterScanUrl());
        }

        // As with the filter URL, a missing or empty value only logs and leaves the earlier stored
        // value.
        if( !cloudUrls.hasDangerZoneUrl() ||
                TextUtils.isEmpty(cloudUrls.getDangerZoneUrl())) {
            log("\tDoes not have DangerZone Url." );
        } else {
            log("\tDangerZone URL: " + cloudUrls.getDangerZoneUrl());

            ZDetectionUrls.setUrl( "STAT_DANGERZONE_URL", cloudUrls.getDangerZoneUrl() );
            ZVpnSettings.addWhitelistedPrineviaUrl(cloudUrls.getDangerZoneUrl());
        }
    }

    private void setDangerZoneConfig(Context context, ZipsInternal.zEventUpdateCloudUrls cloudUrls)
    {
        log("\tsetDangerZoneConfig: " + cloudUrls.getDangerzoneEnabled() );

        // The flag is stored before the controller lookup, so the statistic is updated even when
        // no controller is available to start or stop.
        ZipsStatistics.setBooleanStat( "STAT_DANGERZONE_ENABLED", cloudUrls.getDangerzoneEnabled() );
        
        DangerZoneController dangerZoneController = ZDetection.getDangerZoneController( context );
        // ZDetection.getDangerZoneController may return null here; the start or stop is then
        // skipped, not queued, and has to wait for a later update.
        if( dangerZoneController != null )
        {
            if (cloudUrls.getDangerzoneEnabled())
                dangerZoneController.start();
            else
                dangerZoneController.stop();
        }
        else
        {
            log("\tDangerZoneController - can't start or stop now.");
        }
    }
}
