/*
 * Maps a Zcloud severity onto the ThreatSeverity of the detection API: LOW, CRITICAL and IMPORTANT
 * match by name, and every other value becomes HIDDEN.
 */
package com.prinevia;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class SeverityMapper {
    public static ThreatSeverity toThreatSeverity(ZipsZcloud.severity_type severity) {
        switch (severity) {
            case LOW:
                return ThreatSeverity.LOW;
            case CRITICAL:
                return ThreatSeverity.CRITICAL;
            case IMPORTANT:
                return ThreatSeverity.IMPORTANT;
            default:
                return ThreatSeverity.HIDDEN;
        }
    }
}
