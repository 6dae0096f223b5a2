package com.prinevia.zdetection.api.v1;

/**
 * Notified when the device integrity checks started by ZDetection.checkDeviceIntegrity are done.
 */
public interface DeviceCheckCallback {
    void onCompleted();
}
