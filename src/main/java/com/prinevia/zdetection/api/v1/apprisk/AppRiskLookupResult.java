package com.prinevia.zdetection.api.v1.apprisk;

/**
 * Receives the result of an app risk lookup.
 */
public interface AppRiskLookupResult {
    void onResult(AppRisk risk);

    void onException(Exception e);
}
