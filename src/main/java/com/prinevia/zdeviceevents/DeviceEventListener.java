package com.prinevia.zdeviceevents;

/**
 * Receives device events submitted through ZDeviceEvents.
 */
public interface DeviceEventListener {
    /**
     * @param callback takes the listener's answer to the event
     */
    void onEvent(String eventName, String eventData, ZDeviceEventsCallback callback);
}
