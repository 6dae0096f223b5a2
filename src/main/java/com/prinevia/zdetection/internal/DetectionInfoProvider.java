package com.prinevia.zdetection.internal;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.config.ConfigController;
import com.prinevia.zdetection.api.v1.ZDetectionInfo;
import com.prinevia.zdetection.utils.ZipsStatistics;

/**
 * ZDetectionInfo read from the library's statistics and settings. Each call reads the current
 * value.
 */
public class DetectionInfoProvider implements ZDetectionInfo {

    private final Context context;

    public DetectionInfoProvider(Context context) {
        this.context = context;
        ZipsStatistics.getInstance(context);
    }

    private String date(String statistic) {
        return ZipsStatistics.formatDateStatistic(context, statistic);
    }

    @Override
    public String serverName() {
        return ZipsStatistics.getStat(ZipsStatistics.STAT_CURRENT_ACCEPTOR);
    }

    @Override
    public String customerName() {
        return ZipsStatistics.getStat(ZipsStatistics.STAT_CUSTOMER_NAME);
    }

    @Override
    public String threatPolicyDate() {
        return date(ZipsStatistics.STAT_TRM_DOWNLOAD_DATE);
    }

    @Override
    public String privacyPolicyDate() {
        return date(ZipsStatistics.STAT_PRIVACY_DOWNLOAD_DATE);
    }

    @Override
    public String z9DownloadDate() {
        return date(ZipsStatistics.STAT_Z9_DOWNLOAD_DATE);
    }

    @Override
    public String deviceID() {
        return ZDetectionInternal.getDeviceId(context);
    }

    @Override
    public String mdmID() {
        return ZDetectionInternal.getMdmId(context);
    }

    @Override
    public String license() {
        String license = ConfigController.getLicenseJWT();
        return license != null ? license : "";
    }

    @Override
    public String whitelistCertsDate() {
        return date(ZipsStatistics.STAT_CERT_UPDATE_DATE);
    }

    @Override
    public String phishingDBDate() {
        String date = date(ZipsStatistics.STAT_PHISHING_DB_UPDATE);
        return date.isEmpty() ? null : date;
    }

    /**
     * The revision is stored only inside the blacklist info text ("Revision: n\nDownloaded: ...").
     * Null until the phishing database has been downloaded.
     */
    @Override
    public String phishingDBRevisionNumber() {
        String info = ZipsStatistics.getStat(ZipsStatistics.STAT_PHISHING_BLACKLIST_INFO);
        String prefix = "Revision: ";
        if (TextUtils.isEmpty(info) || !info.startsWith(prefix)) {
            return null;
        }
        int end = info.indexOf('\n');
        return (end < 0 ? info.substring(prefix.length()) : info.substring(prefix.length(), end)).trim();
    }

    @Override
    public String accessPointDownloadDate() {
        return date(ZipsStatistics.STAT_AP_WHITELIST_UPDATE_DATE);
    }

    @Override
    public String phishingClassifierDownloadDate() {
        return date(ZipsStatistics.STAT_PHISHING_CLASSIFIER_DOWNLOAD_DATE);
    }

    @Override
    public boolean phishingClassifierEnabled() {
        return ZipsStatistics.getBooleanStat(ZipsStatistics.STAT_PHISHING_CLASSIFIER_ENABLED, false);
    }

    @Override
    public float phishingThreshold() {
        return ZipsStatistics.getFloatStat(ZipsStatistics.STAT_PHISHING_THRESHOLD, 75.0F);
    }
}
