package com.prinevia.zdeviceevents;

public class ListenerEntry {
    /**
     * Pairing class between an inputted event name
     * and an inputted DeviceEventListener.
     */

    final String eventName;
    /**
     * A null eventName matches every event; a null listener is skipped on dispatch.
     */
    final DeviceEventListener listener;

    public ListenerEntry(String eventName, DeviceEventListener listener) {
        this.eventName = eventName;
        this.listener = listener;
    }
}
