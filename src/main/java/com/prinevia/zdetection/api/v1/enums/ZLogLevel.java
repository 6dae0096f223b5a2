package com.prinevia.zdetection.api.v1.enums;

/**
 * Level of a detection log entry. The declaration order is the rank: DebugLogger drops entries
 * whose ordinal is below the configured level.
 */
public enum ZLogLevel {
    DEBUG,
    WARNING
}
