package com.prinevia.zdetection.api.v1.apprisk;

import android.content.Context;

import java.util.List;

/**
 * Risk report of one app.
 */
public interface AppRisk {
    String getPackageName();

    String getAppLabel();

    String getDeveloper();

    String getIconUrl();

    String getMarketUrl();

    AppRiskLevel getSecurityRisk();

    int getSecurityScore();

    List<String> getSecurityReasons(Context context);

    AppRiskLevel getPrivacyRisk();

    int getPrivacyScore();

    List<String> getPrivacyReasons(Context context);

    /**
     * @return when the report was made, in milliseconds since the epoch.
     */
    long getReportDate();
}
