package com.prinevia.zdetection.api.v1.enums;

/**
 * Severity of a threat. The declaration order is the rank: the severity filter of
 * ZDetectionInternal compares ordinals, so HIDDEN ranks lowest and CRITICAL highest.
 */
public enum ThreatSeverity {
    HIDDEN,
    LOW,
    IMPORTANT,
    CRITICAL
}
