package com.prinevia.zdetection.internal;

/**
 * Told when a new threat response matrix has been applied.
 */
public interface TrmCallback {
    /**
     * @param bundled true when the TRM is the one bundled with the app
     */
    void onUpdate(boolean bundled);
}
