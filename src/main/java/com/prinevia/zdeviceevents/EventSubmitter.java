package com.prinevia.zdeviceevents;

/**
 * Implemented by ZDeviceEvents; ZDeviceEvents.setInstance can install any other implementation as
 * the shared one.
 */
public interface EventSubmitter {
    /**
     * Notify the underlying local & native zDeviceEvents components that
     * a specific event, indicated by name, has been produced by the calling
     * program.
     **/
    void submit(String name);

    /**
     * Notify the underlying local & native zDeviceEvents components that
     * a specific event, indicated by name, has been produced by the calling
     * program.
     **/
    void submit(String name, String data);
}
