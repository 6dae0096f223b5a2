package com.prinevia.zdetection.internal;

/**
 * Told when the server logs the device out.
 */
public interface OnLogoutCallback {
    void onServerLogout(String reason);
}
