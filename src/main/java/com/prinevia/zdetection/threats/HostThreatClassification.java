/*
 * Holds one computed snapshot of the host's security state: a set of boolean device flags plus the
 * device threats that were read. HostThreatClassifier creates it, sets the flags through the
 * protected setters, and then passes each threat to addThreat along with an activeness decision
 * based on those flags, so the setters must run before any threat is added. Readers can then query
 * the flags, every threat added, or only the newest active threat of each type, and read the two
 * severity summaries derived from those threats.
 */
package com.prinevia.zdetection.threats;

import android.content.Context;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.model.Threat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostThreatClassification {

    private static Boolean isStageFrightVulnerable;

    /**
     * Every threat passed to addThreat, active or not, in insertion order; equals compares this
     * list.
     */
    private List<Threat> allThreats;
    private Context context;
    /**
     * At most one active threat per type: the one with the greatest attack time seen so far.
     */
    private Map<ThreatType, Threat> activeThreats;

    /**
     * Only addThreat sets these two, and only from false to true; nothing in this class clears
     * them.
     */
    private boolean hasActiveCriticalThreat;
    private boolean hasActiveElevatedThreat;

    private boolean isDeveloperMode;
    private boolean thirdPartyApps;
    private boolean isRooted;
    private boolean isCompromised;
    private boolean isAdbEnabled;
    private boolean isEncryptedEnabled;
    private boolean isVerifiedAppsEnabled;
    private boolean isPasscodeEnabled;
    private boolean isOSVulnerable;
    private boolean isOSNonupgradableAndVulnerable;
    private boolean isBlueBorneVulnerable;


    HostThreatClassification(final Context context) {
        isDeveloperMode = false;
        thirdPartyApps = false;
        isRooted = false;
        isCompromised = false;
        hasActiveCriticalThreat = false;
        hasActiveElevatedThreat = false;
        isAdbEnabled = false;
        isEncryptedEnabled = false;
        // Starts true, unlike the other flags, so until setVerifyAppsEnabled runs the host counts
        // as protected and the classifier judges a GOOGLE_PLAY_PROTECT_DISABLED threat inactive.
        isVerifiedAppsEnabled = true;
        isPasscodeEnabled = false;
        isOSVulnerable = false;
        isOSNonupgradableAndVulnerable = false;
        isBlueBorneVulnerable = false;

        this.context = context;

        allThreats = new ArrayList<>();
        activeThreats = new HashMap<>();
    }

    protected void addThreat(final Threat threatToAdd, final boolean active) {

        allThreats.add(threatToAdd);

        if (active) {

            final Threat storedThreat = activeThreats.get(threatToAdd.getThreatType());

            // A threat replaces the stored one only when its attack time is strictly greater:
            // adding active threats of one type with times 200 then 100 keeps the 200 one, and
            // with equal times the first one stays.
            if (storedThreat == null || threatToAdd.getAttackTime() > storedThreat.getAttackTime()){
                activeThreats.put(threatToAdd.getThreatType(), threatToAdd);
                // Severity flags are raised only when the threat is stored, so an older threat
                // that loses to a newer one of the same type never raises them, even if it is
                // CRITICAL.
                if(threatToAdd.getThreatSeverity() == ThreatSeverity.CRITICAL)
                    hasActiveCriticalThreat = true;
                else if(threatToAdd.getThreatSeverity() == ThreatSeverity.IMPORTANT)
                    hasActiveElevatedThreat = true;
            }

        }
    }

    public boolean equals(final HostThreatClassification classification) {

        if (this == classification) {
            return true;
        }
        // Two classifications are equal when their lists of added threats match element by element
        // in order; the flags and the active map are not compared.
        return allThreats.equals(classification.allThreats);
    }

    public List<Threat> getActiveThreats(final ThreatSeverity severity) {

        final List<Threat> threats = new ArrayList<>();

        // Filters only the newest active threat of each type, so an older CRITICAL threat replaced
        // by a newer IMPORTANT one of the same type is not returned for CRITICAL.
        for (final Threat threat : getActiveThreats()) {
            if (threat.getThreatSeverity() == severity) {
                threats.add(threat);
            }
        }

        return threats;
    }

    /**
     * Returns the map's live values view, so it reflects later addThreat calls and has no defined
     * order.
     */
    public Collection<Threat> getActiveThreats() { return activeThreats.values();}

    public List<Threat> getThreats() {
        // Returns the backing list itself, not a copy.
        return allThreats;
    }

    public boolean hasActiveCriticalThreat() {
        return hasActiveCriticalThreat;
    }

    public boolean hasActiveElevatedThreat() {
        return hasActiveElevatedThreat;
    }

    public boolean isAdbEnabled() {
        return isAdbEnabled;
    }

    public boolean isBlueBorneVulnerable() {
        return isBlueBorneVulnerable;
    }

    /**
     * Returns true if the host is compromised.
     */
    public boolean isCompromised() {
        return isCompromised;
    }

    public boolean isDeveloperMode() {
        return isDeveloperMode;
    }

    public boolean isEncryptedEnabled() {
        return isEncryptedEnabled;
    }

    public boolean isOSNonupgradableAndVulnerable() {
        return isOSNonupgradableAndVulnerable;
    }

    public boolean isOSVulnerable() {
        return isOSVulnerable;
    }

    public boolean isPasscodeEnabled() {
        return isPasscodeEnabled;
    }

    public boolean isRooted() {
        return isRooted;
    }

    public boolean isVerifyAppsEnabled() {
        return isVerifiedAppsEnabled;
    }

    protected void setAdbEnabled(final boolean isAdbEnabled) {
        this.isAdbEnabled = isAdbEnabled;
    }

    protected void setBlueBorneVulnerable(final boolean isBlueBorneVulnerable) {
        this.isBlueBorneVulnerable = isBlueBorneVulnerable;
    }

    protected void setCompromised(final boolean isCompromised) {
        this.isCompromised = isCompromised;
    }

    protected void setDeveloperMode(final boolean isDeveloperMode) {
        this.isDeveloperMode = isDeveloperMode;
    }

    protected void setEncryptedEnabled(final boolean isEncryptedEnabled) {
        this.isEncryptedEnabled = isEncryptedEnabled;
    }

    public void setOSNonupgradableAndVulnerable(final boolean isOSNonupgradableAndVulnerable) {
        this.isOSNonupgradableAndVulnerable = isOSNonupgradableAndVulnerable;
    }

    protected void setOSVulnerable(final boolean isOSVulnerable) {
        this.isOSVulnerable = isOSVulnerable;
    }

    protected void setPasscodeEnabled(final boolean isPasscodeEnabled) {
        this.isPasscodeEnabled = isPasscodeEnabled;
    }

    protected void setRooted(final boolean isRooted) {
        this.isRooted = isRooted;
    }

    protected void setSupportsThirdPartyApps(final boolean thirdPartyApps) {
        this.thirdPartyApps = thirdPartyApps;
    }

    protected void setVerifyAppsEnabled(final boolean isVerifiedAppsEnabled) {
        this.isVerifiedAppsEnabled = isVerifiedAppsEnabled;
    }

    public boolean supportsThirdPartyApps() {
        return thirdPartyApps;
    }

    @Deprecated
    public boolean isStageFrightVulnerable() {
        // Always reports false, whatever state this object holds.
        return false;
    }
}
