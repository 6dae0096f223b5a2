// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): keeps the phone and
// messaging restrictions set on it so they can be read back.
package com.samsung.android.knox.restriction;

import com.samsung.android.knox.log.AuditLog;

public class PhoneRestrictionPolicy {
    private boolean emergencyCallOnly = false;
    private boolean incomingSmsAllowed = true;
    private boolean incomingMmsAllowed = true;
    private boolean outgoingSmsAllowed = true;
    private boolean outgoingMmsAllowed = true;

    private static void record(String what, boolean allow) {
        AuditLog.record("PhoneRestrictionPolicy", what + (allow ? " allowed" : " restricted"));
    }

    public synchronized boolean setEmergencyCallOnly(boolean enable) {
        emergencyCallOnly = enable;
        AuditLog.record("PhoneRestrictionPolicy", "emergency calls only " + enable);
        return true;
    }

    public synchronized boolean getEmergencyCallOnly() {
        return emergencyCallOnly;
    }

    public synchronized boolean allowIncomingSms(boolean allow) {
        incomingSmsAllowed = allow;
        record("incoming sms", allow);
        return true;
    }

    public synchronized boolean isIncomingSmsAllowed() {
        return incomingSmsAllowed;
    }

    public synchronized boolean allowIncomingMms(boolean allow) {
        incomingMmsAllowed = allow;
        record("incoming mms", allow);
        return true;
    }

    public synchronized boolean isIncomingMmsAllowed() {
        return incomingMmsAllowed;
    }

    public synchronized boolean allowOutgoingSms(boolean allow) {
        outgoingSmsAllowed = allow;
        record("outgoing sms", allow);
        return true;
    }

    public synchronized boolean isOutgoingSmsAllowed() {
        return outgoingSmsAllowed;
    }

    public synchronized boolean allowOutgoingMms(boolean allow) {
        outgoingMmsAllowed = allow;
        record("outgoing mms", allow);
        return true;
    }

    public synchronized boolean isOutgoingMmsAllowed() {
        return outgoingMmsAllowed;
    }
}
