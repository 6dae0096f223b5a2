// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): keeps whether Bluetooth
// data transfer is allowed so it can be read back.
package com.samsung.android.knox.bluetooth;

import com.samsung.android.knox.log.AuditLog;

public class BluetoothPolicy {
    private boolean dataTransferAllowed = true;

    public synchronized boolean setAllowBluetoothDataTransfer(boolean allow) {
        dataTransferAllowed = allow;
        AuditLog.record("BluetoothPolicy", "bluetooth data transfer " + (allow ? "allowed" : "restricted"));
        return true;
    }

    public synchronized boolean isBluetoothDataTransferAllowed() {
        return dataTransferAllowed;
    }
}
