// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): keeps the NFC state and
// whether the user may change it, so both can be read back.
package com.samsung.android.knox.nfc;

import com.samsung.android.knox.log.AuditLog;

public class NfcPolicy {
    private boolean nfcStarted = true;
    private boolean stateChangeAllowed = true;

    public synchronized boolean startNFC(boolean start) {
        nfcStarted = start;
        AuditLog.record("NfcPolicy", start ? "nfc started" : "nfc stopped");
        return true;
    }

    public synchronized boolean isNFCStarted() {
        return nfcStarted;
    }

    public synchronized boolean allowNFCStateChange(boolean allow) {
        stateChangeAllowed = allow;
        AuditLog.record("NfcPolicy", "nfc state change " + (allow ? "allowed" : "restricted"));
        return true;
    }

    public synchronized boolean isNFCStateChangeAllowed() {
        return stateChangeAllowed;
    }
}
