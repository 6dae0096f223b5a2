/*
 * Acts as the process-wide hub of the detection code. Static fields hold the context, the
 * configuration, the callback registries and the background scan handle. Most detection and login
 * entry points call init first, then hand the work to DetectionLoginManager, the Zips and Zcloud
 * native layers or MalwareScanner. The first effective init runs a one-time start sequence under
 * lock: tampering check, version status, entitlements, asset extraction, ids, receivers and
 * optional auto-login. Threats, mitigations, network events and state changes fan out through the
 * notify methods. stopAllDetection sets explicitlyShutDown, and init then does nothing until a
 * start or login method clears that flag.
 */
package com.prinevia.zdetection.internal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.system.Os;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.prinevia.KarmaDetector;
import com.prinevia.MalwareScanner;
import com.prinevia.apprisk.AppRisksImpl;
import com.prinevia.config.ConfigController;
import com.prinevia.config.EntitlementFeature;
import com.prinevia.config.Version;
import com.prinevia.position.ZPositionManager;
import com.prinevia.position.ZPositionManagerImpl;
import com.prinevia.zdetection.R;
import com.prinevia.zdetection.SupportedFeatures;
import com.prinevia.zdetection.ThreatResponseManager;
import com.prinevia.zdetection.afw.EnterpriseProfileManager;
import com.prinevia.zdetection.afw.ZiapProfileRequestIF;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.PermissionRequiredCallback;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.api.v1.ThreatMitigationCallback;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZLogEntry;
import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.api.v1.malware.MalwareScanController;
import com.prinevia.zdetection.api.v1.siteinsight.PhishingAlertCallback;
import com.prinevia.zdetection.api.v1.siteinsight.VpnNotificationCallback;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.AccessibilityEnabledAppCheck;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.DeviceAdminCheck;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.DirtyCowCheck;
import com.prinevia.zdetection.service.DetectionService;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.DebugLogger;
import com.prinevia.zdetection.utils.DeviceIdStore;
import com.prinevia.zdetection.utils.Sha256;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;
import com.prinevia.zlog.ZLog;

import dalvik.system.BaseDexClassLoader;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Every member is static, so all state below is shared by the whole process. Fields touched by
 * init and the threat registry are guarded by lock. Several single-slot callbacks and flags are
 * read and written without it.
 */
public class ZDetectionInternal {

    /**
     * Result of comparing the app's current versionCode with the one saved in the ziap_version
     * preferences. init uses it to decide provisioning, and extractAssets uses it to decide
     * whether .zee9 classifiers are copied again.
     */
    public enum VersionStatus {
        INITIAL_VERSION,
        NEW_VERSION,
        SAME_VERSION
    }

    /**
     * Copy-on-write, so updateDetectionState iterates a snapshot and callbacks may register or
     * unregister, even from inside onStateChanged, without any lock.
     */
    private static final CopyOnWriteArrayList<DetectionStateCallback> detectionStateCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Monitor that guards appContext, configuration, started, the threat filter list and the
     * server-logout and subscription notifications. Java monitors are reentrant, so startDetection
     * can call init while it already holds this lock.
     */
    private static final Object lock = new Object();
    /**
     * Holds one ThreatFilter per registration. A callback gets several filters only through the
     * type-based startDetection. Iterate or modify this list only while holding lock.
     */
    private static final List<ThreatFilter> threatCallbacks = new ArrayList<>();
    /**
     * Duplicates are rejected by equals. notifyThreatMitigation iterates this list under lock.
     */
    private static final List<ThreatMitigationCallback> threatMitigationCallbacks = new ArrayList<>();
    private static Context appContext = null;
    /**
     * Starts as a StandardDetectionConfiguration. setupConfiguration replaces it only when it is
     * given a configuration of a different class.
     */
    private static DetectionConfiguration configuration = new StandardDetectionConfiguration();
    /**
     * Set during the first effective init and cleared by stopAllDetection. It gates the one-time
     * start sequence, extractClassifiers and setBackgroundMode.
     */
    private static boolean started = false;
    private static final List<NetworkCallback> networkCallbacks = new ArrayList<>();
    /**
     * Last entitlement string pushed to Zips. setEntitlements compares against it to skip repeats.
     */
    private static String entitlement = null;
    /**
     * Both tracking ids are sent to Zcloud together whenever either one changes. The getters fall
     * back to managed restrictions while an id is empty.
     */
    private static String trackingId1;
    private static String trackingId2;
    /**
     * Created once by isEmulator and reused for every later call, whatever context is passed then.
     */
    private static ContextCheck emulatorCheck = null;
    /**
     * Substrings that checkVirtualization looks for in the class loader description, the process
     * memory maps, the app's paths and the environment. Each match is logged and reported to Zips
     * as app tampering.
     */
    private static String soPathMarker = "V_SO_PATH";
    private static String virtualSoLibrary = "libva++.so";
    private static String xposedBridgeJar = "XposedBridge.jar";
    private static String xposedArtLibrary = "libxposed_art.so";
    private static String xposedOdexFile = "xposed_XTypedArraySuperClass.odex";
    private static String app_process32Xposed = "app_process32_xposed";
    private static String app_process64Xposed = "app_process64_xposed";
    private static String vaExposedPackage = "io.va.exposed";
    private static String virtualAppPackage = "io.virtualapp";
    private static String substratePackage = "com.saurik.substrate";
    private static String vaExposedDataPath = "/data/user/0/io.va.exposed/virtual/data/app/";
    private static String virtualAppDataPath = "/data/user/0/io.virtualapp/virtual/data/app/";
    /**
     * Handle of the background scan started by startMalwareScanAsync. Its own callback resets it
     * to null on completion or error. cancelMalwareScan, logout and a new async scan stop it.
     * Scans started by startMalwareScan are never stored here.
     */
    private static MalwareScanController malwareScanner;
    /**
     * Set by stopAllDetection. While it is true init does nothing, which is why every start and
     * login method clears it before calling init.
     */
    private static boolean explicitlyShutDown = false;
    /**
     * Names of assets copied during this process. extractFile skips them unless forceOverwrite is
     * set. The list lives only in memory and is empty again after a restart.
     */
    private static List<String> extractedFiles = new ArrayList<>();
    /**
     * Cached once per process by init or extractClassifiers. getVersionStatus rewrites the saved
     * version code on its first call, so a second uncached call would report SAME_VERSION.
     */
    private static VersionStatus versionStatus;
    /**
     * Changed only by applicationMovedToForeground.
     */
    private static boolean inForeground = false;
    /**
     * Single-slot callbacks: each add method replaces the previous holder. The notify methods that
     * use these callbacks skip the call while the holder is null.
     */
    private static DeviceAdminCallback deviceAdminCallback;
    private static ZVpnCallback zVpnCallback;
    private static TrmCallback trmCallback;
    private static PhishingAlertCallback phishingAlertCallback;
    private static VpnNotificationCallback vpnNotificationCallback;
    private static PermissionRequiredCallback permissionRequiredCallback;
    /**
     * Lazily built single instances. The first context handed to each getter is the one kept.
     */
    private static AppRisksImpl appRiskManager;
    private static OnLogoutCallback serverLogoutCallback;
    private static SubscriptionChangedCallback subscriptionChangedCallback;
    private static DebugLogger debugLogger;
    private static ThreatResponseManager threatResponseManager;
    private static EnterpriseProfileManager enterpriseProfileManager;
    private static ZPositionManager zPositionManager;

    /**
     * Pairs a ThreatCallback with optional limits. The factories set at most one of the two
     * limits, and a filter with neither limit passes every threat.
     */
    private static class ThreatFilter {

        final ThreatCallback callback;

        ThreatSeverity minSeverity = null;
        ThreatType requiredType = null;

        private ThreatFilter(@NonNull ThreatCallback callback) {
            this.callback = Objects.requireNonNull(callback);
        }

        /**
         * When startDetection is given a null severity, minSeverity stays null and the filter does
         * not limit severity at all.
         */
        private static ThreatFilter forSeverity(@NonNull ThreatCallback callback,
                                                @NonNull ThreatSeverity minSeverity) {
            ThreatFilter filter = new ThreatFilter(callback);
            filter.minSeverity = minSeverity;
            return filter;
        }

        private static ThreatFilter forType(@NonNull ThreatCallback callback,
                                            @Nullable ThreatType requiredType) {
            ThreatFilter filter = new ThreatFilter(callback);
            filter.requiredType = requiredType;
            return filter;
        }

        /**
         * Severity is compared by enum ordinal, so the minimum is inclusive and follows the
         * declaration order of ThreatSeverity. Example: with the minimum at ordinal 2, a threat at
         * ordinal 1 is dropped and threats at ordinal 2 or higher pass. The type check then
         * requires an exact match unless requiredType is null.
         */
        boolean allows(Threat threat) {
            if (minSeverity != null
                    && threat.getThreatSeverity().ordinal() < minSeverity.ordinal()) {
                return false;
            }
            return requiredType == null || threat.getThreatType() == requiredType;
        }

    }

    /**
     * Reports whether stopAllDetection has run since the last start or login call cleared the
     * flag.
     */
    static boolean isExplicitlyShutDown() {
        return explicitlyShutDown;
    }

    /**
     * Copies assets/zdetection/<name> into the app's private files directory in 4096-byte chunks,
     * replacing any existing file. Returns true only when the whole stream was copied. Returns
     * false when the copy is skipped as already done without forceOverwrite, or when any exception
     * occurs. Both streams are closed in finally and close errors are ignored.
     */
    private static boolean extractFile(@NonNull Context context, @NonNull String assetFileName,
                                        boolean forceOverwrite) {
        log("extractFile(): " + assetFileName);
        byte[] buf = new byte[4096];
        InputStream is = null;
        OutputStream os = null;
        File cacheFile = context.getFileStreamPath(assetFileName);
        // The guard consults only the in-memory extractedFiles list, not the disk. After a
        // restart, a non-forced copy therefore runs once more.
        if (!forceOverwrite && extractedFiles.contains(cacheFile.getName())) {
            log("\tFile already extracted. Bypassing.");
            return false;
        }
        try {
            log("\textractFile: " + assetFileName + " to" + cacheFile.getAbsolutePath());
            is = context.getAssets().open("zdetection/" + assetFileName);
            os = context.openFileOutput(assetFileName, Context.MODE_PRIVATE);
            int readBytes;

            while ((readBytes = is.read(buf)) > 0) {
                os.write(buf, 0, readBytes);
            }
            // Recorded only after a complete copy, so a copy that throws can be retried later in
            // the same process.
            extractedFiles.add(cacheFile.getName());
            return true;
        } catch (Exception e) {
            log("\tException: " + e);
            return false;
        } finally {
            try {
                if (is != null) is.close();
            } catch (Throwable t) {
                // nothing
            }

            try {
                if (os != null) os.close();
            } catch (Throwable t) {
                // nothing
            }
        }
    }

    /**
     * Creates the logger on first use once a non-null context is available. Until then it returns
     * false, and callers skip logging without error.
     */
    private static boolean ensureDebugLogger(Context context) {
        if (debugLogger == null && context != null) {
            debugLogger = new DebugLogger(context);
        }
        return debugLogger != null;

    }

    /**
     * Registration is idempotent by equals. With includeImmediateState the callback is invoked at
     * once, on the caller's thread, with the current state passed as both old and new.
     */
    public static void addDetectionStateCallback(@NonNull DetectionStateCallback callback, boolean includeImmediateState) {
        ZDetectionInternal.log("addDetectionStateCallback(" + callback + ")");
        if (!detectionStateCallbacks.contains(callback)) {
            detectionStateCallbacks.add(callback);
        }
        if (includeImmediateState) {
            callback.onStateChanged(DetectionLoginManager.getInstance().getDetectionState(), DetectionLoginManager.getInstance().getDetectionState());
        }
    }

    public static void addDeviceAdminCallback(@NonNull DeviceAdminCallback deviceAdminCallback) {
        ZDetectionInternal.deviceAdminCallback = deviceAdminCallback;
    }

    /**
     * Synchronizes on the list itself rather than on lock, matching notifyNetworkConnect and
     * notifyNetworkDisconnect.
     */
    public static void addNetworkCallback(@NonNull NetworkCallback callback) {
        synchronized (networkCallbacks) {
            if (!networkCallbacks.contains(callback)) {
                networkCallbacks.add(callback);
            }
        }
    }

    public static void addOnServerLogoutCallback(@NonNull OnLogoutCallback callback) {
        serverLogoutCallback = callback;
    }

    public static void addPermissionRequiredCallback(@NonNull PermissionRequiredCallback permissionRequiredCallback) {
        ZDetectionInternal.permissionRequiredCallback = permissionRequiredCallback;
    }

    public static void addPhishingAlertCallback(@NonNull PhishingAlertCallback phishingAlertCallback) {
        ZDetectionInternal.phishingAlertCallback = phishingAlertCallback;
    }

    public static void addSubscriptionChangedCallback(@NonNull SubscriptionChangedCallback callback) {
        subscriptionChangedCallback = callback;
    }

    /**
     * isThreatCallbackRegistered compares by identity. A callback already present with any filter,
     * whether severity or type, is not added again. A new plain filter passes every threat.
     */
    public static void addThreatCallback(@NonNull ThreatCallback threatCallback) {
        synchronized (lock) {
            if (!isThreatCallbackRegistered(threatCallback)) {
                threatCallbacks.add(new ThreatFilter(threatCallback));
            }
        }
    }

    public static void addThreatMitigationCallback(@NonNull ThreatMitigationCallback threatCallback) {
        if (!threatMitigationCallbacks.contains(threatCallback)) {
            threatMitigationCallbacks.add(threatCallback);
        }
    }

    public static void addTrmback(@NonNull TrmCallback trmCallback) {
        ZDetectionInternal.trmCallback = trmCallback;
    }

    public static void addVpnNotificationCallback(@NonNull VpnNotificationCallback vpnNotificationCallback) {
        ZDetectionInternal.vpnNotificationCallback = vpnNotificationCallback;
    }

    public static void addZVpnCallback(@NonNull ZVpnCallback zVpnCallback) {
        ZDetectionInternal.zVpnCallback = zVpnCallback;
    }

    /**
     * Acts only when the foreground state actually changes, so repeated reports run the checks
     * once per transition. On a move to the foreground, and only after init has set appContext,
     * the vulnerability checks are queued through DetectionLoginManager with zero delay instead of
     * running inline.
     */
    public static void applicationMovedToForeground(boolean fg) {
        ZDetectionInternal.log("applicationMovedToForeground: " + fg);
        if (inForeground != fg) {
            inForeground = fg;
            if (appContext != null && fg) {
                DetectionLoginManager.getInstance().postDelayed(() -> ZDetectionInternal.runVulnerabilityChecks(), 0L);
            }
        }
    }

    /**
     * Compares PackageInfo.versionCode with saved_app_version, which defaults to -1. Example:
     * nothing saved gives INITIAL_VERSION; saved 41 with current 42 gives NEW_VERSION and stores
     * 42; the next launch at 42 gives SAME_VERSION. A cached versionStatus is returned if set, but
     * this method never assigns it. Failing to find its own package yields SAME_VERSION.
     */
    private static VersionStatus getVersionStatus(@NonNull Context context) {
        if (versionStatus != null) {
            return versionStatus;
        }

        SharedPreferences prefsVersion = context.getSharedPreferences("ziap_version", 0);
        try {

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int lastVersionCode = prefsVersion.getInt("saved_app_version", -1);
            int currentVersionCode = pInfo.versionCode;

            ZDetectionInternal.log("currentVersionCode: " + currentVersionCode);
            ZDetectionInternal.log("lastVersionCode: " + lastVersionCode);

            VersionStatus newStatus;

            if (lastVersionCode == -1) {
                newStatus = VersionStatus.INITIAL_VERSION;
            } else if (lastVersionCode == currentVersionCode) {
                newStatus = VersionStatus.SAME_VERSION;
            } else {
                newStatus = VersionStatus.NEW_VERSION;
            }

            // save current app version
            if (currentVersionCode != lastVersionCode) {
                prefsVersion.edit().putInt("saved_app_version", currentVersionCode).apply();
            }

            ZDetectionInternal.log("Returning: " + newStatus);
            return newStatus;
        } catch (PackageManager.NameNotFoundException e) {
            return VersionStatus.SAME_VERSION;
        }
    }

    /**
     * Writes only to ZLog with a class prefix. Unlike logEvent, it never calls DebugLogger.
     */
    private static void log(@NonNull String message) {
        ZLog.i("ZDetectionInternal: " + message);
    }

    /**
     * Calls init first. If stopAllDetection has shut things down, init does nothing, but the
     * cancel is still sent.
     */
    public static void cancelLoginAttempt(@NonNull Context context) {
        init(context);
        DetectionLoginManager.getInstance().cancelLoginAttempt();
    }

    /**
     * Stops only the background scan held in malwareScanner, not controllers returned by
     * startMalwareScan. This method does not reset malwareScanner itself.
     */
    public static void cancelMalwareScan(@NonNull Context context) {
        ZDetectionInternal.log("cancelMalwareScan()");
        if (context != null) {
            if (malwareScanner != null) {
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Cancelling existing async scan");
                ZDetectionInternal.log("\tCancelling existing scan.");
                malwareScanner.stopScan();
            }
        }
    }

    /**
     * Runs init, then passes attestMalware straight to the native integrity check.
     */
    public static void checkDeviceIntegrity(@NonNull Context context, boolean attestMalware) {
        init(context);
        ZDetectionInternal.log("Calling Zips.checkDeviceIntegrity");
        Zips.checkDeviceIntegrity(attestMalware);
    }

    /**
     * Built on first call with a fixed pool of 5 threads. Later calls return the same instance and
     * ignore their context.
     */
    public static AppRisksImpl getAppRiskManager(Context context) {
        if (appRiskManager == null) {
            appRiskManager = new AppRisksImpl(context);
            appRiskManager.setExecutorService(Executors.newFixedThreadPool(5));
        }
        return appRiskManager;
    }

    /**
     * Looks for virtualization and hooking markers in five places, in this order: the class
     * loader's description, the vxp system property, each line of this process's memory maps, the
     * ApplicationInfo paths and, on API 21 and above, the process environment. Every hit is logged
     * and reported to Zips.reportAppTampering with a key and a description. The same marker can be
     * reported several times, for instance once per matching maps line. An exception outside the
     * maps block ends the remaining checks with a log entry.
     */
    public static void checkVirtualization(Context context) {

        log("[APP-TAMPERING] Checking for virtualization using app context");

        try {

            // If the loader is not a BaseDexClassLoader the cast throws, and the outer catch then
            // skips all remaining checks.
            BaseDexClassLoader app_loader = (BaseDexClassLoader) context.getClassLoader();
            if (app_loader != null) {
                String classLoaderString = app_loader.toString();
                if (classLoaderString.contains(vaExposedDataPath)) {
                    log("[APP-TAMPERING] Virtual(App|Xposed) detected: " + vaExposedDataPath);
                    Zips.reportAppTampering(vaExposedDataPath, "Application virtualized with (App|Xposed)");
                }
                if (classLoaderString.contains(virtualAppDataPath)) {
                    log("[APP-TAMPERING] Virtual(App|Xposed) detected: " + virtualAppDataPath);
                    Zips.reportAppTampering(virtualAppDataPath, "Application virtualized with (App|Xposed)");
                }
            }

            // Any non-null value of this property counts as a hit and becomes the report key.
            String vaStr = System.getProperty("vxp");
            if (vaStr != null) {
                log("[APP-TAMPERING] Virtual(App|Xposed) detected: " + vaStr);
                Zips.reportAppTampering(vaStr, "Application virtualized with (App|Xposed)");
            }

            BufferedReader mapsReader = null;

            try {
                // Reads /proc/<pid>/maps for its own pid. A read error is only printed, because
                // this inner try catches it, so the later checks still run.
                int pid = android.os.Process.myPid();
                String processMapsEntry = "/proc/" + pid + "/maps";
                mapsReader = new BufferedReader(new FileReader(processMapsEntry));
                String line;
                while ((line = mapsReader.readLine()) != null) {

                    if (line.contains(vaExposedPackage)) {
                        log("[APP-TAMPERING] Virtual(App|Xposed) detected: " + line);
                        Zips.reportAppTampering(vaExposedDataPath, "Application virtualized with (App|Xposed)");

                    }
                    if (line.contains(virtualAppPackage)) {
                        log("[APP-TAMPERING] Virtual(App|Xposed) detected: " + line);
                        Zips.reportAppTampering(virtualAppPackage, "Application virtualized with (App|Xposed)");
                    }
                    if (line.contains(substratePackage)) {
                        log("[APP-TAMPERING] Virtual(App|Xposed) detected: " + line);
                        Zips.reportAppTampering(substratePackage, "Application Hooked with Xposed");
                    }
                    if (line.contains(virtualSoLibrary)) {
                        log("[APP-TAMPERING] Virtual(App|Xposed) detected: " + line);
                        Zips.reportAppTampering(virtualSoLibrary, "Application virtualized with (App|Xposed)");
                    }
                    if (line.contains(xposedBridgeJar)) {
                        log("[APP-TAMPERING] Virtual(App|Xposed) detected: " + line);
                        Zips.reportAppTampering(xposedBridgeJar, "Application Hooked with Xposed");
                    }
                    if (line.contains(xposedArtLibrary)) {
                        log("[APP-TAMPERING] Virtual(App|Xposed) detected: " + line);
                        Zips.reportAppTampering(xposedArtLibrary, "Application Hooked with Xposed");
                    }
                    if (line.contains(xposedOdexFile)) {
                        log("[APP-TAMPERING] Virtual(App|Xposed) detected: " + line);
                        Zips.reportAppTampering(xposedOdexFile, "Application Hooked with Xposed");
                    }
                    if (line.contains(app_process32Xposed)) {
                        log("[APP-TAMPERING] Virtual(App|Xposed) detected: " + line);
                        Zips.reportAppTampering(app_process32Xposed, "Application Hooked with Xposed");
                    }
                    if (line.contains(app_process64Xposed)) {
                        log("[APP-TAMPERING] Virtual(App|Xposed) detected: " + line);
                        Zips.reportAppTampering(app_process64Xposed, "Application Hooked with Xposed");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // make sure you close the reader no matter what
                if (mapsReader != null) {
                    try {
                        mapsReader.close();
                    } catch (Exception ex) {
                    }
                }
            }

            ApplicationInfo app = context.getApplicationInfo();
            if (app != null) {
                // If one of these paths is null, contains throws and the outer handler catches it,
                // which also skips the environment check.
                String appInfoFields[] = {app.dataDir, app.nativeLibraryDir, app.publicSourceDir, app.sourceDir};
                for (String appField : appInfoFields) {
                    if (appField.contains(vaExposedPackage)) {
                        log("[APP-TAMPERING] Virtual(App|Xposed) detected: " + appField);
                        Zips.reportAppTampering(vaExposedPackage, "Application virtualized with (App|Xposed)");
                    }
                    if (appField.contains(virtualAppPackage)) {
                        log("[APP-TAMPERING] Virtual(App|Xposed) detected: " + appField);
                        Zips.reportAppTampering(virtualAppPackage, "Application virtualized with (App|Xposed)");
                    }
                }
            }

            // Os.environ needs API 21. The library-path marker counts only when the same entry
            // also names the virtual library, and the marker itself is used as the key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String[] envVar = Os.environ();
                for (String string : envVar) {
                    if (string.contains(vaExposedPackage)) {
                        log("[APP-TAMPERING] Virtual(App|Xposed) detected: " + string);
                        Zips.reportAppTampering(vaExposedPackage, "Application virtualized with (App|Xposed)");
                    }
                    if (string.contains(virtualAppPackage)) {
                        log("[APP-TAMPERING] Virtual(App|Xposed) detected: " + string);
                        Zips.reportAppTampering(virtualAppPackage, "Application virtualized with (App|Xposed)");
                    }
                    if (string.contains(soPathMarker) && string.contains(virtualSoLibrary)) {
                        log("[APP-TAMPERING] Virtual(App|Xposed) detected: " + string);
                        Zips.reportAppTampering(soPathMarker, "Application virtualized with (App|Xposed)");
                    }
                }
            }

        } catch (Exception e) {
            log("[APP-TAMPERING] Error checking for virtualization : " + e.toString());
        }
    }

    /**
     * Runs the three checks in order against appContext with a null second argument. They share
     * one try, so an exception in one check skips the checks after it, and every exception is
     * swallowed.
     */
    private static void runVulnerabilityChecks() {
        try {
            DirtyCowCheck dirtyCowCheck = new DirtyCowCheck();
            dirtyCowCheck.check(appContext, null);

            DeviceAdminCheck deviceAdminCheck = new DeviceAdminCheck();
            deviceAdminCheck.check(appContext, null);

            AccessibilityEnabledAppCheck accessibilityCheck = new AccessibilityEnabledAppCheck();
            accessibilityCheck.check(appContext, null);

        } catch (Exception e) {
            // ignored
        }

    }

    /**
     * Clears the stored auth token and the login date statistic.
     *
     * @param context Application context.
     */
    public static void clearAuthToken(@NonNull Context context) {
        ZDetectionInternal.log("clearAuthToken()");
        // Stores an empty token. hasAuthToken uses TextUtils.isEmpty, so an empty token counts as
        // no token there.
        DetectionLoginManager.getInstance().setAuthToken(context, "");
        ZipsStatistics.setStat("STAT_LOGIN_DATE", 0L);
    }

    /**
     * Clears the auth token, acceptor, tenant id and stored license key, and zeroes the login date
     * statistic.
     */
    public static void clearLicense(@NonNull Context context) {
        ZDetectionInternal.log("clearLicense()");
        clearAuthToken(context);
        ZDetectionInternal.setAcceptor("");
        ZDetectionInternal.setTenantId("");
        ConfigController.clearLicenseKey(context);
        ZipsStatistics.setStat("STAT_LOGIN_DATE", 0L);
    }

    /**
     * Returns true only when a new, non-empty entitlement was pushed to Zips. Without any license
     * the entitlement is null and the result is false.
     */
    static boolean applyEntitlement(@NonNull Context context) {
        return ZDetectionInternal.setEntitlements(ZDetectionInternal.getEntitlement(context));
    }

    /**
     * Extracts every file listed under assets/zdetection. If listing the folder fails, the error
     * is logged and nothing is extracted.
     */
    private static void extractAllAssets(@NonNull Context context) {
        ZDetectionInternal.log("extractAllAsessets()");
        try {
            List<String> files = Arrays.asList(context.getAssets().list("zdetection"));
            extractAssets(context, files);
        } catch (Exception e) {
            ZDetectionInternal.log("\tException: " + e);
        }
    }

    /**
     * Only before start: points Zcloud at the files directory and extracts just the two .zee9
     * classifier files. versionStatus is fixed first so that extractAssets can decide whether to
     * copy them again. Once started, this does nothing; init extracts all assets itself.
     */
    public static void extractClassifiers(@NonNull Context context) {
        if (!started) {
            Zcloud.setLocalPath(context.getFilesDir().getAbsolutePath());
            List<String> files = new ArrayList<>();
            files.add("services_whitelist.zee9");
            files.add("zcore_services.zee9");
            if (versionStatus == null) {
                versionStatus = getVersionStatus(context);
            }
            extractAssets(context, files);
        }
    }

    public static String getAcceptor(@NonNull Context context) {
        return DetectionLoginManager.getInstance().getAcceptor2(context);
    }

    /**
     * Read under lock, so a caller sees the value that init wrote on another thread.
     */
    public static Context getAppContext() {
        synchronized (lock) {
            return appContext;
        }
    }

    public static DetectionConfiguration getConfiguration() {
        synchronized (lock) {
            return configuration;
        }
    }

    public static DetectionState getCurrentDetectionState() {
        return ZDetectionInternal.getDetectionState();
    }

    public static DebugLogger getDebugLogger() {
        ZDetectionInternal.ensureDebugLogger(appContext);
        return debugLogger;
    }

    /**
     * Returns the current configuration when it is a StandardDetectionConfiguration; otherwise a
     * new instance on each call.
     */
    public static DetectionConfiguration getDefaultConfiguration() {
        if (configuration instanceof StandardDetectionConfiguration) {
            return configuration;
        } else {
            return new StandardDetectionConfiguration();
        }
    }

    public static DetectionState getDetectionState() {
        return DetectionLoginManager.getInstance().getDetectionState();
    }

    public static DeviceAdminCallback getDeviceAdminCallback() {
        return deviceAdminCallback;
    }

    /**
     * Each fallback runs only while the result is still null or empty, so the first non-empty
     * source wins. If all sources are empty, the last lookup's value is returned as is.
     */
    public static String getDeviceId(@NonNull Context context) {
        // sources in order: stored id, config controller, managed restrictions, configurations
        String deviceId = DeviceIdStore.newInstance().getDeviceId(context);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = ConfigController.deviceId;
        }

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = ZDetectionInternal.getRestrictionString("uuid");
        }

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = configuration.getDeviceId(context);
        }

        // The default configuration is asked last. When the current configuration is already the
        // standard one, this repeats the previous lookup on the same object.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = ZDetectionInternal.getDefaultConfiguration().getDeviceId(context);
        }

        return deviceId;
    }

    /**
     * Prefers entitlement string h from the license already loaded. Without a loaded license, it
     * reads h only after readSavedLicenseKey reports success. Returns null when neither path
     * yields a value.
     */
    public static String getEntitlement(@NonNull Context context) {

        String entitlement = null;
        if (ConfigController.hasLicense()) {
            if (ConfigController.h != null) {
                entitlement = ConfigController.h;
            }
        } else {
            ZDetectionInternal.log("setupEntitlement: haven't set license yet. try saved license.");
            if (ConfigController.readSavedLicenseKey(context)) {
                ZDetectionInternal.log("setupEntitlement: using saved license.");
                entitlement = ConfigController.h;
            }
        }

        return entitlement;

    }

    /**
     * Returns a new empty list, never null, when no logger can be created.
     */
    public static List<ZLogEntry> getLogs(@NonNull Context context) {
        if (ensureDebugLogger(context)) {
            return debugLogger.getLogs();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Same first-non-empty rule as getDeviceId, over three sources: the stored MDM id,
     * ConfigController.mdmId, then the MDMDeviceID managed restriction.
     */
    public static String getMdmId(@NonNull Context context) {
        String mdmId = DeviceIdStore.newInstance().getMdmId(context);
        if (TextUtils.isEmpty(mdmId)) {
            mdmId = ConfigController.mdmId;
        }

        if (TextUtils.isEmpty(mdmId)) {
            mdmId = ZDetectionInternal.getRestrictionString("MDMDeviceID");
        }
        return mdmId;
    }

    public static List<ZLogEntry> getScanLogs(@NonNull Context context) {
        if (ensureDebugLogger(context)) {
            return debugLogger.getScanLogs();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Reads the boolean share_activation_data managed restriction. Returns false below API 21,
     * before init sets appContext, or when the key is absent.
     */
    public static boolean getShareActivationData() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (appContext != null) {
                RestrictionsManager restrictionsManager = (RestrictionsManager) appContext
                        .getSystemService(Context.RESTRICTIONS_SERVICE);
                if (restrictionsManager != null) {
                    Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
                    if (appRestrictions.containsKey("share_activation_data")) {
                        result = appRestrictions
                                .getBoolean("share_activation_data");
                    }
                }
            }
        }
        log("getShareActivationData(): " + result);
        return result;
    }

    /**
     * Tries ConfigController, then the tenantid restriction, then the STAT_CUSTOMER_NAME
     * statistic, then the bundled tenant_id string resource, returning the first non-empty value.
     * "" comes back only when the first three are empty and context is null.
     */
    public static String getTenantId(@NonNull Context context) {
        // try config controller first
        String result = ConfigController.getTenantId(context);
        if (!TextUtils.isEmpty(result)) {
            return result;
        }

        // try managed config
        result = ZDetectionInternal.getRestrictionString("tenantid");
        if (!TextUtils.isEmpty(result)) {
            return result;
        }

        // try stored statistics
        result = ZipsStatistics.getStat("STAT_CUSTOMER_NAME");
        if (!TextUtils.isEmpty(result)) {
            return result;
        }

        // fall back to the bundled resource
        if (context != null) {
            return context.getString(R.string.tenant_id);
        }

        return "";
    }

    /**
     * Built lazily from appContext. Returns null while appContext is not set.
     */
    public static ThreatResponseManager getThreatResponseManager() {
        if (threatResponseManager == null && appContext != null) {
            threatResponseManager = new ThreatResponseManager(appContext);
        }
        return threatResponseManager;
    }

    /**
     * Returns HIDDEN while no manager exists. Otherwise the manager decides, keyed by the type's
     * numeric value.
     */
    public static ThreatSeverity getThreatSeverity(@NonNull ThreatType threatType) {
        if (getThreatResponseManager() != null) {
            return getThreatResponseManager().getThreatSeverity(threatType.getValue());
        }
        return ThreatSeverity.HIDDEN;
    }

    public static TrmCallback getTrmCallback() {
        return trmCallback;
    }

    public static VpnNotificationCallback getVpnNotificationCallback() {
        return vpnNotificationCallback;
    }

    public static EnterpriseProfileManager getWorkManager() {
        return enterpriseProfileManager;
    }

    /**
     * Created once with the first context passed. Later contexts are ignored.
     */
    public static ZPositionManager getZPositionManager(@NonNull Context context) {
        if (zPositionManager == null) {
            zPositionManager = new ZPositionManagerImpl(context);
        }

        return zPositionManager;
    }

    public static ZVpnCallback getZVpnCallback() {
        return zVpnCallback;
    }

    /**
     * Reads AUTH_TOKEN straight from the zcloud preferences. A missing or empty value both count
     * as no token.
     */
    public static boolean hasAuthToken(@NonNull Context context) {
        ZDetectionInternal.log("hasAuthToken()");
        SharedPreferences prefs = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
        String authToken = prefs.getString("AUTH_TOKEN", null);
        return !TextUtils.isEmpty(authToken);
    }

    /**
     * Checks whether enough configuration is available to log in automatically.
     *
     * @param context application context.
     * @return true if an auth token, a license or a login is available, or if tenantId,
     * deviceId, and acceptor are all available.
     */
    public static boolean hasConfigToAutoLogin(@NonNull Context context) {
        // Checks run in order and the first match returns true. Each of the three manual values is
        // resolved through its own fallback chain. A null context returns false.
        if (context != null) {
            // start via auth token
            if (hasAuthToken(context)) return true;

            // start with license
            if (ConfigController.hasLicense()) return true;

            // start with login
            if (ConfigController.hasLogin()) return true;

            // start via manually configured
            if (!TextUtils.isEmpty(getAcceptor(context)) &&
                    !TextUtils.isEmpty(ZDetectionInternal.getDeviceId(context)) &&
                    !TextUtils.isEmpty(ZDetectionInternal.getTenantId(context))) {
                return true;
            }
        } else {
            ZDetectionInternal.log("Context is null.");
        }

        return false;
    }

    /**
     * Asks DetectionLoginManager whether this type is currently enabled.
     */
    public static boolean hasDynamicType(@NonNull ThreatType threatType) {
        return DetectionLoginManager.getInstance().isThreatEnabled(threatType);
    }

    public static boolean hasZDetectionStarted() {
        return started;
    }

    public static void init(@NonNull Context context) {
        ZDetectionInternal.init(context, ZDetectionInternal.configuration);
    }

    /**
     * Each call refreshes appContext and may swap the configuration, even after start. The rest
     * runs once, until stopAllDetection resets started. Order matters: versionStatus is fixed
     * before entitlements and asset extraction, because extractAssets uses it for .zee9 files. The
     * device and MDM ids are applied before receivers are registered and auto-login starts.
     */
    public static void init(@NonNull Context context, DetectionConfiguration configuration) {
        synchronized (lock) {
            if (explicitlyShutDown) {
                ZDetectionInternal.log("zIAP is explicitly shut down. call start detection to explicity start again.");
            } else {
                // Stores the context passed on every call, even when appContext is already set;
                // setAppContext only fills it when empty.
                appContext = context;
                initThreatResponseManager(context);
                setupConfiguration(configuration);

                if (!started) {
                    checkVirtualization(context);

                    // Set before the remaining steps, so a later init on any thread skips them
                    // even if one of them throws.
                    started = true;

                    ZDetectionInternal.log("init(): configuration:" + configuration.getClass().getName());

                    try {
                        KarmaDetector devil = new KarmaDetector(context);
                        devil.removeDecoyNetwork();
                    } catch (Exception e) {
                        ZDetectionInternal.log(e.toString());
                    }

                    if (versionStatus == null) {
                        versionStatus = getVersionStatus(context);
                    }

                    // Only an unchanged app version counts as provisioned. INITIAL_VERSION and
                    // NEW_VERSION both tell Zips that settings must come from the server.
                    if (versionStatus == VersionStatus.SAME_VERSION) {

                        Zips.setProvisioning(true);
                        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Device is provisioned.");

                    } else {

                        Zips.setProvisioning(false);
                        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Device is not provisioned. Need to get settings from server.");
                    }

                    applyEntitlement(context);

                    // extract the bundled assets
                    extractAllAssets(context);

                    // Only set the deviceId if it is non-empty
                    if (!TextUtils.isEmpty(ConfigController.deviceId)) {
                        setDeviceId(ConfigController.deviceId);
                    }

                    if (!TextUtils.isEmpty(ConfigController.mdmId)) {
                        setMdmId(ConfigController.mdmId);
                    }

                    // register receivers
                    DetectionLoginManager.getInstance().registerReceivers(context);
                    initializeWorkManager(context);

                    // Auto-login depends on the configuration. With it off, one of the login
                    // methods must be called.
                    if (configuration.shouldAttemptAutoLogin()) {
                        DetectionLoginManager.getInstance().startLoginFlow();
                    }

                    ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "ZDetection initialized");
                    // Records the current time as the malware start only if a background scan
                    // handle already exists; otherwise 0.
                    ZipsStatistics.setStat("STAT_MALWARE_START", malwareScanner == null ? 0L : System.currentTimeMillis());
                }
            }

        }

    }

    /**
     * Creates the manager once. Later contexts are ignored.
     */
    public static void initThreatResponseManager(Context context) {
        if (threatResponseManager == null) {
            threatResponseManager = new ThreatResponseManager(context);
        }
    }

    /**
     * Uses the activation_package managed restriction when it is set, otherwise the app's own
     * package. An existing manager for a different package is stopped and replaced; one for the
     * same package is kept.
     */
    public static void initializeWorkManager(@NonNull Context context) {
        if (context != null) {
            String packageName = getRestrictionString("activation_package");

            if (TextUtils.isEmpty(packageName)) {
                packageName = context.getPackageName();
            }

            if (enterpriseProfileManager != null) {
                if (TextUtils.equals(packageName, enterpriseProfileManager.getPackageName()) == false) {
                    log("\tDisposing old EnterpriseProfileManager since the package name changed.");
                    enterpriseProfileManager.stop();
                    enterpriseProfileManager = null;
                }
            }

            log("initializeWorkManager(): " + packageName);

            if (enterpriseProfileManager == null) {
                enterpriseProfileManager = new EnterpriseProfileManager(context, packageName);
            }

        }
    }

    /**
     * Zips returns 1 for a match. Any other value counts as not listed.
     */
    public static boolean isAppBlackListed(String packageName) {
        init(appContext);
        int result = Zips.isFileOnBlacklist(packageName);
        return (result == 1);
    }

    /**
     * Reads the package name from the APK at filePath, then defers to the two-argument form.
     */
    public static boolean isAppWhiteListed(@NonNull String filePath) {
        init(appContext);
        String packageName = ApkUtil.getPackageName(filePath);
        return isAppWhiteListed(packageName, filePath);
    }

    /**
     * One signing key on the signature whitelist is enough; otherwise the file path is checked
     * against the file whitelist. Zips returns 1 for a hit. Example: for an APK with two keys
     * where the second is whitelisted, the loop returns true on its second pass without checking
     * the file.
     */
    public static boolean isAppWhiteListed(String packageName, @NonNull String filePath) {
        init(appContext);

        ZDetectionInternal.log("isAppWhiteListed(): ");
        ZDetectionInternal.log("\tfilePath: " + filePath);
        ZDetectionInternal.log("\tpackageName: " + packageName);

        // Whitelist
        List<PublicKey> pkList = ApkUtil.getApkPublicKeys(appContext, packageName);

        for (PublicKey publicKey : pkList) {
            byte[] pkBytes = publicKey.getEncoded();
            String pkString = Sha256.convertToHex(pkBytes);
            ZDetectionInternal.log("\tPublicKey: " + pkString);
            int result = Zips.isSignatureOnWhitelist(ApkUtil.getPublicKeyBytes(publicKey), true);
            if (result == 1) {
                ZDetectionInternal.log("\tPublic Key is Whitelisted.");
                return true;
            }
        }

        ZDetectionInternal.log("\tNo public key whitelisted.");

        ZDetectionInternal.log("\tChecking the consumer whitelist.");

        int result = Zips.isFileOnWhitelist(filePath);

        return (result == 1);
    }

    public static boolean isApplicationInForeground() {
        return inForeground;
    }

    /**
     * Only creation is synchronized, on EmulatorChecker.class. The check itself runs outside that
     * lock, with the context given here.
     */
    public static boolean isEmulator(@NonNull Context context) {
        synchronized (EmulatorChecker.class) {
            if (emulatorCheck == null) {
                emulatorCheck = new EmulatorChecker(context);
            }
        }

        return emulatorCheck.isEnabled(context);
    }

    public static boolean isEntitlementEnabled(@NonNull EntitlementFeature threatType) {
        return ConfigController.isFeatureEnabled(threatType);
    }

    /**
     * Tests permissions, not the device's location setting: true if coarse location is granted,
     * otherwise whether fine location is. A null context falls back to appContext. No context at
     * all, or an exception, gives false.
     */
    public static boolean isLocationEnabled(Context context) {
        boolean bRetval = false;

        if (context == null) {
            context = ZDetectionInternal.getAppContext();
        }

        if (context != null) {
            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    bRetval = true;
                } else {
                    bRetval = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                }
            } catch (Exception e) {
                // Do nothing
            }
        }

        return bRetval;
    }

    /**
     * Logged in means the cloud state is RUNNING, as stored by DetectionLoginManager.
     */
    public static boolean isLoggedIn() {
        return DetectionLoginManager.getInstance().getDetectionState().cloudState == ZCloudState.RUNNING;
    }

    /**
     * With no profile manager yet, this reports a personal profile.
     */
    public static boolean isPersonalProfile() {
        if (enterpriseProfileManager != null) {
            log("isPersonalProfile(): " + enterpriseProfileManager.isPersonalProfile());
            return enterpriseProfileManager.isPersonalProfile();
        } else {
            log("isPersonalProfile():  null, true");
            return true;
        }
    }

    public static boolean isStarted() {
        return started;
    }

    /**
     * With no profile manager yet, this returns false.
     */
    public static boolean isWorkProfile() {
        if (enterpriseProfileManager != null) {
            log("isWorkProfile(): " + enterpriseProfileManager.isWorkProfile());
            return enterpriseProfileManager.isWorkProfile();
        } else {
            log("isWorkProfile():  null, true");
            return false;
        }
    }

    public static boolean isWorkProfileConfigured() {
        if (enterpriseProfileManager != null) {
            log("isWorkProfileConfigured(): " + enterpriseProfileManager.isAfwConfigured());
            return enterpriseProfileManager.isAfwConfigured();
        } else {
            log("isWorkProfileConfigured():  null, true");
            return false;
        }
    }

    /**
     * The given context is used only to create the logger if needed; logEvent relies on appContext
     * instead.
     */
    public static void log(@NonNull Context context, @NonNull ZLogLevel logLevel, @NonNull String message) {
        if (ZDetectionInternal.ensureDebugLogger(context)) {
            debugLogger.logEvent(logLevel, message);
        }
    }

    public static void logEvent(@NonNull ZLogLevel logLevel, @NonNull String message) {
        if (ZDetectionInternal.ensureDebugLogger(appContext)) {
            debugLogger.logEvent(logLevel, message);
        }
    }

    /**
     * explicitlyShutDown is cleared before init, or init would do nothing after stopAllDetection.
     * Every login variant, each startDetection, startNativeDetection and queueAutoLoginPath use
     * the same order. The third manager argument is passed as an empty string.
     */
    public static void login(@NonNull Context ctx, @NonNull String tenantId, @NonNull String deviceId) {
        explicitlyShutDown = false;
        ZDetectionInternal.init(ctx);
        DetectionLoginManager.getInstance().loginManual(tenantId, deviceId, "");
    }

    /**
     * Performs manual login with supplied parameters.
     *
     * @param ctx        application Context
     * @param tenantId   tenantId of the customer
     * @param deviceId   The device ID which is used by the back end.
     * @param mdmId      The MDM device ID.
     */
    public static void login(@NonNull Context ctx, @NonNull String tenantId, @NonNull String deviceId, @Nullable String mdmId) {
        explicitlyShutDown = false;
        ZDetectionInternal.init(ctx);
        // Applied after init, so appContext is set and the id can be persisted, and before the
        // login request is made.
        setMdmId(mdmId);
        DetectionLoginManager.getInstance().loginManual(tenantId, deviceId, "");
    }

    /**
     * The description parameter is not forwarded. The manager receives an empty string as its
     * second argument.
     */
    public static void loginForGood(@NonNull Context ctx,
                                    @NonNull String deviceId,
                                    @Nullable String tenantId,
                                    @Nullable String description) {
        explicitlyShutDown = false;
        ZDetectionInternal.init(ctx);
        DetectionLoginManager.getInstance().loginWithGood(deviceId, "", tenantId);
    }

    public static void loginForInTune(@NonNull Context ctx, @NonNull String entraDeviceId,
                                      @Nullable String code, @Nullable String message,
                                      @Nullable String tenantId, @Nullable String dynamicGroups) {
        explicitlyShutDown = false;
        ZDetectionInternal.init(ctx);
        DetectionLoginManager.getInstance().loginWithInTune(entraDeviceId, code, message, tenantId, dynamicGroups);

    }

    public static void loginForPing(@NonNull Context ctx, @NonNull String deviceId,
                                    @Nullable String tenantId, @Nullable String mdmPlatform,
                                    @Nullable String mdmStatus, @Nullable String mdmVendor,
                                    @Nullable String jpinBundleId) {
        explicitlyShutDown = false;
        ZDetectionInternal.init(ctx);
        DetectionLoginManager.getInstance().loginWithPing(deviceId, tenantId, mdmPlatform, mdmStatus, mdmVendor, jpinBundleId);

    }

    /**
     * setDeviceId runs after init so the id is persisted through appContext. If the id changed
     * while not logged in, this may reset the stored auth token. The acceptor comes from
     * getAcceptor.
     */
    public static void loginWithActivationToken(@NonNull Context context, @NonNull String deviceId,
                                                @NonNull String userToken) {
        explicitlyShutDown = false;
        ZDetectionInternal.init(context);
        setDeviceId(deviceId);
        DetectionLoginManager.getInstance().loginWithActivationLink(getAcceptor(context), userToken);
    }

    public static void loginWithLicenseJWT(@NonNull Context context,
                                           @Nullable String licenseJWT,
                                           @Nullable String entraJWT) {
        explicitlyShutDown = false;
        ZDetectionInternal.init(context);
        DetectionLoginManager.getInstance().loginWithJwt2(licenseJWT, entraJWT);
    }

    /**
     * Stops any running background scan before logging out. A null context skips both steps.
     */
    public static void logout(@NonNull Context context) {
        log("logout()");
        if (context != null) {
            if (malwareScanner != null) {
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Cancelling existing async scan");
                ZDetectionInternal.log("\tCancelling existing scan.");
                malwareScanner.stopScan();
            }

            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Logging out");

            DetectionLoginManager.getInstance().logout();
        }
    }

    /**
     * Iterates while holding the list's monitor. Callbacks run on the notifying thread, and
     * registrations from other threads wait until delivery ends.
     */
    public static void notifyNetworkConnect(String hostName, boolean trusted) {
        synchronized (networkCallbacks) {
            for (NetworkCallback callback : networkCallbacks) {
                callback.onConnect(hostName, trusted);
            }
        }
    }

    public static void notifyNetworkDisconnect(String hostName) {
        synchronized (networkCallbacks) {
            for (NetworkCallback callback : networkCallbacks) {
                callback.onDisconnect(hostName);
            }
        }
    }

    /**
     * Holds lock for the whole delivery, so threat registration from other threads waits until
     * every callback returns. Each filter that allows the threat calls its callback once.
     */
    public static void notifyNewThreat(@NonNull Uri evilUrl, @NonNull Threat threat) {
        synchronized (lock) {
            ZDetectionInternal.logEvent(ZLogLevel.WARNING, "Threat: " + threat.getHumanThreatName());
            String name = threat.getHumanThreatName();
            List<ThreatFilter> threatCallbacks = ZDetectionInternal.threatCallbacks;
            ZDetectionInternal.log("notifyNewThreat: " + name + " callbacks:" + threatCallbacks.size());
            for (ThreatFilter filter : threatCallbacks) {
                ZDetectionInternal.log("filter.allows(...):" + filter.allows(threat));
                if (filter.allows(threat)) {
                    filter.callback.onThreat(evilUrl, threat);
                }
            }

        }
    }

    /**
     * Without appContext, every requested permission is forwarded unfiltered. With it, only
     * missing permissions are kept, and the callback is skipped if none remain. Example: asking
     * for a granted camera permission and a denied location permission reports only location.
     */
    public static void notifyPermissionsRequired(@NonNull String... permissions) {
        if (permissionRequiredCallback != null) {
            if (appContext != null) {
                List<String> requiredPerms = new ArrayList<>();
                for (String permission : permissions) {
                    log("\tnotifyPermissionsRequired:" + permission);
                    // The LOCAL_VPN is handled uniquely
                    if (TextUtils.equals("prinevia.mock.permission.localvpn", permission)) {
                        // This pseudo-permission is not checked with checkSelfPermission.
                        // VpnService.prepare returns a non-null Intent while the user's VPN
                        // consent is still needed, and that marks it as required.
                        Intent foo = VpnService.prepare(getAppContext());
                        if (foo != null) {
                            requiredPerms.add(permission);
                        }
                    } else if (ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_DENIED) {
                        requiredPerms.add(permission);
                    }
                }
                if (requiredPerms.size() > 0) {
                    permissionRequiredCallback.onPermissionsRequired(requiredPerms.toArray(new String[]{}));
                }
            } else {
                permissionRequiredCallback.onPermissionsRequired(permissions);
            }
        }
    }

    public static void notifyPhishingAlert(@NonNull String url) {
        if (phishingAlertCallback != null) {
            phishingAlertCallback.onPhishingAlert(url);
        }
    }

    /**
     * Delivered under lock, so this waits for any threat delivery that is in progress.
     */
    public static void notifyServerLogout(@NonNull String reason) {
        synchronized (lock) {
            if (serverLogoutCallback != null) {
                serverLogoutCallback.onServerLogout(reason);
            }
        }
    }

    public static void notifySubscriptionChange(@NonNull SubscriptionState subscriptionState) {
        synchronized (lock) {
            if (subscriptionChangedCallback != null) {
                subscriptionChangedCallback.onSubscriptionStateChange(subscriptionState);
            }
        }
    }

    /**
     * Mitigation callbacks have no filter; each registered one is called for every mitigation.
     */
    public static void notifyThreatMitigation(@NonNull Uri evilUrl, @NonNull Threat threat) {
        synchronized (lock) {
            ZDetectionInternal.logEvent(ZLogLevel.WARNING, "Mitigated: " + threat.getHumanThreatName());
            String name = threat.getHumanThreatName();
            List<ThreatMitigationCallback> threatCallbacks = ZDetectionInternal.threatMitigationCallbacks;
            ZDetectionInternal.log("notifyThreatMitigation: " + name + " callbacks:" + threatCallbacks.size());
            for (ThreatMitigationCallback threatCallback : threatCallbacks) {
                threatCallback.onThreatMitigation(evilUrl, threat);
            }

        }
    }

    /**
     * Starts the login flow whatever the configuration's auto-login setting is.
     */
    public static void queueAutoLoginPath(@NonNull Context context) {
        explicitlyShutDown = false;
        ZDetectionInternal.init(context);
        DetectionLoginManager.getInstance().startLoginFlow();
    }

    /**
     * An empty url falls back to the threat response manager's commands URL; that manager exists
     * only once appContext is set.
     */
    public static void readCommands(String url) {
        ZDetectionInternal.log("readCommands()");

        if (TextUtils.isEmpty(url)) {
            url = getThreatResponseManager().getCommandsUrl();
        }

        PushNotificationHelper.requestCommandFetch(url);
    }

    public static void removeDetectionStateCallback(@NonNull DetectionStateCallback callback) {
        detectionStateCallbacks.remove(callback);
    }

    public static void removeNetworkCallback(@NonNull NetworkCallback callback) {
        synchronized (networkCallbacks) {
            networkCallbacks.remove(callback);
        }
    }

    /**
     * Removes every filter whose callback equals the given one. The list is locked on lock here,
     * as in startDetection and notifyNewThreat.
     */
    public static void removeThreatCallback(@NonNull ThreatCallback threatCallback) {
        synchronized (lock) {
            Iterator<ThreatFilter> iterator = threatCallbacks.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().callback.equals(threatCallback)) {
                    iterator.remove();
                }
            }
        }
    }

    public static void reportAppTampering(@NonNull String key, @NonNull String description) {
        Zips.reportAppTampering(key, description);
    }

    /**
     * Skipped, with a log entry, when the delegate is null or init has not yet created a profile
     * manager.
     */
    public static void requestZiapProfile(@NonNull ZiapProfileRequestIF iAfwSetupDelegate) {
        log("requestZiapProfile: ");
        if (iAfwSetupDelegate != null && enterpriseProfileManager != null) {
            log("\tRequested...");
            enterpriseProfileManager.requestProfile(iAfwSetupDelegate);
        } else {
            log("\tBypassing....");
        }
    }

    /**
     * Clears the stored threats and resets the acceptor and malware scan statistics.
     */
    public static void reset() {
        // Threat rows are deleted only when a context is available, but the statistics are reset
        // either way. Callbacks, login and detection state are left untouched.
        ZDetectionInternal.log("reset() -- clearing threats.");

        // Clear persisted threat rows via ContentProvider
        if (ZDetectionInternal.getAppContext() != null) {
            Uri uri = ZDetectionProvider.getContentUriThreats(ZDetectionInternal.getAppContext());
            ZDetectionInternal.getAppContext().getContentResolver().delete(uri, null, null);
        }

        // Clear acceptor and scan stats
        ZipsStatistics.setStat("STAT_CURRENT_ACCEPTOR", "");
        ZipsStatistics.setStat("STAT_MALWARE_START", 0L);
        ZipsStatistics.setStat("STAT_MANUAL_MALWARE_DATE", 0L);
    }

    /**
     * Keeps the cloud and engine states and clears the error. State callbacks fire only if the new
     * state differs from the old one.
     */
    public static void resetErrorState() {
        DetectionState newState = new DetectionState(ZDetectionInternal.getDetectionState().cloudState,
                ZDetectionInternal.getDetectionState().engineState,
                ZErrorState.NO_ERROR,
                null);

        updateDetectionState(ZDetectionInternal.getDetectionState(), newState);
    }

    /**
     * Runs a synchronous scan of installed packages inside a native context. It opens a Zcloud
     * context on the files directory and extracts the database and certificate assets. It then
     * collects each installed package whose signing keys are not whitelisted, with its folder, and
     * passes both arrays to Zips.runQuickScan. The context is destroyed in finally on every path.
     * An exception or a null result gives an empty array, never null.
     */
    public static String[] runQuickMalwareScan(@NonNull Context context) {
        ZDetectionInternal.log("runQuickMalwareScan");
        String[] results = new String[0];
        try {
            String extPath = context.getFilesDir().getAbsolutePath();
            ZDetectionInternal.log("runQuickMalwareScan: file folder=" + extPath);
            Zcloud.init_context_no_safe(extPath);

            List<String> files = new ArrayList<>();
            files.add("zdb.bin");
            files.add("certificates.bin");

            extractAssets(context, files);

            List<String> packageList = new ArrayList<>();
            List<String> folderList = new ArrayList<>();
            for (String installedPackage : ApkUtil.getAllInstalledPackages(context, false)) {
                List<PublicKey> pkList = ApkUtil.getApkPublicKeys(appContext, installedPackage);
                String dataDirectory = ApkUtil.getPackageFolder(appContext, installedPackage);

                try {
                    // The whitelist test is per key: a package with two non-whitelisted keys is
                    // added twice, and one with a whitelisted key and an unlisted key once.
                    // packageList and folderList always grow together, so their indexes match.
                    for (PublicKey publicKey : pkList) {
                        int isOnWhitelist = Zips.isSignatureOnWhitelist(ApkUtil.getPublicKeyBytes(publicKey), false);
                        if (isOnWhitelist == 1) {
                            ZDetectionInternal.log("\trunQuickMalwareScan: Public Key is Whitelisted=" + installedPackage);
                        } else {
                            packageList.add(installedPackage);
                            folderList.add(dataDirectory);
                        }
                    }
                } catch (Exception ex) {
                    // ignored
                }
            }

            // The candidate list is logged only in non-release builds.
            if (!Version.IS_RELEASE_VER) {
                for (String packageName : packageList) {
                    log("\tAdding app : " + packageName);
                }
            }

            String[] packages = packageList.toArray(new String[0]);
            String[] dataDirectories = folderList.toArray(new String[0]);
            results = Zips.runQuickScan(packages, dataDirectories);
        } catch (Exception ex) {
            results = new String[0];
        } finally {
            Zcloud.destroy_context_no_safe();
        }

        if (results == null) {
            results = new String[0];
        }
        return results;
    }

    /**
     * Stored both in ConfigController and in DetectionLoginManager. The latter receives
     * appContext, which is still null before init.
     */
    public static void setAcceptor(@NonNull String acceptor) {
        ZDetectionInternal.log("setAcceptor: " + acceptor);
        ConfigController.setAcceptor(acceptor);
        DetectionLoginManager.getInstance().setAcceptor(appContext, acceptor);
    }

    /**
     * The first caller wins; init, by contrast, overwrites appContext on every call.
     */
    public static void setAppContext(@NonNull Context appCtx) {
        if (appContext == null) {
            appContext = appCtx;
        }
    }

    /**
     * Ignored until started. true starts the periodic worker; false stops it.
     */
    public static void setBackgroundMode(@NonNull Context context, boolean periodic) {
        ZDetectionInternal.log("setBackgroundMode: " + periodic);
        if (started) {
            if (periodic) {
                startPeriodicWorker(context);
            } else {
                DetectionWorkerManager.getInstance().stop(context);
            }
        }
    }


    /**
     * Same rule as in init: the new configuration is taken only when its class differs from the
     * current one.
     */
    public static void setConfiguration(@NonNull DetectionConfiguration configuration) {
        setupConfiguration(configuration);
    }

    /**
     * ConfigController is always updated; persisting the id needs appContext. When the saved id
     * actually changes and the cloud state is not RUNNING, the stored auth token is reset. A
     * logged-in session keeps its token.
     */
    public static void setDeviceId(@NonNull String deviceId) {
        ZDetectionInternal.log("setDeviceId: " + deviceId);

        ConfigController.setDeviceId(deviceId);
        if (appContext != null) {
            // save the new deviceID if anything changed
            if (DeviceIdStore.newInstance().saveDeviceId(appContext, deviceId)) {
                ZDetectionInternal.log("\tID changed.");
                // reset the auth token, but only if not logged in.
                if (!isLoggedIn()) {
                    ZDetectionInternal.log("\tResetting auth token since we are not actively logged in yet.");
                    DeviceIdStore.newInstance().resetAuthToken(appContext);
                }
            }
        }
    }

    /**
     * Pushes only a non-empty value that differs from the cached one. Example: with A cached,
     * passing A returns false; passing B pushes B, caches it and returns true; passing "" or null
     * returns false and keeps B.
     */
    public static boolean setEntitlements(String entitlements) {
        boolean useEntitlements = false;
        if (!TextUtils.isEmpty(entitlements)) {
            useEntitlements = !TextUtils.equals(ZDetectionInternal.entitlement, entitlements);
        }

        if (useEntitlements) {
            Zips.setEntitlements(entitlements);
            ZDetectionInternal.log("setEntitlements: new entitlement=" + entitlements);
            ZDetectionInternal.entitlement = entitlements;
        }

        return useEntitlements;
    }

    /**
     * Creates the logger from context if needed. If no logger can be made, the setting is dropped.
     */
    public static void setLogLevel(@NonNull Context context, @NonNull ZLogLevel logLevel) {
        if (ZDetectionInternal.ensureDebugLogger(context)) {
            debugLogger.setLogLevel(logLevel);
        }
    }

    public static void setLogLimit(@NonNull Context context, int count) {
        if (ZDetectionInternal.ensureDebugLogger(context)) {
            debugLogger.setLogLimit(count);
        }
    }


    /**
     * Keeps the cloud and engine states and sets LOGIN_CANCELLED. State callbacks fire only if
     * this changes the stored state.
     */
    public static void setLoginCancelled() {
        DetectionState newState = new DetectionState(getDetectionState().cloudState, getDetectionState().engineState, ZErrorState.LOGIN_CANCELLED, null);
        updateDetectionState(getDetectionState(), newState);
    }

    /**
     * Mirrors setDeviceId for the MDM id. A null mdmId is passed on to both stores unchanged.
     */
    public static void setMdmId(String mdmId) {
        ZDetectionInternal.log("setMdmId: " + mdmId);

        ConfigController.setMdmId(mdmId);
        if (appContext != null) {
            // save the new MDM id if anything changed
            if (DeviceIdStore.newInstance().saveMdmId(appContext, mdmId)) {
                ZDetectionInternal.log("\tID changed.");
                // reset the auth token, but only if not logged in.
                if (!isLoggedIn()) {
                    ZDetectionInternal.log("\tResetting auth token since we are not actively logged in yet.");
                    DeviceIdStore.newInstance().resetAuthToken(appContext);
                }
            }
        }
    }

    public static void setTenantId(@NonNull String tenantId) {
        ZDetectionInternal.log("setTenantId: " + tenantId);

        ConfigController.setTenantId(tenantId);
    }

    /**
     * Each single setter sends both ids, so the other id goes along unchanged, possibly still
     * null.
     */
    public static void setTrackingId1(String id) {
        trackingId1 = id;
        Zcloud.setTrackingIds(trackingId1, trackingId2);
    }

    public static void setTrackingId2(String id) {
        trackingId2 = id;
        Zcloud.setTrackingIds(trackingId1, trackingId2);
    }

    /**
     * Lengths up to 128 are accepted. 129 characters in either id throws IllegalArgumentException
     * before either field changes. On success both ids are sent to Zcloud together.
     */
    public static boolean setTrackingIds(@NonNull String id1, @NonNull String id2) {
        if ((id1.length() > 128) || (id2.length() > 128)) {
            throw new IllegalArgumentException(
                    "String is too long." + " String length must be less than or equal to 128");
        } else {
            trackingId1 = id1;
            trackingId2 = id2;
            Zcloud.setTrackingIds(trackingId1, trackingId2);
            return true;
        }
    }

    /**
     * Swaps only when the class differs. Another instance of the current class is ignored, so
     * whatever that new instance holds is not used. null is ignored as well.
     */
    private static void setupConfiguration(DetectionConfiguration newConfig) {
        if (newConfig == null) {

            log("\tPassed in a null reference. Ignoring.");

        } else if (configuration.getClass() != newConfig.getClass()) {
            ZDetectionInternal.log("setupDetectionConfiguration() ");

            ZDetectionInternal.log("\tPrevious configuration was different class.");

            // we allow swapping config if the config differs.
            configuration = newConfig;
        }
    }

    /**
     * A null callback is never found as registered. The ThreatFilter constructor then throws
     * NullPointerException, after init has already run.
     */
    public static void startDetection(@NonNull Context context, @Nullable ThreatCallback callback) {
        synchronized (lock) {
            explicitlyShutDown = false;
            ZDetectionInternal.init(context);
            if (!isThreatCallbackRegistered(callback)) {
                threatCallbacks.add(new ThreatFilter(callback));
            } else {
                ZDetectionInternal.log("ThreatCallback: " + callback.hashCode() + " is already registered.");
            }
        }
    }

    /**
     * @param context                  Application Context.
     * @param minimumThreatCallbackReq Limits which severities are reported.
     * @param threatCallback           Receives the threats.
     */
    public static void startDetection(@NonNull Context context, @Nullable ThreatSeverity minimumThreatCallbackReq, @Nullable ThreatCallback threatCallback) {
        // A callback already registered in any form keeps its old filter, and the new severity is
        // not applied. A null severity gives a filter that passes every threat.
        synchronized (lock) {
            explicitlyShutDown = false;
            ZDetectionInternal.init(context);
            if (!isThreatCallbackRegistered(threatCallback)) {
                ThreatFilter filter = ThreatFilter.forSeverity(threatCallback, minimumThreatCallbackReq);
                threatCallbacks.add(filter);
            }
        }
    }

    /**
     * A null type delivers every type. This filter carries no severity limit. A callback that
     * holds only type filters gets one more for each new type, so it hears all its types.
     */
    public static void startDetection(@NonNull Context context, @Nullable ThreatType includedThreatCallback, @Nullable ThreatCallback threatCallback) {
        synchronized (lock) {
            explicitlyShutDown = false;
            ZDetectionInternal.init(context);
            // Example: after a filter for type A, a call for type B adds a second filter, and
            // another call for A adds nothing. A callback first registered without a type gets no
            // type filters.
            if (isTypeFilterMissing(threatCallback, includedThreatCallback)) {
                ThreatFilter filter = ThreatFilter.forType(threatCallback, includedThreatCallback);
                threatCallbacks.add(filter);
            }
        }
    }

    /**
     * Builds a scan of exactly the given files. Modes come from ScanType only while suspicious-app
     * collection is on; otherwise no mode is added. A non-incremental scan is forced full. Null
     * files returns null without starting anything. The callback is passed straight through, so no
     * scan statistics are written, and the controller is not stored in malwareScanner.
     */
    public static MalwareScanController startMalwareFileScan(@NonNull Context context, @NonNull MalwareScanCallback callback, @NonNull List<File> files, @NonNull ScanType scanProperties, boolean incrementalScan) {
        MalwareScanController controller = null;
        ZDetectionInternal.init(context);
        ZDetectionInternal.log("startMalwareFileScan(" + scanProperties + ")");
        if (files != null) {
            MalwareScanner.ScanRequest request = MalwareScanner.newRequest(context);
            request.setCallback(callback);

            boolean collectThreats = ZipsStatistics.getInstance(context).getCollectStat(ThreatType.APK_SUSPECTED);
            if (collectThreats) {

                if (scanProperties == ScanType.LOCAL) {
                    request.addMode(MalwareScanner.ScanMode.LOCAL);
                    ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "\tStarting local-only manual scan");
                } else if (scanProperties == ScanType.SERVER) {
                    // remote scan only
                    request.addMode(MalwareScanner.ScanMode.HTTP);
                    ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "\tStarting remote-only manual scan");
                } else {
                    ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "\tStarting remote and local manual scan");
                    request.addMode(MalwareScanner.ScanMode.HTTP);
                    request.addMode(MalwareScanner.ScanMode.LOCAL);
                }

            } else {
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Scan for suspicious apps disabled");
            }

            if (!incrementalScan) {
                request.setForceFull(true);
            }

            request.setMalwareUrl(ZDetectionUrls.getUrl("MALWARE_URL"));

            for (File file : files) {
                request.addFile(file);
            }

            MalwareScanner scanner = request.build();
            controller = scanner.start();
        }

        return controller;
    }

    /**
     * Builds a manual scan whose returned controller belongs to the caller. It is not kept in
     * malwareScanner, so cancelMalwareScan, logout and stopAllDetection do not stop it.
     */
    public static MalwareScanController startMalwareScan(@NonNull Context context, @NonNull MalwareScanCallback callback, @Nullable List<String> selectFiles, @Nullable ScanType scanProperties, boolean incrementalScan) {
        MalwareScanController controller = null;

        init(context);

        // A null or empty selection means a full scan of downloads and installed APKs; otherwise
        // only the named packages are scanned.
        boolean fullScan = selectFiles == null || selectFiles.size() == 0;
        log("startMalwareScan(" + scanProperties + ")");
        log("\tincrementalScan=" + incrementalScan);

        // Wraps the caller's callback to log and to record statistics. onScanComplete writes the
        // dates before calling through. onScanError resets STAT_MALWARE_START only after the
        // caller's callback returns.
        MalwareScanCallback wrapper = new MalwareScanCallback() {
            @Override
            public void onScanStart(int count) {
                callback.onScanStart(count);
            }

            @Override
            public void onScanProgress(int percent, @NonNull String packageName) {
                log("\tonScanProgress(" + percent + "): " + packageName);
                callback.onScanProgress(percent, packageName);
            }

            @Override
            public void onMaliciousApp(@NonNull MaliciousAppInfo maliciousAppInfo) {
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Manual scan found: " + maliciousAppInfo.packageName);
                callback.onMaliciousApp(maliciousAppInfo);
            }

            @Override
            public void onScanComplete() {
                // set date/time of last scan
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Manual scan complete.");
                ZipsStatistics.setStat("STAT_MALWARE_START", 0L);
                ZipsStatistics.setStat("STAT_MALWARE_DATE", System.currentTimeMillis());
                ZipsStatistics.setStat("STAT_MANUAL_MALWARE_DATE", System.currentTimeMillis());

                callback.onScanComplete();
            }

            @Override
            public void onScanError(@NonNull Exception error) {
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Manual scan error: " + error.getMessage());
                callback.onScanError(error);
                ZipsStatistics.setStat("STAT_MALWARE_START", 0L);
            }
        };

        MalwareScanner.ScanRequest request = MalwareScanner.newRequest(context);
        request.setCallback(wrapper);
        // Sideload detection is always on for manual scans, whatever the collect settings say.
        request.addMode(MalwareScanner.ScanMode.SIDE_LOADED);

        // Incremental scans start from the last manual completion time, which only the wrapper's
        // onScanComplete and reset write.
        if (incrementalScan) {
            long lastWorkerScan = ZipsStatistics.getLStat("STAT_MANUAL_MALWARE_DATE");
            request.setSinceTime(lastWorkerScan);
        }

        boolean collectThreats = ZipsStatistics.getInstance(context).getCollectStat(ThreatType.APK_SUSPECTED);
        if (collectThreats) {

            // A null ScanType falls through to the last branch and uses both remote and local
            // modes.
            if (scanProperties == ScanType.LOCAL) {
                request.addMode(MalwareScanner.ScanMode.LOCAL);
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Starting local-only manual scan");
            } else if (scanProperties == ScanType.SERVER) {
                // remote scan only
                request.addMode(MalwareScanner.ScanMode.HTTP);
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Starting remote-only manual scan");
            } else {
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Starting remote and local manual scan");
                request.addMode(MalwareScanner.ScanMode.HTTP);
                request.addMode(MalwareScanner.ScanMode.LOCAL);
            }

        } else {
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Malware detection is disabled.");
        }

        request.setMalwareUrl(ZDetectionUrls.getUrl("MALWARE_URL"));

        if (fullScan) {
            request.addSource(MalwareScanner.ScanTarget.DOWNLOADS);
            request.addSource(MalwareScanner.ScanTarget.INSTALLED_APKS);
        } else {
            for (String filter : selectFiles) {
                request.addPackage(filter);
            }
        }

        MalwareScanner scanner = request.build();
        controller = scanner.start();

        return controller;
    }

    /**
     * Always non-incremental.
     */
    public static MalwareScanController startMalwareScan(@NonNull Context context, @NonNull MalwareScanCallback callback, @Nullable List<String> selectFiles, @Nullable ScanType scanProperties) {
        return startMalwareScan(context, callback, selectFiles, scanProperties, false);
    }

    /**
     * Starts a background malware scan of the installed apps.
     */
    public static void startMalwareScanAsync(@NonNull Context context) {
        init(context);

        ZDetectionInternal.log("startMalwareScanAsync() ");

        ZDetectionInternal.getDebugLogger().logScanEvent("Start scan.");

        if (malwareScanner != null) {
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Cancelling existing async scan");
            ZDetectionInternal.log("\tCancelling existing scan.");
            malwareScanner.stopScan();
            ZDetectionInternal.getDebugLogger().logScanEvent("Canceled existing scan.");
        }

        // Nothing new starts when both suspicious and sideloaded collection are off, but any
        // earlier background scan has already been stopped.
        boolean collectSuspected = ZipsStatistics.getInstance(context).getCollectStat(ThreatType.APK_SUSPECTED);
        boolean collectSideload = ZipsStatistics.getInstance(context).getCollectStat(ThreatType.SIDELOADED_APP);

        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Suspicious detection: " + collectSuspected);
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Sideloaded detection: " + collectSideload);

        if (!collectSuspected && !collectSideload) {
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Sideload and APK are set to not collect. Not starting scan.");
            ZDetectionInternal.getDebugLogger().logScanEvent("Threats are not collectable. Not starting scan.");
            return;
        }

        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Starting async scan");

        MalwareScanCallback callback = new MalwareScanCallback() {
            @Override
            public void onScanStart(int count) {
                ZDetectionInternal.log("\tAsyncScanStart.");
                ZipsStatistics.setStat("STAT_MALWARE_START", System.currentTimeMillis());
            }

            @Override
            public void onScanProgress(int percent, @NonNull String packageName) {

            }

            @Override
            public void onScanComplete() {
                ZDetectionInternal.log("\tAsyncScanStart.");
                ZipsStatistics.setStat("STAT_MALWARE_START", 0L);
                ZipsStatistics.setStat("STAT_MALWARE_DATE", System.currentTimeMillis());

                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Async scan complete");

                // Clearing the handle marks that no background scan is running.
                malwareScanner = null;
            }

            @Override
            public void onMaliciousApp(@NonNull MaliciousAppInfo maliciousAppInfo) {

            }

            @Override
            public void onScanError(@NonNull Exception error) {
                ZDetectionInternal.log("\tAsyncScanStart: " + error);
                ZipsStatistics.setStat("STAT_MALWARE_START", 0L);

                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Async scan error: " + error.getMessage());

                malwareScanner = null;
            }
        };


        MalwareScanner.ScanRequest request = MalwareScanner.newRequest(context);
        request.setCallback(callback);
        request.setMalwareUrl(ZDetectionUrls.getUrl("MALWARE_URL"));


        // add the filter scan url
        request.setFilterUrl(ZDetectionUrls.getUrl("FILTER_SCAN_URL"));

        // Sideload mode and the installed-APK source are chosen independently. Sideload collection
        // alone gives a SIDE_LOADED scan with no source added here.
        if (collectSideload) {
            request.addMode(MalwareScanner.ScanMode.SIDE_LOADED);
        }

        if (collectSuspected) {
            request.addSource(MalwareScanner.ScanTarget.INSTALLED_APKS);

            long lastScan = ZipsStatistics.getLStat("STAT_MALWARE_DATE");
            // Before any completed async scan (STAT_MALWARE_DATE 0 or below), downloads are added
            // and at most one mode is picked in this priority: LOCAL under the local-only
            // entitlement, then FILTER if remote scans are not blocked and the feature is
            // supported, then ZBLB if it is not blocked. If all are blocked, no mode is added.
            // Every later scan uses LOCAL only.
            if (lastScan <= 0) {

                ZDetectionInternal.getDebugLogger().logScanEvent("Initial full scan.");

                // no previous scan recorded: include downloads as well.
                request.addSource(MalwareScanner.ScanTarget.DOWNLOADS);

                if (isEntitlementEnabled(EntitlementFeature.RUN_APP_SCAN_LOCAL_ONLY)) {
                    ZDetectionInternal.getDebugLogger().logScanEvent("Entitlement for local scans only");
                    request.addMode(MalwareScanner.ScanMode.LOCAL);
                } else if (ZipsStatistics.getBooleanStat("STAT_BLOCK_REMOTE_SCAN", false) == false && SupportedFeatures.isSupported(SupportedFeatures.FEATURE.FILTER_SCAN)) {
                    request.addMode(MalwareScanner.ScanMode.FILTER);
                } else if (ZipsStatistics.getBooleanStat("STAT_BLOCK_ZBLB_SCAN", false) == false) {
                    request.addMode(MalwareScanner.ScanMode.ZBLB);
                }
            } else {

                ZDetectionInternal.getDebugLogger().logScanEvent("Secondary scan.");

                request.addMode(MalwareScanner.ScanMode.LOCAL);
            }
        }

        // Keeping the handle lets a later async call, cancelMalwareScan, logout or
        // stopAllDetection stop this scan.
        malwareScanner = request.build().start();
    }

    public static void startNativeDetection(@NonNull Context context) {
        ZDetectionInternal.log("startNativeDetection()");
        explicitlyShutDown = false;
        ZDetectionInternal.init(context);
        DetectionLoginManager.getInstance().startNativeDetection();
    }

    /**
     * Unlike setBackgroundMode, this does not check started.
     */
    public static void startPeriodicWorker(@NonNull Context context) {
        log("startPeriodicWorker():");
        DetectionWorkerManager.getInstance().start(context);
    }

    /**
     * Keeps threat filters and logs out or resets state as described below.
     */
    public static void stopAllDetection() {
        stopAllDetection(false);
    }

    /**
     * Holds lock throughout. Afterwards init does nothing until a start or login method runs. With
     * resetInternal, the threat filters are cleared and the periodic worker stopped, but login is
     * left as is. Otherwise a logged-in session is logged out, and a logged-out one is set to
     * NOT_RUNNING and NOT_DETECTING with no error.
     */
    public static void stopAllDetection(boolean resetInternal) {
        log("stopAllDetection(" + resetInternal + ")");
        synchronized (lock) {
            explicitlyShutDown = true;
            started = false;
            cancelMalwareScan(appContext);
            DetectionLoginManager.getInstance().stopNativeDetection();

            DetectionService.stop(getAppContext());
            ZVpnService.stopVpnIfRunning(getAppContext());

            if (resetInternal) {
                threatCallbacks.clear();
                DetectionWorkerManager.getInstance().stop(getAppContext());
            } else if (isLoggedIn()) {
                // log out and stop detection.
                logEvent(ZLogLevel.DEBUG, "\tstopAllDetection(" + resetInternal + ")");
                logout(getAppContext());
            } else {
                ZErrorState errorState = ZErrorState.NO_ERROR;
                DetectionState newState = new DetectionState(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, errorState);
                updateDetectionState(getDetectionState(), newState);
            }
        }
    }

    /**
     * Removes every filter whose callback equals the given one, the same effect as
     * removeThreatCallback.
     */
    public static void stopDetection(@NonNull ThreatCallback threatCallback) {
        synchronized (lock) {
            Iterator<ThreatFilter> iterator = threatCallbacks.iterator();
            while (iterator.hasNext()) {
                ZDetectionInternal.ThreatFilter threatFilter = iterator.next();
                if (threatCallback.equals(threatFilter.callback)) {
                    iterator.remove();
                }
            }
        }
    }

    public static void updatePushToken(@NonNull Context context, String token) {
        PushNotificationHelper.updatePushToken(context, token);
    }

    /**
     * True unless the callback already has a filter for this type or one without a type.
     */
    private static boolean isTypeFilterMissing(@Nullable ThreatCallback callback, @Nullable ThreatType type) {
        // Compares callbacks by identity, while stopDetection and removeThreatCallback match by
        // equals.
        for (ThreatFilter filter : threatCallbacks) {
            if (filter.callback == callback && (filter.requiredType == null || filter.requiredType == type)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Identity comparison; a filter with any limit counts as registered.
     */
    private static boolean isThreatCallbackRegistered(@Nullable ThreatCallback callback) {
        for (ThreatFilter filter : threatCallbacks) {
            if (filter.callback == callback) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns "" below API 21, without appContext, without a RestrictionsManager or when the key
     * is absent; otherwise the bundle's string for the key.
     */
    static String getRestrictionString(@NonNull String key) {
        log("getStringFromRestrictionManager(): " + key);
        String retVal = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (appContext != null) {
                RestrictionsManager restrictionsManager = (RestrictionsManager) appContext
                        .getSystemService(Context.RESTRICTIONS_SERVICE);
                if (restrictionsManager != null) {
                    Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
                    if (appRestrictions.containsKey(key)) {
                        retVal = appRestrictions.getString(key);
                        log("Using " + key + " from RestrictionsManager: " + retVal);
                    } else {
                        log("RestrictionsManager does not contain: " + key);
                    }
                } else {
                    log("\tRestrictionsManager is null");
                }
            } else {
                log("\tContext is null.");
            }
        }

        return retVal;
    }

    /**
     * Filled lazily from the tracking_id_1 restriction while empty. An absent restriction yields
     * "", so the lookup repeats on each call until an id is set.
     */
    static String getTrackingId1() {
        if (TextUtils.isEmpty(trackingId1)) {

            trackingId1 = ZDetectionInternal.getRestrictionString("tracking_id_1");

        }
        return trackingId1;
    }

    static String getTrackingId2() {
        if (TextUtils.isEmpty(trackingId2)) {

            trackingId2 = ZDetectionInternal.getRestrictionString("tracking_id_2");

        }
        return trackingId2;
    }

    /**
     * The new state is always stored. Callbacks run only when it differs from the old state by
     * equals, each on the caller's thread with both states.
     */
    static void updateDetectionState(@NonNull DetectionState oldDetectionState, @NonNull DetectionState newDetectionState) {
        log("updateDetectionState(): old=" + oldDetectionState + " new=" + newDetectionState);

        // save the state changes
        DetectionLoginManager.getInstance().setDetectionState(newDetectionState);

        // notify updated
        if (newDetectionState != null && !newDetectionState.equals(oldDetectionState)) {
            for (DetectionStateCallback callback : detectionStateCallbacks) {
                log("\tNotifying: " + callback);
                callback.onStateChanged(oldDetectionState, newDetectionState);
            }
        }
    }

    /**
     * Decides for each asset whether to copy it into the files directory. Missing files are always
     * copied. zdb.bin is copied only when needsZdbUpdate finds a newer bundled timestamp, .zee9
     * files unless versionStatus is SAME_VERSION, and trm.bin when its SHA-256 differs from
     * default_trm_sig. After a copy the file is hashed, and on a first copy the matching download
     * date, still 0, is set to now. An exception outside the hashing step skips the remaining
     * files.
     */
    private static void extractAssets(@NonNull Context context, List<String> files) {
        try {
            // Set before the empty-list check, so Zcloud gets the local path even when there is
            // nothing to extract.
            Zcloud.setLocalPath(context.getFilesDir().getAbsolutePath());

            if (files == null || files.size() == 0) {
                ZDetectionInternal.log("extractAssets(): There are no assets included in the library.");
                return;
            }
            ZDetectionInternal.log("extractAssets()");

            ZDetectionInternal.log("\tInitVersionStatus: " + versionStatus);

            for (String file : files) {
                ZDetectionInternal.log("\tFile: " + file);
                if (!TextUtils.isEmpty(file)) {

                    boolean copied = false;

                    ZDetectionInternal.log("\tFile: " + context.getFileStreamPath(file).toString() + " exists: " + context.getFileStreamPath(file).exists());
                    // always extract files that are missing from storage
                    if (!context.getFileStreamPath(file).exists()) {
                        copied = extractFile(context, file, true);
                    } else {
                        // extract the ZDB file only if the bundled one is newer
                        if (file.endsWith("zdb.bin")) {
                            if (needsZdbUpdate(context, file)) {
                                ZDetectionInternal.log("Zdb asset should be copied");
                                copied = extractFile(context, file, true);
                            } else {
                                ZDetectionInternal.log("Not copying zdb asset - File exists and is newer: " + file);
                            }
                        }

                        // zee9 classifier files are copied only when the app version changed
                        if (file.endsWith(".zee9")) {
                            if (versionStatus == VersionStatus.SAME_VERSION) {
                                ZDetectionInternal.log("Not copying zee9 asset - Already copied for this app version. initVersion:" + versionStatus);
                            } else {
                                ZDetectionInternal.log("zee9 asset should be copied. initVersion:" + versionStatus);
                                // Not forced, so a .zee9 already copied in this process, for
                                // example by extractClassifiers before init, is not copied twice.
                                copied = extractFile(context, file, false);
                            }
                        }

                        if (file.endsWith("trm.bin")) {
                            // Compares the saved "default_trm_sig" statistic with a SHA-256 of the
                            // bundled trm.bin asset. An empty saved value always
                            // triggers a copy.
                            String signature = ZipsStatistics.getStat("default_trm_sig");
                            String trmSignature = Sha256.sha256hex(context.getAssets().open("zdetection/" + file));
                            if (TextUtils.isEmpty(signature) || signature.compareTo(trmSignature) != 0) {
                                // re-extract when the saved signature is missing or differs
                                log("TRM.bin signatures are different. file=" + signature + ", asset=" + trmSignature);

                                copied = extractFile(context, file, true);
                                // The new signature is saved whatever extractFile returned, so the
                                // next start compares against this asset's hash.
                                ZipsStatistics.setStat("default_trm_sig", trmSignature);
                            }
                        }
                    }

                    ZDetectionInternal.log("\textractedFile: File=" + file);
                    ZDetectionInternal.log("\textractedFile: extracted=" + copied);

                    if (copied) {
                        String hash = null;

                        try {
                            hash = Sha256.sha256hex(context.openFileInput(file));
                        } catch (Exception e) {
                            ZDetectionInternal.log("Exception: " + e);
                            // If hashing fails, the exception message is logged in place of the
                            // hash.
                            hash = e.getMessage();
                        }

                        // default the download dates of freshly extracted files to now
                        if (file.endsWith("zdb.bin") && ZipsStatistics.getLStat("STAT_ZBLB_DOWNLOAD_DATE") == 0) {
                            // Reached only on the first copy, while the ZBLB date is still 0.
                            // Later re-extractions leave the date and count as they are.
                            ZDetectionInternal.log("\tDefaulting ZBLB DB download date to now.");
                            ZipsStatistics.setStat("STAT_ZBLB_DOWNLOAD_COUNT", 0L);
                            ZipsStatistics.setStat("STAT_ZBLB_DOWNLOAD_DATE", System.currentTimeMillis());

                            getDebugLogger().logEvent(ZLogLevel.DEBUG, "Extracted zbin: " + hash);
                        }

                        if (file.endsWith(".zee9")) {
                            // The file name chooses the date: names containing cogito, then
                            // zphish, and any other .zee9 file sets the Z9 date.
                            if (file.contains("cogito")) {
                                if (ZipsStatistics.getLStat("STAT_COGITO_DOWNLOAD_DATE") == 0) {
                                    ZDetectionInternal.log("\tDefaulting Cogito DB download date to now.");
                                    ZipsStatistics.setStat("STAT_COGITO_DOWNLOAD_DATE", System.currentTimeMillis());

                                    getDebugLogger().logEvent(ZLogLevel.DEBUG, "Extracted Cogito: " + hash);
                                }
                            } else if (file.contains("zphish")) {
                                if (ZipsStatistics.getLStat("STAT_PHISHING_CLASSIFIER_DOWNLOAD_DATE") == 0) {
                                    ZDetectionInternal.log("\tDefaulting Phishing classifier download date to now.");
                                    ZipsStatistics.setStat("STAT_PHISHING_CLASSIFIER_DOWNLOAD_DATE", System.currentTimeMillis());

                                    getDebugLogger().logEvent(ZLogLevel.DEBUG, "Extracted Phish: " + hash);
                                }
                            } else if (ZipsStatistics.getLStat("STAT_Z9_DOWNLOAD_DATE") == 0) {
                                ZDetectionInternal.log("\tDefaulting LOCAL DB download date to now.");
                                ZipsStatistics.setStat("STAT_Z9_DOWNLOAD_DATE", System.currentTimeMillis());

                                getDebugLogger().logEvent(ZLogLevel.DEBUG, "Extracted z9 file: " + hash);
                            }
                        }
                    } else {
                        ZDetectionInternal.log("\tFile was not extracted: " + file);
                    }
                }
            }

        } catch (Exception e) {
            ZDetectionInternal.log(e.toString());
        }

    }

    /**
     * Compares the header timestamps of the bundled and stored zdb.bin. Both streams skip 3 bytes
     * and a 4-byte big-endian int, the order DataInputStream uses, then read a little-endian int
     * at byte offset 7. Example: stored 1000 and bundled 1200 gives true; equal stamps give false.
     * A read error in either file, or no stored file, also returns true.
     */
    private static boolean needsZdbUpdate(@NonNull Context context, @NonNull String file) {
        boolean result = false;
        File f = context.getFileStreamPath(file);

        // if file doesn't exists, just return true

        if (f.exists()) {
            DataInputStream in = null, oldin = null;
            try {
                // reading asset file
                in = new DataInputStream(context.getAssets().open("zdetection/" + file));
                // reading old file
                oldin = new DataInputStream(context.openFileInput(file));

                // skip the leading header bytes
                in.readUnsignedByte();
                in.readUnsignedByte();
                in.readUnsignedByte();
                oldin.readUnsignedByte();
                oldin.readUnsignedByte();
                oldin.readUnsignedByte();

                // skip the next header int
                in.readInt();
                oldin.readInt();

                // The same 4-byte buffer serves both reads. Each value is decoded before the
                // buffer is overwritten.
                byte[] newbytes = new byte[4];// timestamp int
                in.readFully(newbytes);
                int newstamp = ByteBuffer.wrap(newbytes).order(
                        ByteOrder.LITTLE_ENDIAN).getInt();

                oldin.readFully(newbytes);
                int oldts = ByteBuffer.wrap(newbytes).order(
                        ByteOrder.LITTLE_ENDIAN).getInt();
                log("zdb old timestamp : " + oldts);
                log("zdb new timestamp : " + newstamp);
                if (oldts < newstamp) {
                    log("zdb new timestamp is newer, do extract");
                    result = true;
                } else {
                    log("zdb old timestamp is newer, do not extract");
                }

            } catch (Exception e) {
                logEvent(ZLogLevel.DEBUG, "zdb error parsing " + file);
                log("zdb error parsing, do extract");
                result = true;

            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Throwable t) {
                        // nothing
                    }
                }
                if (oldin != null) {
                    try {
                        oldin.close();
                    } catch (Throwable t) {
                        // nothing
                    }
                }
            }
        } else {
            log("zdb no existing zdb.bin, do extract");
            result = true;
        }
        return result;
    }
}
