package com.prinevia.zdetection.api.v1.siteinsight;

/**
 * Notified when a phishing site is detected.
 */
public interface PhishingAlertCallback {
    void onPhishingAlert(String url);
}
