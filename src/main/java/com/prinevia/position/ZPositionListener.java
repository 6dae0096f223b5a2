package com.prinevia.position;

import android.os.Bundle;

/**
 * Receives the updates asked for with ZPositionManager.requestUpdates.
 */
public interface ZPositionListener {
    void onPositionChanged(ZPosition position);

    void onProviderEnabled(String provider);

    void onProviderDisabled(String provider);

    void onStatusChanged(String provider, int status, Bundle extras);
}
