package com.prinevia.zdetection.api.v1;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.text.TextUtils;

import com.prinevia.config.ConfigController;
import com.prinevia.dangerzone.DangerZoneManager;
import com.prinevia.siteinsight.UrlScanTask;
import com.prinevia.zdetection.api.v1.apprisk.AppRisks;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.api.v1.malware.MalwareScanController;
import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.DetectionInfoProvider;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zips;
import com.prinevia.zlog.ZLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Main interface to interact with ZDetection
 *
 */
public class ZDetection {
    /**
     * The single instance, created lazily by getInstance(). It exists only to hold the danger zone
     * manager.
     */
    private static ZDetection instance;
    /**
     * Created on the first getDangerZoneController call, using the context passed then. Contexts
     * passed on later calls are ignored.
     */
    private DangerZoneManager dangerZoneManager;

    /**
     * Private so that getInstance() is the only way to create the instance.
     */
    private ZDetection() {
    }

    public static void addDetectionStateCallback(DetectionStateCallback detectionStateCallback) {
        ZDetectionInternal.addDetectionStateCallback(detectionStateCallback, true);
    }

    public static void addPermissionRequiredCallback(PermissionRequiredCallback callback) {
        ZDetectionInternal.addPermissionRequiredCallback(callback);
    }

    @Deprecated
    public static void setDeviceId(String deviceId) {
        ZDetectionInternal.setDeviceId(deviceId);
    }

    /**
     * @param licenseKey
     * @param debugLoggingOn
     * @deprecated This setLicenseKey does not log out an existing license before changing licenses.
     * Use {@link ZDetection#changeLicenseKey(Context, byte[])} instead.
     */
    @Deprecated
    public static boolean setLicenseKey(byte[] licenseKey, boolean debugLoggingOn) {
        // Unlike setLicenseKey(Context, byte[]), this does not set the app context and does not
        // log out the current license.
        return ConfigController.setLicenseKey(licenseKey, debugLoggingOn);
    }

    /**
     * <p>This is the key to changing a license externally.</p>
     *
     * <p>This method will validate the proposed license, and if it is valid, it will store the license for the next use of detection. This method logs out any existing license before changing licenses.</p>
     *
     * <p>If there is an existing detection started with an existing license, this method will then log out, and log back in using the new license after logging out.</p>
     *
     * @param context
     * @param licenseKey
     * @return true if the license key was accepted, false otherwise.
     */
    public static boolean changeLicenseKey(final Context context, byte[] licenseKey) {
        // The engine context is set before the key is validated, so it is in place even when the
        // key is rejected.
        setAppContext(context);

        // Only an accepted key reaches the logout and re-login path. A rejected key returns false
        // and leaves the current session as it was.
        if (ZDetection.setLicenseKey(context, licenseKey)) {
            // If detection is neither logged in nor started, the new key is only stored and
            // nothing else runs.
            if (ZDetectionInternal.isLoggedIn() || ZDetectionInternal.isStarted()) {
                // the acceptor in use before the change, compared later with the new one.
                final String originalAcceptor = ZipsStatistics.getStat("STAT_CURRENT_ACCEPTOR");

                // this listener waits for the logout to finish, and then logs back in if a license is set.
                final DetectionStateCallback logoutFinishedCallback = new DetectionStateCallback() {
                    // Waits for a terminal state; every other transition is ignored. The callback
                    // then unregisters itself, so it runs its steps at most once.
                    @Override
                    public void onStateChanged(DetectionState fromState, DetectionState toState) {
                        ZErrorState zErrorState = toState.errorState;

                        // FINISHED LOGGING OUT - CHECK TO SEE WHAT IS NEXT STEP
                        if (zErrorState == ZErrorState.LOGGED_OUT ||
                                zErrorState == ZErrorState.LICENSE_EXPIRED ||
                                zErrorState == ZErrorState.LICENSE_INVALID ||
                                zErrorState == ZErrorState.LICENSE_LIMIT_EXCEEDED ||
                                zErrorState == ZErrorState.AUTH_FAILED ||
                                zErrorState == ZErrorState.LOGIN_CANCELLED) {

                            // remove this logout listener, so we don't check this forever.
                            ZDetectionInternal.removeDetectionStateCallback(this);

                            // Read after logout, so it reflects the new license. TextUtils.equals
                            // treats two nulls as equal, so that case does not reset.
                            final String newAcceptor = ConfigController.getAcceptor();
                            // if the acceptor changed, reset the internal state.
                            if (TextUtils.equals(originalAcceptor, newAcceptor) == false) {
                                // Internal state is cleared only when the acceptor changed.
                                // Keeping the same acceptor keeps the existing state.
                                ZDetectionInternal.reset();
                            }

                            // if there is a license in place, automatically start logging in.
                            if (ConfigController.hasLicense()) {
                                // Re-login happens only if a license is still stored once logout
                                // ends.
                                ZDetectionInternal.queueAutoLoginPath(context);
                            }
                        }

                    }


                };

                // this is where the LOGOUT process is invoked
                if (ZDetectionInternal.isLoggedIn()) {
                    // on next callback, finish setting the license
                    ZDetectionInternal.addDetectionStateCallback(logoutFinishedCallback, false);

                    // logout
                    ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "\tchangeLicenseKey invoked");

                    // The callback was registered just above this call so it is already listening
                    // when logout produces its state change.
                    ZDetectionInternal.logout(context);
                } else {
                    // not logged in, so there is no logout to wait for.
                    ZDetectionInternal.addDetectionStateCallback(logoutFinishedCallback, true);
                }
            }
            // Returns as soon as the key is accepted. The logout and re-login continue
            // asynchronously after this.
            return true;
        }
        return false;
    }

    /**
     * Checks the different device integrity flags rooted and debugged.
     * When a callback is given, the checks run within a background thread and the
     * {@link DeviceCheckCallback} is notified when they are finished.
     *
     * @param context
     */
    public static void checkDeviceIntegrity(final Context context, final DeviceCheckCallback callback) {
        // On an emulator no check runs and the callback is never notified.
        if (isEmulator(context)) {
            ZLog.i("Device is emulator, ignoring");
            return;
        }
        if (callback != null) {
             // A new plain thread is started per call, so onCompleted runs on that thread and not
             // on the main thread.
             new Thread(new Runnable() {
                 @Override
                 public void run() {
                     ZDetectionInternal.checkDeviceIntegrity(context, true);
                     callback.onCompleted(); // notify the callback
                 }
             }).start();
        } else {
            // With no callback, the checks are started from the caller's thread.
            ZDetectionInternal.checkDeviceIntegrity(context, false);
        }
    }

    public static ZDetectionTester createZDetectionTester() {
        return new ZDetectionTester();
    }

    /**
     * Run detection for ALL Threats
     *
     * @param context
     * @param zIAPCallback
     */
    public static void detectAllThreats(Context context, ThreatCallback zIAPCallback) {
        // Unlike the other detect methods, this one does not skip emulators.
        ZDetectionInternal.startDetection(context, zIAPCallback);
    }

    /**
     * Detects threats of critical severity
     *
     * @param context
     * @param zIAPCallback
     */
    public static void detectCriticalThreats(Context context, ThreatCallback zIAPCallback) {
        if (isEmulator(context)) {
            ZLog.i("Device is emulator, ignoring");
            return;
        }
        // Limited to threats of CRITICAL severity.
        ZDetectionInternal.startDetection(context, ThreatSeverity.CRITICAL, zIAPCallback);
    }

    /**
     * Detects device compromised
     * <p>
     * This API performs the following:
     * DEVICE_ROOTED
     * RUNNING_AS_ROOT
     * SYSTEM_TAMPERING
     * STAGEFRIGHT_EXPLOIT
     *
     * @param context
     * @param callback
     */
    public static void detectDeviceCompromised(Context context, ThreatCallback callback) {
        if (isEmulator(context)) {
            ZLog.i("Device is emulator, ignoring");
            return;
        }
        // Each type is started separately with the same callback, in this order.
        ZDetectionInternal.startDetection(context, ThreatType.DEVICE_ROOTED, callback);
        ZDetectionInternal.startDetection(context, ThreatType.RUNNING_AS_ROOT, callback);
        ZDetectionInternal.startDetection(context, ThreatType.SYSTEM_TAMPERING, callback);
        ZDetectionInternal.startDetection(context, ThreatType.STAGEFRIGHT_EXPLOIT, callback);

    }

    /**
     * Detects potential malicious apps
     * <p>
     * This API performs the following:
     * APK_SUSPECTED
     * SUSPICIOUS_IPA
     *
     * @param context
     * @param callback
     */
    public static void detectMaliciousApp(Context context, ThreatCallback callback) {
        if (isEmulator(context)) {
            ZLog.i("Device is emulator, ignoring");
            return;
        }
        // Two separate detections share one callback.
        ZDetectionInternal.startDetection(context, ThreatType.APK_SUSPECTED, callback);
        ZDetectionInternal.startDetection(context, ThreatType.SUSPICIOUS_IPA, callback);
    }

    /**
     * Detects suspicious network
     * <p>
     * This API performs the following:
     * SSL Strip
     * ROGUE_ACCESS_POINT
     * ICMP_REDIR_MITM
     * ARP MITM
     *
     * @param context
     * @param callback
     */
    public static void detectRogueNetwork(Context context, ThreatCallback callback) {
        if (isEmulator(context)) {
            ZLog.i("Device is emulator, ignoring");
            return;
        }
        // Four separate detections share one callback.
        ZDetectionInternal.startDetection(context, ThreatType.SSL_STRIP, callback);
        ZDetectionInternal.startDetection(context, ThreatType.ROGUE_ACCESS_POINT, callback);
        ZDetectionInternal.startDetection(context, ThreatType.ICMP_REDIR_MITM, callback);
        ZDetectionInternal.startDetection(context, ThreatType.ARP_MITM, callback);

    }

    /**
     * Detects suspicious network and certificates.
     * <p>
     * This API performs the following:
     * SSL MITM
     *
     * @param context
     * @param callback
     */
    public static void detectRogueSSLCert(Context context, ThreatCallback callback) {
        if (isEmulator(context)) {
            ZLog.i("Device is emulator, ignoring");
            return;
        }
        ZDetectionInternal.startDetection(context, ThreatType.SSL_MITM, callback);
    }

    /**
     * Access to the AppRisk module to check applications installed or not.
     *
     * @param context
     * @return
     */
    public static AppRisks getAppRisks(Context context) {
        return ZDetectionInternal.getAppRiskManager(context);
    }

    /**
     * Returns the Danger Zone controller which can be used to take actions over each danger zone.
     * The controller is created on first use.
     *
     * @param appContext
     * @return
     */
    public static DangerZoneController getDangerZoneController(Context appContext) {
        // First use wins: the manager keeps the context from the first call.
        if (getInstance().dangerZoneManager == null) {
            getInstance().dangerZoneManager = new DangerZoneManager(appContext);
        }
        return getInstance().dangerZoneManager;
    }

    /**
     * @param context to get the detection info.
     * @return {@link ZDetectionInfo} object with information about the current detection.
     */
    public static ZDetectionInfo getDetectionDetailedInfo(Context context) {
        // Throws until an app context has been set, for example through setAppContext or
        // setLicenseKey, and also throws on a null context.
        if (ZDetectionInternal.getAppContext() == null || context == null) {
            throw new IllegalArgumentException("Detection engine is not initialized or context is invalid.");
        }
        return new DetectionInfoProvider(context);
    }

    private static ZDetection getInstance() {
        // Created on the first call; every later call returns the same object.
        if (instance == null) {
            instance = new ZDetection();
        }
        return instance;
    }

    /**
     * Returns the stored log entries
     *
     * @return
     */
    public static List<ZLogEntry> getLogs(Context context) {
        return ZDetectionInternal.getLogs(context);
    }

    /**
     * Gets privacy score based on a local apk/ipa path.
     *
     * @param filePath
     * @return the privacy score, or -1 if the file does not exist
     */
    public static int getPrivacyScore(String filePath) {
        // A missing file returns -1 without calling Zips. A null path throws NullPointerException
        // from the File constructor.
        if (new File(filePath).exists()) {
            return Zips.getPrivacyScoreApk(filePath);
        }
        return -1;

    }

    /**
     * @return a string with the format [API Version] . [SDK Version] . [Build Number] + "-" + [Build Variant]
     */
    public static String getSdkVersion() {
        // Fixed string; this yields "4.15.0.11525-Multi".
        return "4" + "." + "15.0" + "." + "11525" + "-" + "Multi";
    }

    /** Initializes the detection engine with the current configuration.
     * @param context
     */
    public static void initialize(Context context){
        // Uses the configuration currently held, so setConfiguration must be called first for new
        // values to apply.
        ZDetectionInternal.init(context, ZDetectionInternal.getConfiguration());
    }

    /**
     * Performs a check if the app is tampered or not.
     *
     * @param context
     * @return
     */
    public static boolean isAppTampered(Context context) {
        // The virtualization check runs before the native query. Only a native result of 1 counts
        // as tampered.
        ZDetectionInternal.checkVirtualization(context);
        return Zips.isAppTampered() == 1;
    }

    public static boolean isDebugged(Context context) {
        // A missing setting defaults to 0, which counts as not enabled.
        boolean isADBEnabled = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Global.ADB_ENABLED, 0) == 1;
        // Non-short-circuit OR, so every check runs, including the debugger query.
        // Generic-emulator build properties also make this return true.
        return isADBEnabled
                | Build.FINGERPRINT.startsWith("generic")
                | "google_sdk".equals(Build.PRODUCT)
                | "goldfish".equals(Build.HARDWARE)
                | Debug.isDebuggerConnected();
    }

    /**
     * Uses a basic check to detect if it is running on an emulator
     *
     * @param context
     * @return true if the device is likely an emulator, false otherwise
     */
    public static boolean isEmulator(Context context) {
        // Every public detect and check method that skips emulators relies on this result.
        return ZDetectionInternal.isEmulator(context);
    }

    /**
     * Checks if the device is rooted/jailbreaked.
     *
     * @param context
     * @return
     */
    public static boolean isRootedOrJailbroken(Context context) {
        // Classifiers are extracted before the native query. Only a result of 1 counts as rooted.
        ZDetectionInternal.extractClassifiers(context);
        return Zips.isRootedOrJailbroken() == 1;
    }

    public static void removeDetectionStateCallback(DetectionStateCallback detectionStateCallback) {
        ZDetectionInternal.removeDetectionStateCallback(detectionStateCallback);
    }

    /**
     * @param context
     * @return An array with installed app identifiers with known Malware
     */
    public static String[] runQuickMalwareScan(Context context) {
        return ZDetectionInternal.runQuickMalwareScan(context);
    }

    /**
     * Scan a single url
     *
     * @param url
     * @param followRedirections
     * @param callback
     */
    public static void scanUrl(String url, boolean followRedirections, UrlScanResultIF callback) {
        // A null or empty url is dropped silently and the callback is never invoked.
        if (!TextUtils.isEmpty(url)) {
            List<String> urlList = new ArrayList<>();
            urlList.add(url);
            // Runs on the shared thread pool, so several scans can run in parallel.
            UrlScanTask task = new UrlScanTask(urlList, callback, false);
            task.setFollowRedirects(followRedirections);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Scans a list of urls.
     *
     * @param urls               A list of url's to be scanned.
     * @param followRedirections
     * @param callback           The object to be invoked with the result.
     */
    public static void scanUrls(List<String> urls, boolean followRedirections, UrlScanResultIF callback) {
        // A null or empty list is dropped silently and the callback is never invoked.
        if (urls != null && urls.size() > 0) {
            UrlScanTask task = new UrlScanTask(urls, callback, false);
            task.setFollowRedirects(followRedirections);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Passes the context to the engine.
     *
     * @param context
     */
    public static void setAppContext(Context context) {
        ZDetectionInternal.setAppContext(context);
    }

    /** Allows to remove or add the callback triggered when the app goes to background or foreground.
     *
     * @param context
     * @param backgroundModeOn
     */
    public static void setBackgroundMode(Context context, boolean backgroundModeOn) {
        ZDetectionInternal.setBackgroundMode(context, backgroundModeOn);
    }

    /** Allows to provide a {@link ZiapDetectionConfiguration} object whose values might modify the behaviour of the detection engine.
     */
    public static void setConfiguration(ZiapDetectionConfiguration ziapDetectionConfiguration){
        ZDetectionInternal.setConfiguration(ziapDetectionConfiguration);
    }

    /**
     * @param customTagJSONArray
     * @param extraTagJSONArray
     * @deprecated Optional custom JSON blobs of tags to be sent with the detection result.
     * <p>
     * Using setTrackingIds is now preferred.
     */
    @Deprecated
    public static void setCustomTags(String customTagJSONArray, String extraTagJSONArray) {
        ZDetectionInternal.setTrackingIds(customTagJSONArray, extraTagJSONArray);
    }

    public static void setMdmId(String mdmId) {
        ZDetectionInternal.setMdmId(mdmId);
    }

    /** Trims both strings to 128 characters
     * before setting them as tracking IDs.
     * @param dynamicIdToTrackDetection
     * @param staticIdToTrackDetection
     * @see ZDetection#setSafeTrackingIds(String, String)
     */
    @Deprecated
    public static void setTrackingIds(String dynamicIdToTrackDetection, String staticIdToTrackDetection) {
        // Null arguments throw NullPointerException. A 200-character id keeps its first 128
        // characters; a 50-character id is kept whole.
        int maxLength = dynamicIdToTrackDetection.length() > 128 ? 128 : dynamicIdToTrackDetection.length();
        int maxLengthStatic = staticIdToTrackDetection.length() > 128 ? 128 : staticIdToTrackDetection.length();
        ZDetectionInternal.setTrackingIds(dynamicIdToTrackDetection.substring(0, maxLength), staticIdToTrackDetection.substring(0, maxLengthStatic));
    }

    public static void setLogLevel(Context context, ZLogLevel level) {
        ZDetectionInternal.setLogLevel(context, level);
    }

    /**
     * @param dynamicIdToTrackDetection
     * @param staticIdToTrackDetection
     * @return true if the set went successfully, false otherwise.
     */
    public static boolean setSafeTrackingIds(String dynamicIdToTrackDetection, String staticIdToTrackDetection) {
        // No trimming is done here. Success is whatever the engine reports.
        return ZDetectionInternal.setTrackingIds(dynamicIdToTrackDetection, staticIdToTrackDetection);
    }

    public static void shutdownZIAPEngine() {
        // Same call as stopDetecting(), but with the flag set to true.
        ZDetectionInternal.stopAllDetection(true);
    }

    /**
     * @param callerContext
     * @return always true
     */
    public static boolean isZDetectionAvailable(Context callerContext) {
        // Ignores the context and always returns true.
        return true;
    }

    public static void startDetecting(Context context) {
        ZDetectionInternal.startNativeDetection(context);
    }

    /**
     * Scans the device for malware using local signatures and cloud based in case the appId signature was not found locally.
     *
     * @param appContext       The Application Context
     * @param malwareScanCallback
     * @return the {@link MalwareScanController} of the started scan.
     */
    public static MalwareScanController startMalwareScan(final Context appContext, final MalwareScanCallback malwareScanCallback) {
        // Defaults to local and server analysis, without full scan mode.
        return startMalwareScan(appContext, ScanType.LOCAL_AND_SERVER, malwareScanCallback, false);
    }
    
    /**
     * Scans the device for malware using local signatures and cloud based in case the appId signature was not found locally.
     *
     * @param appContext       The Application Context
     * @param scanType         Determines if the found patterns should be analyzed on the cloud or not.
     * @param malwareScanCallback
     * @return the {@link MalwareScanController} of the started scan.
     */
    public static MalwareScanController startMalwareScan(final Context appContext,
                                                         ScanType scanType,
                                                         final MalwareScanCallback malwareScanCallback) {
        return startMalwareScan(appContext, scanType, malwareScanCallback, false);
    }

    /**
     * Scans the device for malware using local signatures and cloud based in case the appId signature was not found locally.
     *
     * @param appContext       The Application Context
     * @param scanType         Determines if the found patterns should be analyzed on the cloud or not.
     * @param callback
     * @param fullScanMode     Specify true to indicate that you are doing a full scan.
     * @return the {@link MalwareScanController} of the started scan.
     */
    public static MalwareScanController startMalwareScan(final Context appContext,
                                                         ScanType scanType,
                                                         final MalwareScanCallback callback,
                                                         boolean fullScanMode) {
        MalwareScanController controllerHandler = ZDetectionInternal.startMalwareScan(
                appContext, callback, null, scanType, !fullScanMode);
        return controllerHandler;
    }

    /**
     * Stops all detection.
     */
    public static void stopDetecting() {
        ZDetectionInternal.stopAllDetection(false);
    }

    /**
     * Stops the detection for the given callback.
     *
     * @param zIAPCallback
     */
    public static void stopDetecting(ThreatCallback zIAPCallback) {
        ZDetectionInternal.stopDetection(zIAPCallback);
    }

    /**
     * Sets the app context and stores the license key.
     *
     * @param context
     * @return true if the license key was accepted, false otherwise.
     */
    public static boolean setLicenseKey(Context context, byte[] key) {
        // The context is set before the key is stored.
        ZDetection.setAppContext(context);
        return ConfigController.setLicenseKey(context, key);
    }
}
