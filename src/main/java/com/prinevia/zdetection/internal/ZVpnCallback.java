package com.prinevia.zdetection.internal;

/**
 * Interface used by ZVpnService callbacks for events
 */
public interface ZVpnCallback {
    /**
     * It mean that the vpn is ready to work
     */
    void onVpnStarted();

    /**
     * Called when the VPN has stopped.
     */
    void onVpnStopped();
}
