/*
 * Copies the fields of a phishing policy command into named boolean statistics, derives whether
 * the phishing feature is on, records the download time and hands the result to
 * VpnUtil.applyPolicy. The statistics are the shared state: later steps here read them back rather
 * than the policy object, so the order of the writes matters. When the feature is enabled, a local
 * VPN permission request is raised before the policy is applied.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.ZcloudCommandHandler;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.VpnUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

public class UpdatePhishingPolicyCommand implements ZcloudCommandHandler
{
    private static void logMessage(String message)
    {
        ZLog.i("UpdatePhishingPolicy: " + message);
    }

    @Override
    public ZipsZcloud.zips_command_names forCommand()
    {
        return ZipsZcloud.zips_command_names.COMMAND_UPDATE_PHISHING_POLICY;
    }

    @Override
    public void handle(final Context context, ZipsZcloud.zIPSCommand command, String commandId)
    {
        ZipsZcloud.UpdatePhishingPolicy phishingPolicy = command.getUpdatePhishingPolicy();

        // True only for the BLOCK action; any other action value stores false.
        ZipsStatistics.setBooleanStat("STAT_PHISHING_ACTION_BLOCK", phishingPolicy.getPhishingDetectionAction() == ZipsZcloud.UpdatePhishingPolicy.PhishingDetectionAction.BLOCK);
        ZipsStatistics.setBooleanStat("STAT_PHISHING_URL_SHARING", phishingPolicy.getUrlSharing());
        ZipsStatistics.setBooleanStat("STAT_PHISHING_LOCAL_VPN", phishingPolicy.getLocalVpn());
        ZipsStatistics.setBooleanStat("STAT_PHISHING_LOCAL_VPN_USER_CONTROL", phishingPolicy.getAllowEndUserControl());
        ZipsStatistics.setBooleanStat("STAT_PHISHING_REMOTE_INSPECTION", phishingPolicy.getRemoteContentInspection());
        // The feature counts as on if local VPN is set or end-user control is allowed; e.g.
        // localVpn false with allowEndUserControl true stores true.
        ZipsStatistics.setBooleanStat("STAT_PHISHING_FEATURE_ENABLED", phishingPolicy.getLocalVpn() || phishingPolicy.getAllowEndUserControl());

        // These read back the values just stored, with false as the default if a statistic is
        // missing.
        logMessage("ZipsStatistics.STAT_PHISHING_ACTION_BLOCK: " + ZipsStatistics.getBooleanStat("STAT_PHISHING_ACTION_BLOCK", false));
        logMessage("ZipsStatistics.STAT_PHISHING_URL_SHARING: " + ZipsStatistics.getBooleanStat("STAT_PHISHING_URL_SHARING", false));
        logMessage("ZipsStatistics.STAT_PHISHING_LOCAL_VPN: " + ZipsStatistics.getBooleanStat("STAT_PHISHING_LOCAL_VPN", false));
        logMessage("ZipsStatistics.STAT_PHISHING_LOCAL_VPN_USER_CONTROL: " + ZipsStatistics.getBooleanStat("STAT_PHISHING_LOCAL_VPN_USER_CONTROL", false));
        logMessage("ZipsStatistics.STAT_PHISHING_REMOTE_INSPECTION: " + ZipsStatistics.getBooleanStat("STAT_PHISHING_REMOTE_INSPECTION", false));
        logMessage("ZipsStatistics.STAT_PHISHING_FEATURE_ENABLED: " + ZipsStatistics.getBooleanStat("STAT_PHISHING_FEATURE_ENABLED", false));

        // When end-user control is allowed, STAT_VPN_USER_ENABLED keeps whatever value it already
        // had, so an earlier user choice survives this update.
        if(!phishingPolicy.getAllowEndUserControl())
        {
            //without end user control the vpn is treated as enabled by the user
            ZipsStatistics.setBooleanStat("STAT_VPN_USER_ENABLED", true);
        }

        ZipsStatistics.setStat("STAT_PHISHING_DOWNLOAD_DATE", System.currentTimeMillis());

        // Reads the statistic written above, so the result equals the OR computed there.
        boolean isPhishingEnabled = ZipsStatistics.getBooleanStat("STAT_PHISHING_FEATURE_ENABLED", false);
        if(isPhishingEnabled)
        {
            ZDetectionInternal.notifyPermissionsRequired("prinevia.mock.permission.localvpn");
        }

        // The user-enabled value in this message already reflects the forced true set when user
        // control is off.
        ZDetectionInternal.getDebugLogger().logEvent(ZLogLevel.DEBUG, "Received Phishing Policy Update: vpn: " + phishingPolicy.getLocalVpn() +
                "  user control: " + phishingPolicy.getAllowEndUserControl() + " share: " + phishingPolicy.getUrlSharing() + " remote inspection: " +
                phishingPolicy.getRemoteContentInspection() + " block: " + phishingPolicy.getPhishingDetectionAction() + " user enabled vpn: " + ZipsStatistics.getBooleanStat("STAT_VPN_USER_ENABLED", false) );
        logMessage("Apply Phishing Policy");
        // Runs last so it sees every statistic written above, including the download time.
        VpnUtil.applyPolicy(context);

    }
}
