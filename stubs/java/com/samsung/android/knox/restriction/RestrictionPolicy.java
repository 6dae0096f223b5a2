// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): keeps the device
// restrictions set on it so they can be read back. Everything is allowed until restricted.
package com.samsung.android.knox.restriction;

import com.samsung.android.knox.log.AuditLog;

public class RestrictionPolicy {
    private boolean vpnAllowed = true;
    private boolean bluetoothAllowed = true;
    private boolean sBeamAllowed = true;
    private boolean cellularDataAllowed = true;
    private boolean clipboardEnabled = true;
    private boolean screenCaptureEnabled = true;
    private boolean sdCardEnabled = true;
    private boolean sdCardWriteAllowed = true;
    private boolean wifiAllowed = true;

    private static void record(String what, boolean allow) {
        AuditLog.record("RestrictionPolicy", what + (allow ? " allowed" : " restricted"));
    }

    public synchronized boolean allowVpn(boolean allow) {
        vpnAllowed = allow;
        record("vpn", allow);
        return true;
    }

    public synchronized boolean isVpnAllowed() {
        return vpnAllowed;
    }

    public synchronized boolean allowBluetooth(boolean allow) {
        bluetoothAllowed = allow;
        record("bluetooth", allow);
        return true;
    }

    public synchronized boolean isBluetoothAllowed() {
        return bluetoothAllowed;
    }

    public synchronized boolean allowSBeam(boolean allow) {
        sBeamAllowed = allow;
        record("s beam", allow);
        return true;
    }

    public synchronized boolean isSBeamAllowed() {
        return sBeamAllowed;
    }

    public synchronized boolean setCellularData(boolean enable) {
        cellularDataAllowed = enable;
        record("cellular data", enable);
        return true;
    }

    public synchronized boolean isCellularDataAllowed() {
        return cellularDataAllowed;
    }

    public synchronized boolean setClipboardEnabled(boolean enable) {
        clipboardEnabled = enable;
        record("clipboard", enable);
        return true;
    }

    public synchronized boolean isClipboardEnabled() {
        return clipboardEnabled;
    }

    public synchronized boolean setScreenCapture(boolean enable) {
        screenCaptureEnabled = enable;
        record("screen capture", enable);
        return true;
    }

    public synchronized boolean isScreenCaptureEnabled() {
        return screenCaptureEnabled;
    }

    public synchronized boolean setSdCardState(boolean enable) {
        sdCardEnabled = enable;
        record("sd card", enable);
        return true;
    }

    public synchronized boolean isSdCardEnabled() {
        return sdCardEnabled;
    }

    public synchronized boolean allowSDCardWrite(boolean allow) {
        sdCardWriteAllowed = allow;
        record("sd card write", allow);
        return true;
    }

    public synchronized boolean isSDCardWriteAllowed() {
        return sdCardWriteAllowed;
    }

    public synchronized boolean allowWiFi(boolean allow) {
        wifiAllowed = allow;
        record("wifi", allow);
        return true;
    }

    public synchronized boolean isWiFiAllowed() {
        return wifiAllowed;
    }
}
