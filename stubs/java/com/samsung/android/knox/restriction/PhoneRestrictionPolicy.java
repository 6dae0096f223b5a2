// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): records the phone and
// messaging restrictions set on it in the audit log.
package com.samsung.android.knox.restriction;

import com.samsung.android.knox.log.AuditLog;

public class PhoneRestrictionPolicy {
    private static void record(String what, boolean allow) {
        AuditLog.record("PhoneRestrictionPolicy", what + (allow ? " allowed" : " restricted"));
    }

    public synchronized boolean setEmergencyCallOnly(boolean enable) {
        AuditLog.record("PhoneRestrictionPolicy", "emergency calls only " + enable);
        return true;
    }

    public synchronized boolean allowIncomingSms(boolean allow) {
        record("incoming sms", allow);
        return true;
    }

    public synchronized boolean allowIncomingMms(boolean allow) {
        record("incoming mms", allow);
        return true;
    }

    public synchronized boolean allowOutgoingSms(boolean allow) {
        record("outgoing sms", allow);
        return true;
    }

    public synchronized boolean allowOutgoingMms(boolean allow) {
        record("outgoing mms", allow);
        return true;
    }
}
