/*
 * Static helpers over the threat records behind the ZDetectionProvider content URIs: loading all,
 * app, network or per-type threats, filtering them by mitigation state, finding one threat by
 * package, path, type or uuid, deleting threats and logging them. Methods without a Context
 * parameter read through DatabaseHolder with the application context from ZDetectionInternal, so
 * that context has to be available before they run. "Active" means isMitigated() returns false,
 * and that filtering is done in memory after each query. getLatestAppThreat adds PackageManager
 * and file-system checks, so only threats whose app or APK still exists are returned.
 */
package com.prinevia.zdetection.threats;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.prinevia.DatabaseHolder;
import com.prinevia.DetectionDbHelper;
import com.prinevia.EntityCursor;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no instance state; every member is static, and each query builds a fresh helper or reader
 * from the DatabaseHolder singleton.
 */
public class ThreatUtil {
    private static final String TAG = "ThreatUtil";

    /**
     * Does nothing for a null context; otherwise marks every active threat mitigated and then
     * deletes all rows at the threats URI, since the null selection matches everything.
     */
    public static void deleteAllThreats(Context context) {

        if(context != null) {
            // Runs before the delete so each active record goes through its own setMitigated
            // handling while it still exists.
            mitigateAllThreats(context);
            context.getContentResolver().delete(ZDetectionProvider.getContentUriThreats(context), null, null);
        }
    }

    /**
     * Acts only on the db model subclass of Threat; any other implementation is ignored without a
     * log line. It opens its own DetectionDbHelper, deletes the row through the writable database,
     * notifies observers and then closes the helper.
     */
    public static void deleteThreat(Context context, Threat threat) {


        if(threat instanceof com.prinevia.zdetection.db.model.Threat) {
            info("deleteThreat: " + threat.getHumanThreatName());
            DetectionDbHelper detectionDbHelper = new DetectionDbHelper(context);
            DatabaseHolder.getInstance().forDatabase(detectionDbHelper.getWritableDatabase()).delete(threat);
            // The delete went to the database directly rather than through the content resolver,
            // so observers of the app-threats URI are told of the change here.
            context.getContentResolver().notifyChange(ZDetectionProvider.getContentUriThreatsApps(context), null);
            try {
                detectionDbHelper.close();
            } catch (Exception e) {
                // A failure while closing is only logged, because the delete has already happened.
                info("Exception closing DB: " + e);
            }
        }
    }

    /**
     * Returns the not yet mitigated threat of the given type for the package name, or null.
     */
    public static com.prinevia.zdetection.db.model.Threat getActiveAppThreat(String packageName, ThreatType threatType) {

        // Scans the app threats in list order and returns the first one matching the type and
        // package that is not mitigated; a null or empty list gives null.
        List<com.prinevia.zdetection.db.model.Threat> threats = getAllAppThreats();
        if(threats != null && threats.size() > 0) {

            com.prinevia.zdetection.db.model.Threat matchingThreat = null;
            for(com.prinevia.zdetection.db.model.Threat zipsThreat : threats) {
                if( (zipsThreat.getThreatType() == threatType) &&
                        !zipsThreat.isMitigated() &&
                        TextUtils.equals(zipsThreat.getPackageName(), packageName)) {
                    matchingThreat = zipsThreat;
                    return matchingThreat;
                }
            }
        }
        return null;
    }

    /**
     * Results are appended in the order of the given types, so a type listed twice yields its
     * threats twice.
     */
    public static List<com.prinevia.zdetection.db.model.Threat> getActiveThreats(List<ThreatType> threatTypes) {
        List<com.prinevia.zdetection.db.model.Threat> response = new ArrayList<>();
        for(ThreatType threatType : threatTypes) {
            response.addAll(getActiveThreats(threatType));
        }
        return response;
    }

    /**
     * Loads every threat and keeps those not yet mitigated.
     */
    public static List<com.prinevia.zdetection.db.model.Threat> getAllActiveThreats() {

        List<com.prinevia.zdetection.db.model.Threat> allThreats = getAllThreats();
        List<com.prinevia.zdetection.db.model.Threat> activeThreats = new ArrayList<>();
        for (com.prinevia.zdetection.db.model.Threat threat : allThreats) {
            if (!threat.isMitigated()) {
                activeThreats.add(threat);
            }
        }
        return activeThreats;
    }

    public static List<com.prinevia.zdetection.db.model.Threat> getAllAppThreats() {
        return DatabaseHolder.getInstance()
                .createHelper(ZDetectionInternal.getAppContext())
                .query(ZDetectionProvider.getContentUriThreatsApps(ZDetectionInternal.getAppContext()), com.prinevia.zdetection.db.model.Threat.class)
                .list();
    }

    /**
     * Loads every threat and keeps only those already mitigated, the complement of
     * getAllActiveThreats.
     */
    public static List<com.prinevia.zdetection.db.model.Threat> getAllMitigatedThreats() {

        List<com.prinevia.zdetection.db.model.Threat> allThreats = getAllThreats();
        List<com.prinevia.zdetection.db.model.Threat> mitigatedThreats = new ArrayList<>();
        for (com.prinevia.zdetection.db.model.Threat threat : allThreats) {
            if (threat.isMitigated()) {
                mitigatedThreats.add(threat);
            }
        }
        return mitigatedThreats;
    }

    public static List<com.prinevia.zdetection.db.model.Threat> getAllNetworkThreats() {
        return DatabaseHolder.getInstance()
                .createHelper(ZDetectionInternal.getAppContext())
                .query(ZDetectionProvider.getContentUriThreatsNetwork(ZDetectionInternal.getAppContext()), com.prinevia.zdetection.db.model.Threat.class)
                .list();
    }

    /**
     * Maps every row of the caller's cursor into a Threat; the cursor stays the caller's to
     * manage.
     */
    public static List<com.prinevia.zdetection.db.model.Threat> getAllThreats(Cursor cursor) {
        final List<com.prinevia.zdetection.db.model.Threat> threats = DatabaseHolder.getInstance().createReader(cursor).getList(com.prinevia.zdetection.db.model.Threat.class);
        return threats;
    }

    /**
     * Return the first threat value from the cursor.
     */
    public static com.prinevia.zdetection.db.model.Threat getCurrentThreat(Cursor cursor) {
        return DatabaseHolder.getInstance().createReader(cursor).getFirst(com.prinevia.zdetection.db.model.Threat.class);
    }

    /**
     * With a null type the first row of the cursor is returned as is; otherwise rows are scanned
     * for the first of that type.
     */
    public static com.prinevia.zdetection.db.model.Threat getLastThreat(Context context, ThreatType type) {
        EntityCursor<com.prinevia.zdetection.db.model.Threat> threats = DatabaseHolder.getInstance()
                .createHelper(context)
                .query(ZDetectionProvider.getContentUriThreats(context), com.prinevia.zdetection.db.model.Threat.class)
                .execute();
        if (type == null) {
            return threats.first();
        }
        for (com.prinevia.zdetection.db.model.Threat threat : threats) {
            if (threat.getThreatType() == type) {
                // The cursor is closed before returning, both on a match and after a full scan
                // without one.
                threats.close();
                return threat;
            }
        }
        threats.close();
        return null;
    }

    /**
     * Among active APK_SUSPECTED and SIDELOADED_APP threats of the given type, keeps the newest
     * per package whose app is installed or whose APK is still downloaded. Example: two
     * SIDELOADED_APP threats for package "a" with attack times 100 and 200, both installed, leave
     * the one at 200 in the map, and that is returned for "a".
     */
    public static com.prinevia.zdetection.db.model.Threat getLatestAppThreat(String packageName, String sideloadedApkPath, ThreatType threatType) {

        info("getLatestAppThreat(" + packageName + "," + sideloadedApkPath + "," + threatType + ")");
        // Keyed by package so each package keeps only its latest threat; entries for other
        // packages are built but only the requested one is returned.
        Map<String, com.prinevia.zdetection.db.model.Threat> threatsByPackage = new HashMap<>();
        // Only these two types are fetched, so any other threatType always yields null.
        List<com.prinevia.zdetection.db.model.Threat> threats = getActiveThreats(Arrays.asList(ThreatType.APK_SUSPECTED, ThreatType.SIDELOADED_APP));

        for (com.prinevia.zdetection.db.model.Threat threat : threats) {
            info("\tThreat: " + threat.getThreatType() + " package=" + threat.getPackageName() + " path=" + threat.getMalwarePath());

            if (threat.getThreatType() != threatType)
                continue;

            // If a path is provided, the threat's malware path must match it.
            if (!TextUtils.isEmpty(sideloadedApkPath) &&
                    !TextUtils.equals(sideloadedApkPath, threat.getMalwarePath())) {
                info("\tPaths are not equal...");
                continue;
            }
            // check the threat is still active and not mitigated.
            if (threat.isMitigated())
                continue;
            // check that the threat is still installed, or its APK is still in the download directory
            boolean threatIsInstalledMalware = isInstalledMalware(threat);
            boolean threatIsDownloadedMalware = isDownloadedMalware(threat);

            info("\tInstalled: " + threatIsInstalledMalware);
            info("\tDownloaded: " + threatIsDownloadedMalware);

            if (threatIsInstalledMalware || threatIsDownloadedMalware) {
                com.prinevia.zdetection.db.model.Threat existingThreat = threatsByPackage.get(threat.getPackageName());
                // The comparison is strict, so on equal attack times the threat seen first stays.
                if (existingThreat == null || threat.getAttackTime() > existingThreat.getAttackTime()) {
                    threatsByPackage.put(threat.getPackageName(), threat);
                }
            }
        }
        return threatsByPackage.get(packageName);
    }


    /**
     * Looks the threat up by a uuid path, threats/uuid/<threatUuid>, appended to the threats URI.
     */
    public static com.prinevia.zdetection.db.model.Threat getThreat(Context context, String threatUuid) {
        return DatabaseHolder.getInstance().createHelper(context)
                .queryOne(ZDetectionProvider.getContentUriThreats(context).buildUpon().appendPath("uuid").appendPath(threatUuid).build(), com.prinevia.zdetection.db.model.Threat.class);
    }

    /**
     * The message is concatenated into the format string and args are forwarded to ZLog.i, with a
     * "ThreatUtil: " prefix.
     */
    private static void info(String formatString, Object... args) {
        ZLog.i("ThreatUtil: " + formatString, args);
    }

    /**
     * Check if the Malware threat is downloaded.
     */
    public static boolean isDownloadedMalware(com.prinevia.zdetection.db.model.Threat threat) {
        // The path must lie in the download directory and the file must still exist; a null threat
        // gives false.
        if (threat != null && ApkUtil.isInDownloadDirectory(threat.getMalwarePath())) {
            File file = new File(threat.getMalwarePath());
            return file.exists();
        }
        return false;
    }

    /**
     * Check if a Malicious threat is detected in an installed application.
     */
    public static boolean isInstalledMalware(com.prinevia.zdetection.db.model.Threat threat) {
        // Only the two APK threat types are checked; other types, or a null threat, give false.
        if (threat != null &&
                (threat.getThreatType() == ThreatType.APK_SUSPECTED ||
                        threat.getThreatType() == ThreatType.SIDELOADED_APP)) {

            PackageManager pm = ZDetectionInternal.getAppContext().getPackageManager();
            try {
                // Flags of 0 request no extra data; the lookup only proves the package is
                // installed.
                ApplicationInfo ai = pm.getApplicationInfo(threat.getPackageName(), 0);
                return ai != null;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }

    /**
     * Active threats are read through the application context, but each is mitigated with the
     * context passed in.
     */
    private static void mitigateAllThreats(Context context) {
        List<com.prinevia.zdetection.db.model.Threat> activeThreats = getAllActiveThreats();
        for (com.prinevia.zdetection.db.model.Threat threat : activeThreats) {
            threat.setMitigated(context);
        }
    }

    /**
     * Logs one threat's fields as a block; a null threat logs nothing.
     */
    private static void printThreat(com.prinevia.zdetection.db.model.Threat threat) {
        if (threat != null) {
            info("  * ================================================");
            info("  * Name:\t\t" + threat.getMalwareName());
            info("  * ThreatType:\t\t" + threat.getThreatType());
            info("  * isMitigated:\t" + threat.isMitigated());
            info("  * Package:\t\t" + threat.getPackageName());
            info("  * Malware Path:\t" + threat.getMalwarePath());
            info("  * Source:\t\t" + threat.getMalwareSource());
            info("  * Locally Detected:\t" + threat.getDetectedLocally());
            // Attack time is formatted through ZipsStatistics with the application context.
            info("  * Attack Time:\t" + ZipsStatistics.formatDate(ZDetectionInternal.getAppContext(), threat.getAttackTime()));
        }
    }

    /**
     * Logs only the app threats, not network or other threats.
     */
    public static void printThreatsInstalled() {
        info("printThreatsInstalled()");
        List<com.prinevia.zdetection.db.model.Threat> threats = getAllAppThreats();
        printThreatsInstalled(threats);
    }

    /**
     * Unlike getAllThreats(ThreatType), query errors are not caught here and reach the caller.
     */
    public static List<com.prinevia.zdetection.db.model.Threat> getAllThreats() {
        return DatabaseHolder.getInstance()
                .createHelper(ZDetectionInternal.getAppContext())
                .query(ZDetectionProvider.getContentUriThreats(ZDetectionInternal.getAppContext()), com.prinevia.zdetection.db.model.Threat.class)
                .list();
    }

    /**
     * The final count covers only the non-null entries that were printed.
     */
    private static void printThreatsInstalled(List<com.prinevia.zdetection.db.model.Threat> threats) {

        info("  ***************************************************");
        info("  * printThreatsInstalled()");
        int count = 0;
        for (com.prinevia.zdetection.db.model.Threat threat : threats) {
            if (threat != null) {
                printThreat(threat);
                count++;
            }
        }
        info("  * Threats in log:\t" + count);
        info("  ***************************************************");
    }

    /**
     * Return all active threats of this threatType.
     * A threat is active if it has yet to be mitigated.
     */
    public static List<com.prinevia.zdetection.db.model.Threat> getActiveThreats(ThreatType threatType) {
        // Filtering by type happens in the provider query; mitigation is filtered here in memory.
        List<com.prinevia.zdetection.db.model.Threat> threats = getAllThreats(threatType);

        List<com.prinevia.zdetection.db.model.Threat> results = new ArrayList<>();
        for (com.prinevia.zdetection.db.model.Threat threat : threats) {
            if (!threat.isMitigated()) {
                results.add(threat);
            }
        }
        return results;
    }

    /**
     * Return all threats of the given threatType, or an empty list if the query fails.
     */
    public static List<com.prinevia.zdetection.db.model.Threat> getAllThreats(ThreatType threatType) {
        // The type's integer value becomes the last path segment, so a type whose getValue() is 3
        // queries the by-type URI plus "/3".
        List<com.prinevia.zdetection.db.model.Threat> response;
        try {
            response = DatabaseHolder.getInstance()
                    .createHelper(ZDetectionInternal.getAppContext())
                    .query(ZDetectionProvider.getContentUriThreatsByType(ZDetectionInternal.getAppContext())
                                    .buildUpon()
                                    .appendPath(Integer.toString(threatType.getValue()))
                                    .build(),
                            com.prinevia.zdetection.db.model.Threat.class)
                    .list();
        } catch (Exception ignored) {
            // Any query failure is swallowed into an immutable empty list, so callers must not add
            // to the result.
            response = Collections.emptyList();
        }

        return response;
    }

}
