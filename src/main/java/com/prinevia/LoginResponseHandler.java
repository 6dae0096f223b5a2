/*
 * Applies a login response from the server. The new auth token and the dynamic threat URL list go
 * to DetectionLoginManager. The phishing local-classifier flag is recorded as a boolean statistic
 * and in the debug log. Every server URL carried by the response is then added to the VPN
 * whitelist through ZVpnSettings.
 */
package com.prinevia;

import android.content.Context;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.DetectionLoginManager;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZVpnSettings;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

public class LoginResponseHandler implements CommandHandler {
    @Override
    public Protocol.Command forCommand() {
        return Protocol.Command.COMMAND_LOGIN_RESPONSE;
    }

    @Override
    public void handle(Context context, Protocol.CommandRequest request, String commandName) {
        Protocol.LoginResponse loginResponse = request.getLoginResponse();
        // The token value is never written to the log; only the placeholder "<hidden>" is.
        ZLog.i("Running command: handle login response", "new_auth_token", "<hidden>");

        // The token is stored with the context, while the threat URL list is handed over as a
        // plain list.
        DetectionLoginManager.getInstance().setAuthToken(context, loginResponse.getAuthToken());
        DetectionLoginManager.getInstance().setThreatUrls(loginResponse.getDynamicThreatUrlsList());

        // Phishing classifications stats.
        ZipsStatistics.setBooleanStat("STAT_PHISHING_LOCAL_CLASSIFIER_DETECTION", loginResponse.getPhishingLocalClassifierDetection());
        ZDetectionInternal.getDebugLogger().logEvent(ZLogLevel.DEBUG, "Received Login Response: local classifier detection: " + loginResponse.getPhishingLocalClassifierDetection());

        // Whitelist the server URLs from the login response.
        ZVpnSettings.addWhitelistedPrineviaUrl(loginResponse.getCommandsUrl());
        // Eleven URLs are whitelisted, one call each, so a URL field added to the response is only
        // whitelisted once it gets its own call here.
        ZVpnSettings.addWhitelistedPrineviaUrl(loginResponse.getDangerZonePrefixUrl());
        ZVpnSettings.addWhitelistedPrineviaUrl(loginResponse.getDistributionManifestUrl());
        ZVpnSettings.addWhitelistedPrineviaUrl(loginResponse.getEnrollmentUrl());
        ZVpnSettings.addWhitelistedPrineviaUrl(loginResponse.getMalwareFilterScanUrl());
        ZVpnSettings.addWhitelistedPrineviaUrl(loginResponse.getMalwareScanUrl());
        ZVpnSettings.addWhitelistedPrineviaUrl(loginResponse.getPhishingDbUrl());
        ZVpnSettings.addWhitelistedPrineviaUrl(loginResponse.getSiteInsightPrefixUrl());
        ZVpnSettings.addWhitelistedPrineviaUrl(loginResponse.getTelemetryUrl());
        ZVpnSettings.addWhitelistedPrineviaUrl(loginResponse.getUpdateUrl());
        ZVpnSettings.addWhitelistedPrineviaUrl(loginResponse.getZmdmAppsServer());
    }
}
