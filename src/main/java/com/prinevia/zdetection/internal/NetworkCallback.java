package com.prinevia.zdetection.internal;

/**
 * Told when the device joins or leaves a network.
 */
public interface NetworkCallback {
    /**
     * @param name    the network (BSSID) that was joined
     * @param trusted false when the network is the one left behind by a change
     */
    void onConnect(String name, boolean trusted);

    void onDisconnect(String name);
}
