package com.prinevia.zdetection.api.v1.enums;

/**
 * State of the link to the detection cloud.
 */
public enum ZCloudState {
    NOT_RUNNING,
    AUTHENTICATING,
    RUNNING
}
