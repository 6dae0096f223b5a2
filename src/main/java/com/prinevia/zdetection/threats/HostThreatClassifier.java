/*
 * Builds a HostThreatClassification for the device by reading its current settings and then
 * classifying the stored device threats against them. getClassification creates a fresh
 * classification and runs calculate when none exists or the last run failed. calculate first sets
 * every host flag from live checks, then scans the device threat table twice: once to settle the
 * rooted flag, and once to set the compromise and BlueBorne flags and add each threat. A threat's
 * activeness depends on those flags, which is why the settings are read before any threat is
 * added.
 */
package com.prinevia.zdetection.threats;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;

import java.util.List;

import com.prinevia.DatabaseHolder;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.DeveloperMode;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.EncryptionState;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.GoogleVerifyApps;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.PasscodeEnabled;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.UnknownSources;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.UsbDebugging;
import com.prinevia.zdetection.internal.zipscmd.VulnerableOsCommand;
import com.prinevia.zdetection.internal.zipscmd.NonUpgradeableOsCommand;
import com.prinevia.zlog.ZLog;

public class HostThreatClassifier {

    private static final String TAG = "HostThreatClassifier";
    private final Context context;
    private HostThreatClassification hostThreatClassification;
    /**
     * True only after a calculate run finished without the database-open exception;
     * getClassification rebuilds when false.
     */
    private boolean calculated = false;

    public HostThreatClassifier(Context context) {
        info("HostThreatClassifier()");
        this.context = context;
    }

    private static void info(final String message, final Object... params) {
        ZLog.i(TAG + ": " + message, params);
    }

    /**
     * Determines whether a threat is still active, based on its mitigation
     * flag and the current state of the host.
     *
     * @return {@code true} if the threat is still active
     */
    private boolean isActiveThreat(final Threat threat) {

        // Mitigated threats are never active. Each later clause constrains only its own type, so
        // an unlisted type is active whenever it is unmitigated, while a listed type also needs
        // its host flag to still show the problem; for example, an unmitigated USB_DEBUGGING_ON
        // threat is inactive once ADB reports disabled.
        if (threat.isMitigated()) return false;

        // threat-specific logic to determine its current threat status
        return
                (threat.getThreatType() != ThreatType.DEVICE_ROOTED || hostThreatClassification.isRooted())
                && (threat.getThreatType() != ThreatType.DEVELOPER_OPTIONS_ON|| hostThreatClassification.isDeveloperMode())
                && (threat.getThreatType() != ThreatType.UNKNOWN_SOURCES_ON || hostThreatClassification.supportsThirdPartyApps())
                && (threat.getThreatType() != ThreatType.USB_DEBUGGING_ON || hostThreatClassification.isAdbEnabled())
                && (threat.getThreatType() != ThreatType.ENCRYPTION_NOT_ENABLED || !hostThreatClassification.isEncryptedEnabled())
                && (threat.getThreatType() != ThreatType.PASSCODE_NOT_ENABLED || !hostThreatClassification.isPasscodeEnabled())
                && (threat.getThreatType() != ThreatType.GOOGLE_PLAY_PROTECT_DISABLED || !hostThreatClassification.isVerifyAppsEnabled());

    }

    /**
     * Requires hostThreatClassification to be non-null; getClassification supplies a fresh
     * instance before calling this.
     */
    public void calculate() {
        try {
            final long startMilli = System.currentTimeMillis();

            // Each flag comes from a live device check rather than from stored threats, and all of
            // them must be set before isActiveThreat is consulted below.
            hostThreatClassification.setRooted(ZDetection.isRootedOrJailbroken(context));
            hostThreatClassification.setDeveloperMode(new DeveloperMode().checkCurrentValue(context));
            hostThreatClassification.setAdbEnabled(new UsbDebugging().checkCurrentValue(context));
            hostThreatClassification.setVerifyAppsEnabled(new GoogleVerifyApps().checkCurrentValue(context));
            hostThreatClassification.setPasscodeEnabled(new PasscodeEnabled().isEnabled(context));
            hostThreatClassification.setEncryptedEnabled(new EncryptionState().isEnabled());
            hostThreatClassification.setOSVulnerable(new VulnerableOsCommand().isVulnerable(context));
            hostThreatClassification.setOSNonupgradableAndVulnerable(new NonUpgradeableOsCommand().wasMarkedNonUpgradeable(context));
            hostThreatClassification.setSupportsThirdPartyApps(new UnknownSources().checkCurrentValue(context));

            // Reads every stored device threat; if the database-open exception is thrown from here
            // on, the flags above stay set but the threats are not all added.
            final List<Threat> threats = DatabaseHolder.getInstance().createHelper(context).query(ZDetectionProvider.getContentUriThreatsDevice(context), Threat.class).list();

            // Rooted is set when forensic info is present and the threat is not mitigated. This pass
            // comes first, so every DEVICE_ROOTED threat below is judged with the same value.
            for (final Threat threat : threats) {
                // An unmitigated DEVICE_ROOTED threat with non-empty forensic JSON forces rooted
                // to true even when the live check said false; it never forces the flag back to
                // false.
                if (threat.getThreatType() == ThreatType.DEVICE_ROOTED
                        && threat.getDynamicForensicJson().length() > 0
                        && !threat.isMitigated()) {
                    hostThreatClassification.setRooted(true);
                }
            }

            for (final Threat threat : threats) {

                info("\t" + threat.getThreatType());

                // Because && binds tighter than ||, the CRITICAL condition applies only to
                // DAEMON_ANOMALY; the other three types mark the host compromised at any severity,
                // and mitigation is not checked.
                if (threat.getThreatType() == ThreatType.SYSTEM_TAMPERING
                        || threat.getThreatType() == ThreatType.FILES_SYSTEM_CHANGED
                        || threat.getThreatType() == ThreatType.RUNNING_AS_ROOT
                        || threat.getThreatType() == ThreatType.DAEMON_ANOMALY && threat.getThreatSeverity() == ThreatSeverity.CRITICAL) {

                    hostThreatClassification.setCompromised(true);
                }

                // Set whenever a BLUEBORNE_VULNERABLE threat is stored, mitigated or not.
                if (threat.getThreatType() == ThreatType.BLUEBORNE_VULNERABLE) {
                    hostThreatClassification.setBlueBorneVulnerable(true);
                }

                hostThreatClassification.addThreat(threat, isActiveThreat(threat));
            }

            info("calculate(): " + (System.currentTimeMillis() - startMilli) + "ms");

            calculated = true;

        } catch(SQLiteCantOpenDatabaseException exception) {

            info("\tException: " + exception + " could not load the Threat DB");

            // A failed run leaves calculated false, so the next getClassification discards this
            // partly filled object and starts over.
            calculated = false;
        }

    }

    public HostThreatClassification getClassification() {

        // Once a run succeeds, the same object is returned from then on without re-reading
        // settings or the database.
        if (hostThreatClassification == null || !calculated) {

            hostThreatClassification = new HostThreatClassification(context);
            calculate();
        }

        return hostThreatClassification;
    }
}
