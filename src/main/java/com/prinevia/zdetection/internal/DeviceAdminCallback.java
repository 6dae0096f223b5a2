package com.prinevia.zdetection.internal;

/**
 * Implemented by the host app, which holds the device admin rights.
 */
public interface DeviceAdminCallback {
    /**
     * Locks the screen, showing the given message, with the given PIN.
     */
    void lockDeviceScreen(String userMessage, String pinCode);

    /**
     * Asks the user to enable the app as device admin.
     */
    void enableDeviceAdmin();
}
