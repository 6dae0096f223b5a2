package com.prinevia.zdetection.api.v1;

/**
 * Details of the current detection: server, customer, policy and download dates, ids and the
 * anti-phishing settings. Dates are formatted for display, and empty when not set; the phishing
 * database's date and revision are null until it has been downloaded.
 */
public interface ZDetectionInfo {
    String serverName();

    String customerName();

    String threatPolicyDate();

    String privacyPolicyDate();

    String z9DownloadDate();

    String deviceID();

    String mdmID();

    /**
     * @return the licence in use, or an empty string when there is none.
     */
    String license();

    String whitelistCertsDate();

    String phishingDBDate();

    String phishingDBRevisionNumber();

    String accessPointDownloadDate();

    String phishingClassifierDownloadDate();

    boolean phishingClassifierEnabled();

    float phishingThreshold();
}
