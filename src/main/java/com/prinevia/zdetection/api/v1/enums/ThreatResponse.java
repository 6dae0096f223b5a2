/*
 * Lists the responses to a threat, each bound to an integer code from the threat protocol enum,
 * running from 0 to 28. fromProto maps a received code back to a constant by linear search, and
 * toString shows both the name and the code.
 */
package com.prinevia.zdetection.api.v1.enums;

public enum ThreatResponse {
    /*
      Each value carries the matching threat proto enum value.
    */
    ALERT_USER(0),
    DISCONNECT_WIFI(1),
    FILTER_SOURCE(2),
    SILENT_ALERT(3),
    TUNNEL_TRAFFIC(4),
    ENFORCE_VVLAN(5),
    WIPE_DEVICE(6),
    RESTORE_FROM_BACKUP(7),
    UNINSTALL_APPLICATION(8),
    ISOLATE_DEVICE(9),
    QUARANTINE_FILE(10),
    NOP(11),
    AW_COMPROMISED(12),
    KILL_PROCESS(13),
    KNOX_ACTION_NETWORK(14),
    NETWORK_SINKHOLE(15),
    DISABLE_BLUETOOTH(16),
    KNOX_BLOCK_WIFI_SSID(17),
    KNOX_BLOCK_BLUETOOTH(18),
    KNOX_BLOCK_CELLULAR_DATA(19),
    KNOX_BLOCK_ALL_NETWORK(20),
    KNOX_BLOCK_PHONECALLS(21),
    KNOX_BLOCK_SMS(22),
    KNOX_DISABLE_APP(23),
    KNOX_UNINSTALL_APP(24),
    KNOX_BLOCK_APP(25),
    BLOCK_ANDROID_ACTIONS(26),
    TUNNEL_UNSECURED_TRAFFIC(27),
    KNOX_DATA_LOSS_PREVENTION(28);

    private int threatProtoEnumValue;

    ThreatResponse(final int c) {
        threatProtoEnumValue = c;
    }

    /**
     * For example, fromProto(9) returns ISOLATE_DEVICE. Codes outside 0 to 28, such as -1 or 29,
     * fall back to SILENT_ALERT instead of null, so they cannot be told apart from a real 3.
     */
    public static ThreatResponse fromProto(final int proto) {
        for (ThreatResponse rc : ThreatResponse.values()) {
            if (rc.threatProtoEnumValue == proto) {
                return rc;
            }
        }
        return SILENT_ALERT;
    }

    @Override
    public String toString() {
        // For example, WIPE_DEVICE prints as "ThreatResponse: WIPE_DEVICE:6". This text is not a
        // constant name, so it cannot be passed back to valueOf.
        return "ThreatResponse: " + this.name() + ":" + threatProtoEnumValue;
    }
}
