package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ThreatResponse;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;

import java.util.List;

/**
 * A detected threat as handed to the threat callbacks. Implemented by the stored threat
 * (db.model.Threat).
 */
public interface Threat {
    Long getThreatId();

    String getThreatUUID();

    ThreatType getThreatType();

    /**
     * @return the protobuf threat_type number of the threat.
     */
    int getThreatInternalID();

    ThreatCategory getThreatCategory();

    ThreatSeverity getThreatSeverity();

    /**
     * @return the name of the severity.
     */
    String getSeverity();

    long getAttackTime();

    String getHumanThreatName();

    String getHumanThreatType();

    CharSequence getHumanThreatSummary();

    CharSequence getAlertText();

    String getButtonText();

    String getMoreInfoURL();

    List<ThreatResponse> getResponseList();

    boolean isAlertVisible();

    boolean isMitigated();

    boolean isSimulated();

    /**
     * @param template text with placeholders to fill from this threat.
     */
    String toString(String template);
}
