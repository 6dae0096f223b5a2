package com.prinevia.zdetection.api.v1;

/**
 * Notified when the detection state changes. On registration with the current state requested,
 * the current state is passed as both arguments.
 */
public interface DetectionStateCallback {
    void onStateChanged(DetectionState fromState, DetectionState toState);
}
