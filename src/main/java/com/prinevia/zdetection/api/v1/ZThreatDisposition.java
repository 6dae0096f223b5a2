package com.prinevia.zdetection.api.v1;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.AppThreatClassifier;
import com.prinevia.zdetection.threats.HostThreatClassifier;
import com.prinevia.zdetection.threats.NetworkThreatClassifier;
import com.prinevia.zdetection.threats.ThreatUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Class to retrieve and assess the current status of the device being monitored by the {@link ZDetection} sdk.
 * @see AppThreatClassifier
 * @see HostThreatClassifier
 * @see NetworkThreatClassifier
 *
 */
public class ZThreatDisposition {
    private final Context context;
    private final AppThreatClassifier appThreatClassifier;
    private final HostThreatClassifier hostThreatClassifier;
    private final NetworkThreatClassifier networkThreatClassifier;


    public ZThreatDisposition(Context context) {
        this.context = context;
        // The threat response manager is set up before the classifiers are built. An existing app
        // context is not replaced.
        ZDetectionInternal.initThreatResponseManager(context);
        if(ZDetectionInternal.getAppContext() == null)
            ZDetectionInternal.setAppContext(context);
        this.appThreatClassifier = new AppThreatClassifier(context);
        this.hostThreatClassifier = new HostThreatClassifier(context);
        this.networkThreatClassifier = new NetworkThreatClassifier(context);
    }

    /** Manually trigger the calculation of the ZDetection Classifiers
     */
    public void calculateAll() {
        // Runs in the order app, host, network.
        appThreatClassifier.calculate();
        hostThreatClassifier.calculate();
        networkThreatClassifier.calculate();
    }

    /** Returns a list of all the active threats of the app, host and network classifiers.
     */
    public List<Threat> getActiveThreats() {
        // Concatenated in the order app, host, network, with no deduplication.
        final List<Threat> activeThreats = new ArrayList<>();
        activeThreats.addAll(appThreatClassifier.getClassification().getActiveThreats());
        activeThreats.addAll(hostThreatClassifier.getClassification().getActiveThreats());
        activeThreats.addAll(networkThreatClassifier.getClassification().getActiveThreats());
        return activeThreats;
    }

    /** Returns a list of the downloaded files classified as malware
     */
    public List<File> getDownloadedMalware() {
        return appThreatClassifier.getClassification().getDownloadedMalware();
    }

    /** Returns a list of all the app identifiers for the installed apps that are defined as malware.
     */
    public List<String> getInstalledMalware() {
        return appThreatClassifier.getClassification().getInstalledMalware();
    }

    /** Returns the timestamp of the last malware scan, or 0 if none was stored
     */
    public long getLastScanTimestamp() {
        // Read from the "zcore_stats" preferences file; the file and key names must match where
        // the scan date is written.
        return context.getSharedPreferences("zcore_stats", Context.MODE_PRIVATE)
                .getLong("STAT_MALWARE_DATE", 0);
    }

    /** Returns a list of app identifiers of side-loaded apps on the device
     */
    public List<String> getSideloadedApps() {
        return appThreatClassifier.getClassification().getInstalledSideLoaded();
    }

    /** Returns true if there is an active critical app threat.
     *
     */
    public boolean hasMalwareThreat() {
        return appThreatClassifier.getClassification().hasActiveCriticalThreat();
    }

    /** Check if the device is vulnerable to the BlueBorne vulnerability.
     *
     */
    public boolean isBlueBorneVulnerable() {
        return hostThreatClassifier.getClassification().isBlueBorneVulnerable();
    }

    /** Check if the host is showing signs that it may be compromised
     */
    public boolean isCompromised() {
        return hostThreatClassifier.getClassification().isCompromised();
    }

    /** Returns if the device is vulnerable from the OS standpoint.
     *
     * @deprecated Check device threats instead.
     */
    @Deprecated
    public boolean isOsVulnerable() {
        return hostThreatClassifier.getClassification().isOSVulnerable();
    }

    /** Returns true if the host classification reports the device as rooted.
     */
    public boolean isRooted() {
        return hostThreatClassifier.getClassification().isRooted();
    }

    /** Returns true if the device is vulnerable to the stage fright vulnerability.
     */
    public boolean isStageFrightVulnerable() {
        return hostThreatClassifier.getClassification().isStageFrightVulnerable();
    }

    /** Returns true if there is an active threat of the given {@link ThreatType}.
     * @see ZThreatDisposition#isThreatActive(String) if using the uuid of a given threat rather than its {@link ThreatType}.
     */
    public boolean isThreatActive(ThreatType knownThreatType) {
        // Queries ThreatUtil directly and does not consult the classifiers held by this object.
        return ThreatUtil.getActiveThreats(knownThreatType).size() > 0;
    }

    /** Returns true if an active threat with the specified threatUUID exists across any of the
     *  classifiers.
     * @see ZThreatDisposition#isThreatActive(ThreatType) if using the {@link ThreatType} of a given threat rather than its uuid.
     */
    public boolean isThreatActive(String threatUUID) {
        // A null or empty uuid returns false without scanning.
        if(TextUtils.isEmpty(threatUUID)) return false;

        // Searches app, host and network threats in that order and returns at the first match.
        Iterator<? extends Threat> it = appThreatClassifier.getClassification().getActiveThreats().iterator();
        while(it.hasNext()) {
            Threat t = it.next();
            if(TextUtils.equals(t.getThreatUUID(), threatUUID)) return true;
        }

        it = hostThreatClassifier.getClassification().getActiveThreats().iterator();
        while(it.hasNext()) {
            Threat t = it.next();
            if(TextUtils.equals(t.getThreatUUID(), threatUUID)) return true;
        }

        it = networkThreatClassifier.getClassification().getActiveThreats().iterator();
        while(it.hasNext()) {
            Threat t = it.next();
            if(TextUtils.equals(t.getThreatUUID(), threatUUID)) return true;
        }
        return false;
    }
}
