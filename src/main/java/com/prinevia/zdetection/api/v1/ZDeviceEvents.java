/*
 * Forwards a named event and its data blob to the shared device-events instance, unchanged.
 */
package com.prinevia.zdetection.api.v1;

public class ZDeviceEvents {
    public static void submit(String eventName, String dataBlob) {
        com.prinevia.zdeviceevents.ZDeviceEvents.getInstance().submit(eventName, dataBlob);
    }
}
