// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): keeps the storage
// encryption requests and a wipe request so they can be read back. Nothing is wiped here.
package com.samsung.android.knox.devicesecurity;

import com.samsung.android.knox.log.AuditLog;

public class DeviceSecurityPolicy {
    private boolean externalStorageEncryption = false;
    private boolean internalStorageEncryption = false;
    /** The flags of the last wipeDevice request, or -1 when none came. */
    private int wipeFlags = -1;

    public synchronized void setExternalStorageEncryption(boolean encrypt) {
        externalStorageEncryption = encrypt;
        AuditLog.record("DeviceSecurityPolicy", "external storage encryption " + encrypt);
    }

    public synchronized boolean isExternalStorageEncrypted() {
        return externalStorageEncryption;
    }

    public synchronized void setInternalStorageEncryption(boolean encrypt) {
        internalStorageEncryption = encrypt;
        AuditLog.record("DeviceSecurityPolicy", "internal storage encryption " + encrypt);
    }

    public synchronized boolean isInternalStorageEncrypted() {
        return internalStorageEncryption;
    }

    public synchronized boolean wipeDevice(int flags) {
        wipeFlags = flags;
        AuditLog.record("DeviceSecurityPolicy", "wipe device flags " + flags);
        return true;
    }

    public synchronized int getWipeFlags() {
        return wipeFlags;
    }
}
