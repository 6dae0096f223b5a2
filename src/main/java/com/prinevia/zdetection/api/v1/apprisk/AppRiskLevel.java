package com.prinevia.zdetection.api.v1.apprisk;

/**
 * Risk level of an app. The declaration order is the rank: the overall risk level is the
 * highest ordinal found, so HIGH comes last.
 */
public enum AppRiskLevel {
    UNKNOWN,
    TRUSTED,
    LOW,
    MEDIUM,
    HIGH
}
