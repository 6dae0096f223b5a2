/*
 * Runs the embedded threat-detection SDK inside the VPN service and feeds its phishing alerts and
 * status back to the app. The constructor calls initMTD. Once per process, guarded by a static
 * flag, initMTD checks the license, initializes ZDetection, configures ZProtect with phishing
 * blocking, attaches callbacks, reads detail info and creates a ZVpnApi. startMTD then hands the
 * API the tunnel's file descriptor, initMTDSocket shares it with a socket, and stopMTD tears
 * everything down and clears the flag. Status, detail info and the configuration-problem flag are
 * static, so every instance and the static helpers see the same values.
 */
package com.elrero.centaur.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.elrero.common.MiLog;
import com.elrero.common.utils.InstallInfo;
import com.elrero.common.utils.UtilHelper;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.ZDetectionInfo;
import com.prinevia.zdetection.api.v1.ZLogEntry;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.api.v1.siteinsight.PhishingAlertCallback;
import com.prinevia.zdetection.service.ZVpnApi;
import com.prinevia.zprotect.ZProtect;
import com.prinevia.zprotect.ZProtectConfig;
import com.prinevia.zprotect.ZProtectStatus;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class MIMTDManager {

    /**
     * Asset loaded by initMTD as the page shown for a blocked site; if it cannot be read, a string
     * resource is used instead.
     */
    private static final String PHISHING_PAGE_FILE_NAME = "phishing_page.html";
    private static final String CHANNEL_ID = "phishing alert";
    private static final String CHANNEL_NAME = "Tunnel Anti-Phishing";
    /**
     * Given to the alert builder as its channel id, but the later setChannelId(CHANNEL_ID) call
     * replaces it, so alerts are posted on CHANNEL_ID.
     */
    private static final String NOTIFICATION_ID = "com.elrero.tunnel.phishing";
    /**
     * Pre-incremented in sendPhishingAlert and added to the tunnel notification's id, so no alert
     * takes the tunnel's id. Each alert gets a new id and never replaces an earlier one. It is not
     * synchronized.
     */
    private static int phishingAlertId = 0;

    private static final String TAG = "MIMTDManager";
    /**
     * Last detail info stored by updateMTDDetailInfo; it stays null until one read succeeds, and
     * initMTD checks it to decide on a tunnel restart.
     */
    private static ZDetectionInfo mtdInfo;
    private ZProtect zProtect;
    /**
     * Created by initMTD and set to null by stopMTD; startMTD, initMTDSocket and getStats all
     * depend on it being set.
     */
    public ZVpnApi zvpnApi;
    /**
     * Set only on the exception and invalid-license paths; a missing license raises the problem
     * flag without setting this, so getErrorMessage can return null or an older message.
     */
    private static String mtdConfigProblemMessage;
    /**
     * Raised by a missing or invalid license or by any exception in init, license change or stop,
     * and reset to false only at the start of initMTD; checkStatus and isActive read it.
     */
    private static boolean mtdConfigProblem;
    /**
     * One shared object that both SDK callbacks update in place.
     */
    private static MTDStatus mtdStatus = new MTDStatus();
    /**
     * Makes a second initMTD return early until stopMTD clears it in its finally block.
     */
    private static AtomicBoolean mtdInitialized = new AtomicBoolean(false);
    /**
     * Used only to number log lines; initMTD and changeLicenseKey both reset it to zero, so the
     * numbers restart during init.
     */
    private static AtomicLong sequenceId = new AtomicLong(0);
    private AtomicReference<ParcelFileDescriptor[]> mtdProtectDirectInterface = new AtomicReference<>();
    private MIVpnService vpnService;
    private TrackBlockedSites trackSites;

    private static final String MTD_PREFS = "MTD_PREFS";
    /**
     * Key under which saveMTDLog keeps the time, in milliseconds, of the newest SDK log entry it
     * has already written.
     */
    private static final String MTD_LOG_LAST = "MTD_LOG_LAST";

    /**
     * Registered in initMTD and removed in stopMTD; it sends the activity only the message id with
     * empty texts, while the protect callback also sends the status string.
     */
    private DetectionStateCallback detectionStateCallback = (oldState, newState) -> {
        mtdStatus.setDetectionState(newState);
        if (vpnService != null) {
            vpnService.sendMessageToActivity(R.string.mtd_msg_status, "", "", Constants.MSG_UPDATE_MTD_STATUS);
        }

        MiLog.d(TAG, "detection status callback " + mtdStatus.toString());
    };

    private ZProtectStatus.ZProtectStatusCallback protectStatusCallback =
        new ZProtectStatus.ZProtectStatusCallback() {
            @Override
            public void onStatusChange(ZProtectStatus status) {
                mtdStatus.setMtdProtectStatus(status);
                if (vpnService != null) {
                    vpnService.sendMessageToActivity(R.string.mtd_msg_status,
                        mtdStatus.toString(), "", Constants.MSG_UPDATE_MTD_STATUS);
                }
                MiLog.d(TAG, "zprotect status callback " + mtdStatus.toString());
            }
        };

    /**
     * Always logs the URL, but posts a user notification only while the service is set and
     * blocked-site tracking is off.
     */
    private PhishingAlertCallback phishingAlertCallback = new PhishingAlertCallback() {
        @Override
        public void onPhishingAlert(String url) {
            MiLog.e(TAG, "PhishingAlert: " + url);
            if (vpnService != null && !GlobalState.track_ap_urls) {
                sendPhishingAlert(R.string.mtd_anti_phishing_alert, url, vpnService);
            }
        }
    };

    /**
     * Init errors are caught and logged, so the constructor does not throw from these steps; an
     * exception before TrackBlockedSites is built leaves trackSites null.
     */
    public MIMTDManager(MIVpnService service, VpnConfiguration vpnConfiguration) {
        vpnService = service;

        try {
            // init embedded SDK here
            initMTD(vpnService.getApplicationContext(), vpnConfiguration);
            long seq = sequenceId.incrementAndGet();
            MiLog.i(TAG, "MTD [" + seq + "] ProtectDirect tunnel service");

            // Runs even when initMTD returned early because MTD is disabled or was already
            // initialized.
            ZDetection.setLogLevel(vpnService.getApplicationContext(), ZLogLevel.DEBUG);

            // track blocked sites
            trackSites = new TrackBlockedSites(vpnService.getApplicationContext());
            if (GlobalState.track_ap_urls) {
                trackSites.startTracking();
            }
        } catch (Exception ex) {
            MiLog.d(TAG, "MTD init exception +" + ex);
        }
    }

    /**
     * Copies the current API reference, so a call before initMTD created it, or after stopMTD,
     * gives the socket null.
     */
    public void initMTDSocket(MtdTunnelSocketImpl socket) {
        long seq = sequenceId.incrementAndGet();
        MiLog.i(TAG, "MTD [" + seq + "] initialize MTD socket");
        socket.zvpnApi = zvpnApi;
    }

    /**
     * Returns false without touching the tunnel when this instance has no API; this includes a
     * second instance built while the static flag was still set, because its initMTD skips
     * creating one.
     */
    public boolean startMTD() {
        long seq = sequenceId.incrementAndGet();
        MiLog.i(TAG, "MTD [" + seq + "] start MTD API");
        if (zvpnApi == null) {
            return false;
        }

        zvpnApi.onCreate(vpnService.getOsTunFD());

        return true;
    }

    public TrackBlockedSites getTrackSites() {
        return trackSites;
    }

    public final String getErrorMessage() {
        return mtdConfigProblemMessage;
    }

    /**
     * Returns the live shared object, not a copy, so the callbacks keep changing what callers
     * hold.
     */
    public static synchronized MTDStatus getMtdStatus() {
        return mtdStatus;
    }

    @NonNull
    public SC.StatusCode checkStatus() {
        if (mtdConfigProblem) {
            MiLog.v(TAG, "mtdConfigProblem is true");
            return SC.StatusCode.ERR_MTD_ERROR;
        }

        return SC.StatusCode.OK;
    }

    /**
     * @return is active mode of mtd
     */
    public boolean isActive() {
        // A null protect status or null phishing status counts as active; only the problem flag or
        // a phishing status that explicitly reports inactive gives false.
        if (mtdConfigProblem) {
            MiLog.v(TAG, "mtdConfigProblem is true");
            return false;
        }

        if (mtdStatus.getMtdProtectStatus() != null &&
            mtdStatus.getMtdProtectStatus().getPhishingStatus() != null &&
            !mtdStatus.getMtdProtectStatus().getPhishingStatus().isPhishingActive()) {
            MiLog.i(TAG, "anti-phishing is not detecting");
            return false;
        }

        return true;
    }

    protected void initMTD(Context context, VpnConfiguration vpnConfiguration) {
        if (!GlobalState.mtdEnabled) {
            MiLog.i(TAG, "MTD is not enabled");
            return;
        }

        if (mtdInitialized.get()) {
            MiLog.v(TAG, "MTD is already started");
            return;
        }

        // Cleared before the license check, so a retry after a failed init can succeed; the checks
        // below may raise it again.
        mtdConfigProblem = false;

        try {
            sequenceId.set(0);

            if (vpnConfiguration.getMTDLicense() == null) {
                MiLog.e(TAG, "no MTD License");
                mtdConfigProblem = true;
                return;
            }

            long seq = sequenceId.incrementAndGet();
            MiLog.i(TAG, "MTD [" + seq + "] initialize MTD");

            // Registered before initialize so the callback is in place before the detection
            // library starts.
            ZDetection.addDetectionStateCallback(detectionStateCallback);

            // A license failure here sets the problem flag but returns normally, and initMTD goes
            // on initializing.
            changeLicenseKey(context, vpnConfiguration);

            // Initialize the detection library to perform detection
            ZDetection.initialize(context);

            zProtect = new ZProtect();

            VpnConfiguration config = vpnConfiguration.getTaggedConfiguration(VpnConfiguration.TAG_MTD);
            config.setSDKVersion(ZDetection.getSdkVersion());
            MiLog.i(TAG, "ZProtect version " + config.getSDKVersion());
            // Starts from the SDK's current values and turns on phishing protection only.
            ZProtectConfig zProtectConfig = ZProtectConfig.createConfigWithCurrentValues();
            zProtectConfig.setPhishing(true);

            try {
                String html = UtilHelper.loadTextFileFromAssets(context, PHISHING_PAGE_FILE_NAME);
                zProtectConfig.setBlockedHtmlPage(html);
            } catch (IOException e) {
                MiLog.e(TAG, "Failed to load phishing page: " + e);
                zProtectConfig.setBlockedHtmlPage(
                        context.getResources().getString(R.string.html_anti_phishing_alert));
            }
            // The configuration is applied before the callbacks are attached below.
            zProtect.updateConfiguration(zProtectConfig);


            // set handlers
            seq = sequenceId.incrementAndGet();
            MiLog.d(TAG, "MTD [" + seq + "] set callbacks");
            zProtect.setPhishingAlertCallback(phishingAlertCallback);
            zProtect.addZProtectStatusChangeListener(protectStatusCallback);

            // Set only after all callbacks are attached; from here on, stopMTD will do the full
            // teardown.
            mtdInitialized.set(true);

            // get detail info through this
            updateMTDDetailInfo(context);

            // No detail info, phishing DB revision or date yet: the service restarts the tunnel on
            // its next check so the state is read again.
            if (mtdInfo == null || mtdInfo.phishingDBRevisionNumber() == null || mtdInfo.phishingDBDate() == null) {
                MiLog.d(TAG, "MTD state is not ready, will retry next check");
                vpnService.setRestartTunnelNextCheck(true);
            }

            // create and configure the ZVPN API instance
            zvpnApi = new ZVpnApi(vpnService);
            // Set before startMTD passes the tunnel descriptor to this API.
            zvpnApi.setVpnUseSendPacketAPI(true);

            // Writes the SDK log entries produced so far, including those from this
            // initialization.
            saveMTDLog(context);
        } catch (Exception ex) {
            long seq = sequenceId.get();
            MiLog.e(TAG, "MTD [" + seq + "] error : " + ex.getMessage());
            mtdConfigProblemMessage = ex.getMessage();
            mtdConfigProblem = true;
        }
    }

    /**
     * Sets the device id before the license, and reports a rejected license through the problem
     * flag and message instead of throwing.
     */
    public void changeLicenseKey(Context context, VpnConfiguration vpnConfiguration) {
        try {
            long seq = sequenceId.incrementAndGet();
            MiLog.i(TAG, "MTD [" + seq + "] set MTD license");

            // Resets right after logging, so the numbers restart. For example, initMTD logs "[1]
            // initialize MTD", this method logs "[2] set MTD license", and the next line in
            // initMTD logs "[1] set callbacks".
            sequenceId.set(0);

            if (vpnConfiguration.getMTDLicense() == null) {
                MiLog.e(TAG, "no MTD License");
                mtdConfigProblem = true;
                return;
            }


            // Assign the device id
            ZDetection.setMdmId(vpnConfiguration.getMTDDeviceUUID());

            // Update the license
            if (!ZDetection.changeLicenseKey(context, vpnConfiguration.getMTDLicense().getBytes("UTF-8"))) {
                // If the return value is false an invalid license was received
                seq = sequenceId.get();
                MiLog.e(TAG, "MTD [" + seq + "] invalid license");

                mtdConfigProblemMessage = "invalid license";
                mtdConfigProblem = true;
                return;
            }

            MiLog.d(TAG, "license set");
        } catch (Exception ex) {
            long seq = sequenceId.get();
            MiLog.e(TAG, "MTD [" + seq + "] error : " + ex.getMessage());
            mtdConfigProblemMessage = ex.getMessage();
            mtdConfigProblem = true;
        }
    }

    /**
     * Does nothing unless initialized. The order is: stop tracking, drop ZProtect, destroy the
     * ZVpnApi, remove the state callback, stop detecting, then shut down the engine. The finally
     * block clears the flag even when a step throws, so the next initMTD runs in full.
     */
    public void stopMTD() {
        try {
            // on shutdown stop detecting and shut down the detection engine
            if (mtdInitialized.get()) {
                trackSites.stopTracking();
                MiLog.i(TAG, "stopping MTD");
                if (zProtect != null) {
                    zProtect = null;
                }
                if (zvpnApi != null) {
                    zvpnApi.onDestroy();
                    zvpnApi = null;
                }
                ZDetection.removeDetectionStateCallback(detectionStateCallback);
                ZDetection.stopDetecting();
                MiLog.i(TAG, "shutdown MTD engine");
                ZDetection.shutdownZIAPEngine();
            }
        } catch (Exception ex) {
            long seq = sequenceId.get();
            MiLog.e(TAG, "MTD [" + seq + "] error : " + ex.getMessage());
            mtdConfigProblemMessage = ex.getMessage();
            mtdConfigProblem = true;
        } finally {
            mtdInitialized.set(false);
        }
    }

    /**
     * Stores into the static mtdInfo only on success; an IllegalArgumentException returns null and
     * leaves the earlier value in place, and other exceptions reach the caller.
     */
    @Nullable
    public static ZDetectionInfo updateMTDDetailInfo(@NonNull Context context) {
        try {
            mtdInfo = ZDetection.getDetectionDetailedInfo(context);
            MiLog.i(TAG, "MTD Details:" + mtdInfoToString(mtdInfo));

            return mtdInfo;
        } catch (IllegalArgumentException ex) {
            MiLog.i(TAG, "getDetectionDetailedInfo failed " + ex);
        }
        return null;
    }

    /**
     * update the mtd details of the vpn configuration
     *
     * @param context the context
     * @param vpnConfiguration the vpn configuration
     * @return true if mtd is configured otherwise false
     */
    public static boolean updateMtdDetails(@NonNull Context context, @NonNull VpnConfiguration vpnConfiguration) {
        // The configuration's MTD details are reset whenever MTD is off or no detail info can be
        // read, so stale values are not kept.
        if (!AppConfigManager.isMTD()) {
            vpnConfiguration.resetMTDDetails();
            return false;
        }

        // This local holds the same object that updateMTDDetailInfo has just stored in the static
        // field.
        ZDetectionInfo mtdInfo = updateMTDDetailInfo(context);
        if (mtdInfo == null) {
            vpnConfiguration.resetMTDDetails();
            return false;
        }

        VpnConfiguration config = vpnConfiguration.getTaggedConfiguration(VpnConfiguration.TAG_MTD);
        // embedded SDK version
        config.setSDKVersion(ZDetection.getSdkVersion());

        config.setServerName(mtdInfo.serverName());
        config.setCustomerName(mtdInfo.customerName());
        config.setThreatPolicyDate(mtdInfo.threatPolicyDate());
        config.setPrivacyPolicyDate(mtdInfo.privacyPolicyDate());
        config.setZ9DownloadDate(mtdInfo.z9DownloadDate());
        config.setMdmID(mtdInfo.deviceID());

        // anti-phishing
        config.setWhitelistCertsDate(mtdInfo.whitelistCertsDate());
        config.setPhishingDBDate(mtdInfo.phishingDBDate());
        config.setPhishingDBRevisionNumber(mtdInfo.phishingDBRevisionNumber());
        config.setAccessPointDownloadDate(mtdInfo.accessPointDownloadDate());
        config.setPhishingClassifierDownloadDate(mtdInfo.phishingClassifierDownloadDate());
        config.setPhishingClassifierEnabled(mtdInfo.phishingClassifierEnabled());
        config.setPhishingThreshold(mtdInfo.phishingThreshold());

        long dbSize = getMTDDBSize();
        config.setMTDSize(dbSize);

        return true;
    }

    /**
     * Shows the license only as present or absent, based on whether license() is empty.
     */
    private static String mtdInfoToString(@Nullable ZDetectionInfo mtdInfo) {
        if (mtdInfo == null)
            return "";
        return "\nserverName:" + mtdInfo.serverName() +
            "\ncustomerName:" + mtdInfo.customerName() +
            "\nthreatPolicyDate:" + mtdInfo.threatPolicyDate() +
            "\nprivacyPolicyDate:" + mtdInfo.privacyPolicyDate() +
            "\nz9DownloadDate:" + mtdInfo.z9DownloadDate() +
            "\ndeviceID:" + mtdInfo.deviceID() +
            "\nmdmID:" + mtdInfo.mdmID() +
            "\nlicense:" + ((mtdInfo.license().isEmpty()) ? "no license"
                                                          : "license is available") +

            // anti-phishing
            "\nwhitelistCertsDate:" + mtdInfo.whitelistCertsDate() +
            "\nphishingDBDate:" + mtdInfo.phishingDBDate() +
            "\nphishingDBRevisionNumber:" + mtdInfo.phishingDBRevisionNumber() +
            "\naccessPointDownloadDate:" + mtdInfo.accessPointDownloadDate() +
            "\nphishingClassifierDownloadDate:" + mtdInfo.phishingClassifierDownloadDate() +
            "\nphishingClassifierEnabled:" + mtdInfo.phishingClassifierEnabled() +
            "\nphishingThreshold:" + mtdInfo.phishingThreshold();
    }

    /**
     * send a notification when an URL is
     * marked as being a phishing url.
     *
     * @param titleRes id of the notification's title
     * @param url    user visited phishing URL
     * @param context input context
     */
    public static void sendPhishingAlert(int titleRes, String url, @NonNull Context context) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext(), NOTIFICATION_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(titleRes))
            .setContentText(url)
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(url))
            .setChannelId(CHANNEL_ID)
            .setDefaults(Notification.DEFAULT_ALL)
            .setPriority(Notification.PRIORITY_MAX);

        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later, the channel is created on every alert; re-creating an existing
        // channel id is allowed by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationMgr.createNotificationChannel(notificationChannel);
        }

        // MINotification.NOTIFICATION_ID is 1, so the first alert uses id 2, the second id 3, and
        // so on.
        notificationMgr.notify(MINotification.NOTIFICATION_ID + ++phishingAlertId, mBuilder.build());
    }

    /**
     * get size of MTD db files, in bytes
     *
     * @return size of MTD db files
     */
    public static long getMTDDBSize() {
        // Adds only readable, top-level regular files and does not go into subdirectories; a
        // missing directory or any exception gives 0.
        try {
            File file = InstallInfo.getFilesPath();
            if (!file.exists()) {
                MiLog.i(TAG, "MTD stats: mtd files not available");
                return 0;
            }

            long total = 0;
            MiLog.i(TAG, "MTD stats: " + file.getCanonicalPath());
            File files[] = file.listFiles();
            for (File f1 : files) {
                if (f1.exists() && f1.canRead() && !f1.isDirectory()) {
                    total += f1.length();
                    // The format "%,15d" right-aligns each size in 15 characters with grouping
                    // separators, for example "         12,345".
                    MiLog.v(TAG, "MTD stats: " + String.format("  %,15d %s", f1.length(), f1.getName()));
                }
            }
            MiLog.i(TAG, String.format("MTD stats:  Total:  %,d", total));
            return total;
        } catch (Exception ex) {
            MiLog.e(TAG, ex.getMessage());
            return 0;
        }
    }

    /**
     * get all logs
     *
     * @return ZLogEntry list
     */
    public static List<ZLogEntry> getLogs(@NonNull Context context) {
        return ZDetection.getLogs(context);
    }


    /**
     * Logs only the entries newer than the saved time, then saves the newest time. Index 0 is
     * taken as the newest, and the list is walked from the end so the oldest entries are written
     * first. For example, with a saved 1000 and entry times [3000, 2000, 1000], it writes 2000
     * then 3000 and saves 3000. An empty list returns early, and any exception is silently
     * ignored.
     */
    public static void saveMTDLog(@NonNull Context context) {
        if (!AppConfigManager.isMTD())
            return;
        // log MTD entries added since the last save
        try {
            List<ZLogEntry> zlogs;
            zlogs = ZDetection.getLogs(context);
            if (zlogs.size() == 0)
                return;

            SharedPreferences sharedPreferences = context.getSharedPreferences(MTD_PREFS, Context.MODE_PRIVATE);

            long checkLastLog = sharedPreferences.getLong(MTD_LOG_LAST, 0);
            MiLog.v(TAG, "ZLog last entry " + checkLastLog);
            ZLogEntry latest = zlogs.get(0);

            if (checkLastLog >= latest.getRawDate().getTime())
                return;

            ListIterator<ZLogEntry> iter = zlogs.listIterator(zlogs.size());
            while (iter.hasPrevious()) {
                ZLogEntry entry = iter.previous();
                if (checkLastLog < entry.getRawDate().getTime()) {
                    MiLog.log(entry);
                }
            }
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putLong(MTD_LOG_LAST, latest.getRawDate().getTime());
            edit.apply();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns an empty string when no API exists, for example after stopMTD.
     */
    public String getStats() {
        if (zvpnApi == null) {
            return "";
        }
        return zvpnApi.getStats().toString();
    }
}
