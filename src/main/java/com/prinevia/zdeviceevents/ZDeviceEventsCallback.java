package com.prinevia.zdeviceevents;

/**
 * Takes the answer to a submitted device event.
 */
public interface ZDeviceEventsCallback {
    void onResponse(String response);
}
