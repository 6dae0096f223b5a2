package com.prinevia.position;

import android.content.Context;

import java.util.List;

/**
 * Where the device is. Calls need a location permission and throw SecurityException without one.
 */
public interface ZPositionManager {
    List<String> getProviders();

    /**
     * @return the best enabled provider, or null if none is enabled
     */
    String getBestProvider();

    /**
     * @return the last fix of the provider, or null if it has none
     */
    ZPosition getLastKnownPosition(String provider);

    /**
     * @return the address of the position, or null if it can't be looked up
     */
    ZAddress getZAddress(Context context, ZPosition position);

    void requestUpdates(ZPositionListener listener, long minTimeMillis, float minDistanceMeters);

    void removeUpdates(ZPositionListener listener);
}
