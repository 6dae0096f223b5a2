package com.prinevia.zdetection.api.v1.apprisk;

/**
 * Notified when a new risk report for an installed app is available.
 */
public interface AppRiskListener {
    void onReportAvailable(AppRisk risk);
}
