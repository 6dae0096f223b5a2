/*
 * Collects network threats and summarises them by severity, keeping every added threat as well as
 * the newest active threat of each type, which NetworkThreatClassifier feeds in one at a time.
 */
package com.prinevia.zdetection.threats;

import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkThreatClassification {

    private List<Threat> allThreats;
    private Map<ThreatType, Threat> activeThreats;
    private boolean hasActiveCriticalThreat;
    private boolean hasActiveElevatedThreat;

    NetworkThreatClassification() {

        hasActiveCriticalThreat = false;
        hasActiveElevatedThreat = false;

        allThreats = new ArrayList<Threat>();
        activeThreats = new HashMap<>();
    }

    public void addThreat(final Threat threatToAdd,
                          final boolean active) {

        allThreats.add(threatToAdd);

        if (active) {
            final Threat storedThreat = activeThreats.get(threatToAdd.getThreatType());

            // A strictly newer attack time replaces the stored threat of the same type; with equal
            // times the first one stays.
            if (storedThreat == null || storedThreat.getAttackTime() < threatToAdd.getAttackTime()) {
                activeThreats.put(threatToAdd.getThreatType(), threatToAdd);
            }
            // Unlike the replacement check above, severity flags are raised for every active
            // threat, including one older than the stored threat of its type.
            if (threatToAdd.getThreatSeverity() == ThreatSeverity.CRITICAL) {
                hasActiveCriticalThreat = true;
            } else if (threatToAdd.getThreatSeverity() == ThreatSeverity.IMPORTANT) {
                hasActiveElevatedThreat = true;
            }
        }
    }

    public boolean equals(NetworkThreatClassification rhs) {

        if (this == rhs)
            return true;

        // Two classifications are equal when their lists of added threats match in order; the
        // flags and the active map are ignored.
        return allThreats.equals(rhs.allThreats);
    }

    public Collection<Threat> getActiveThreats() {
        return activeThreats.values();
    }

    public List<Threat> getThreats() {
        return allThreats;
    }

    public boolean hasActiveCriticalThreat() {
        return hasActiveCriticalThreat;
    }

    public boolean hasActiveElevatedThreat() {
        return hasActiveElevatedThreat;
    }

    public List<Threat> getActiveThreats(final ThreatSeverity severity) {

        final List<Threat> threats = new ArrayList<Threat>();

        // Only the newest active threat of each type is checked, so the result can leave out an
        // older active threat whose severity still raised a flag.
        for (final Threat threat : activeThreats.values())
            if (threat.getThreatSeverity() == severity)
                threats.add(threat);

        return threats;
    }
}
