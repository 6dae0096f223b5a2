package com.prinevia.config;

/**
 * Features that a licence's entitlements can switch on (ConfigController.isFeatureEnabled).
 */
public enum EntitlementFeature {
    /** Use the consumer default threat response settings. */
    DEFAULT_TRM_CONSUMER,
    /** Start detection only once logged in to the cloud. */
    DETECTION_ONLY_AFTER_LOGIN,
    /** Scan apps with the local signatures only. */
    RUN_APP_SCAN_LOCAL_ONLY
}
