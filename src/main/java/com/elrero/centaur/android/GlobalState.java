/*
 * Holds process-wide state for the app as an Application subclass: a static context, package
 * version details, and logging, capture and UI settings kept in public static fields, plus a
 * per-instance VpnConfiguration, profile map and selected profile name. onCreate registers the
 * context, installs a crash-reporting handler, reads package info and then loads saved preferences
 * into the static fields and the VpnConfiguration. saveUserPrefs writes the same keys back and
 * then either removes or stores the "AndroidEnterprise" profile. resetPrefs clears and reloads
 * them. getMiVpnContext builds a context once for the current profile name, and setProfName drops
 * that cached context so the next call rebuilds it.
 */
package com.elrero.centaur.android;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.elrero.common.MiLog;
import com.elrero.common.utils.DateUtils;
import com.elrero.common.utils.InstallInfo;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class GlobalState extends Application {

    private static final String TAG = "MIGlobalState";

    /**
     * Set once by init and returned by getContext, which throws IllegalStateException until init
     * has run.
     */
    private static Context miApp;

    private static final String PACKAGE_RELEASE = "com.elrero.tunnel.android.release";
    private static final String USER_PREFS = "USER_PREFS";
    /**
     * These four fields are filled by extractAppVersion and stay null if it has not run or the
     * package lookup failed; buildDate also stays null when the BUILD_TIME string resource is
     * missing.
     */
    private static String version;
    private static String buildDate;
    private static String installDate;
    private static String installPackage;
    /**
     * Starts empty and changes only through setIdentityCertInfo.
     */
    private static String identityCertInfo = "";
    private VpnConfiguration vpnConfig = new VpnConfiguration();
    private Context miVpnContext;   // Created lazily by getMiVpnContext(); handles KNOX vs non-KNOX differences.
    /**
     * Null until setProfName is called; inKnox uses it as the key into vpnProfiles.
     */
    private String profName = null;
    /**
     * Assigned a fresh empty HashMap in onCreate and replaceable through setVpnProfiles.
     */
    private Map<String, VpnProfile> vpnProfiles; // Profiles on this device, keyed by name

    // Key for persisted shared preferences
    private static final String DEBUG_LOG_LVL           = "DEBUG_LOG_LVL";
    /**
     * Each key is written by saveUserPrefs and read by loadUserPrefs, so renaming one makes a
     * previously stored value unreachable and the default is read instead.
     */
    private static final String UI_NOTIFICATION_LVL     = "UI_NOTIFICATION_LVL";
    private static final String ADV_LOGCAT              = "ADV_LOGCAT";
    private static final String ADV_LOGCAT_PARAM        = "ADV_LOGCAT_PARAM";
    private static final String ADV_LOG_VIEW_SIZE       = "ADV_LOG_VIEW_SIZE";
    private static final String ADV_LOGCAT_INCLUDE      = "ADV_LOGCAT_INCLUDE";
    private static final String ADV_LOGCAT_VIEW         = "ADV_LOGCAT_VIEW";
    private static final String ADV_TOAST               = "ADV_TOAST";
    private static final String ADV_LOG_UTC        = "ADV_LOG_UTC";
    private static final String ADV_LOG_TRAFFIC = "ADV_LOG_TRAFFIC";
    private static final String ADV_SAVE_AFW_CONFIG      = "ADV_SAVE_AFW_CONFIG";
    private static final String ADV_SHOW_EXTRA_APPTUNNELS = "ADV_SHOW_EXTRA_APPTUNNELS";
    private static final String ADV_TUNNEL_BLOCKING_MODE = "ADV_TUNNEL_BLOCKING_MODE";
    private static final String ADV_TRACK_AP_URL = "ADV_TRACK_AP_URL";

    // Static fields used in this and other activities/managers to
    // persist settings, switch functionality, and set default values
    public static boolean configFromServiceString;
    /**
     * These initial values hold only until loadUserPrefs runs in onCreate and overwrites most of
     * them from shared preferences.
     */
    public static Boolean logToLogcat           = false;
    public static String  logcatParams          = "";
    public static Boolean logIncludeInEmail     = false;
    public static Boolean logViewLogcat         = false;
    /**
     * The initial value of captureSnapshotLength, so snapshotLength caps lengths at 64 until
     * setCaptureSnapshotLength changes it.
     */
    public static final byte DEFAULT_CAPTURE_LIMIT = (byte) 64;
    public static Boolean saveAfwConfiguration  = false;
    public static Boolean showExtraAppTunnels = false;
    public static Boolean testCertConsent = false;
    public static Boolean autoBackgroundLaunch  = false;
    public static Boolean tunnelBlockingMode  = false;
    public static Boolean track_ap_urls = false;
    public static Boolean isTunnelActivityAutoLaunched = false;
    public final static Boolean mtdEnabled = true;

    public static Boolean logInUTC = false;
    public static int logTraffic = MiLog.TV_OFF;
    public static int logViewMaxSize = 50000;
    public static String warningConfigurationMessage = "";

    // Default values
    private static final Boolean LOGTOLOGCAT_DEFAULT       = false;
    /**
     * The include and view defaults chain back to LOGTOLOGCAT_DEFAULT, so both are false;
     * loadUserPrefs does not use that constant for logToLogcat and derives that default from the
     * package name instead.
     */
    private static final Boolean LOG_LC_INCLUDE_DEFAULT    = LOGTOLOGCAT_DEFAULT;
    private static final Boolean LOG_LC_VIEW_DEFAULT       = LOG_LC_INCLUDE_DEFAULT;
    private static final String LOGCATPARAMS_DEFAULT       = "-v time *:W";
    private static final int    LOG_VIEW_SIZE_DEFAULT      = 50000;
    private static final Boolean LOG_UTC_DEFAULT           = false;

    public static boolean isTrafficCaptureOn = false;
    public static boolean collectPerformanceStats = false;
    /**
     * A value of zero or less disables the cap in snapshotLength.
     */
    public static int captureSnapshotLength = DEFAULT_CAPTURE_LIMIT;

    public void setVpnConfig(VpnConfiguration c) {
        vpnConfig = c;
    }

    public VpnConfiguration getVpnConfig() {
        return vpnConfig;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before extractAppVersion(miApp) below, which would otherwise be handed a null
        // context.
        init(this);

        vpnProfiles = new HashMap<String, VpnProfile>();

        // Catch any uncaught exceptions and report them.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler logs and reports the exception, then passes it to the previous default
        // handler, so the normal crash handling still happens after reporting.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                MiLog.e(TAG, "Uncaught Exception : " + e + " in thread " + t.getId());
                MiLog.reportException(TAG, e);
                if (previousHandler != null) {
                    previousHandler.uncaughtException(t, e);
                }
            }
        });

        // Must run before loadUserPrefs, because the logcat default there depends on
        // isReleasePackage, which reads installPackage set here.
        extractAppVersion(miApp);
        loadUserPrefs();
        MiLog.i(TAG, "\n\n\n===== Starting with PID " + android.os.Process.myPid() + "=====");
        printInfo(this);
    }

    /**
     * Logs the static version fields filled by extractAppVersion; only when verbose logging is on
     * does it also log the state and external file directories and the ApplicationInfo.
     */
    static public void printInfo(final Context context) {
        MiLog.i(TAG, "Tunnel Info:" +
            "\n   Version: " + version +
            "\n   Build Date: " + buildDate +
            "\n   Install Date: " + installDate +
            "\n   Package: " + installPackage +
            "\n   Locale: " + (context != null ? context.getResources().getConfiguration().locale.getDisplayName() : ""));


        if (MiLog.isVerboseEnabled()) {
            MiLog.v(TAG, "Log dir:" + InstallInfo.getStateDir());
            MiLog.v(TAG, "Log zip dir:" + context.getExternalFilesDir(null).getAbsolutePath());

            PackageManager pm = context.getPackageManager();
            try {
                // A NameNotFoundException is swallowed, so the App Info line is simply left out.
                ApplicationInfo ai =
                        pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
                MiLog.v(TAG, "App Info:\n" + ai.toString());
            } catch (final PackageManager.NameNotFoundException e) {
            }
        }
    }

    /**
     * Needs to be called if Application class subclass is used
     */
    static public synchronized void init(final Context app) {
        // The first call wins and later calls are ignored; synchronized keeps two concurrent first
        // calls from racing.
        if (miApp == null) {
            miApp = app;
        }
    }

    static public Context getContext() {
        if (miApp == null) {
            throw new IllegalStateException("App context was not initialized");
        } else {
            return miApp;
        }
    }

    public static void extractAppVersion(final Context context) {
        try {
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            installPackage = pi.packageName;
            // Example: versionName "2.1" with versionCode 21 gives "2.1 (21)".
            version = pi.versionName + " (" + pi.versionCode + ")";
            installDate = DateUtils.getDate("yyyy-MM-dd HH:mm:ss", pi.lastUpdateTime);

            try {
                // getResourceName throws NotFoundException when the resource is absent; the empty
                // catch leaves buildDate unchanged in that case.
                final String resourcePath = context.getResources().getResourceName(R.string.BUILD_TIME);
                if (resourcePath != null) {
                    buildDate = context.getString(R.string.BUILD_TIME);
                }
            } catch (final Resources.NotFoundException e) {}
        } catch (final PackageManager.NameNotFoundException e) {
            MiLog.e(TAG, "Failed to get app version");
        }
    }

    /**
     * Writes every setting with a verbose log line, then handles the Android Enterprise profile
     * according to saveAfwConfiguration.
     */
    public void saveUserPrefs() {
        SharedPreferences settings = getSharedPreferences(USER_PREFS, MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();

        VpnConfiguration conf = getVpnConfig();

        MiLog.v(TAG, "write " + DEBUG_LOG_LVL + ":" + conf.getDebugLog().toString());
        editor.putInt(DEBUG_LOG_LVL, conf.getDebugLog());

        MiLog.v(TAG, "write UI_NTF_LVL:" + conf.getUINotificationLevel().toString());
        editor.putInt(UI_NOTIFICATION_LVL, conf.getUINotificationLevel());

        MiLog.v(TAG, "write " + ADV_LOGCAT + ":" + logToLogcat);
        editor.putBoolean(ADV_LOGCAT, logToLogcat);

        MiLog.v(TAG, "write " + ADV_LOGCAT_PARAM + ":" + logcatParams);
        editor.putString(ADV_LOGCAT_PARAM, logcatParams);

        MiLog.v(TAG, "write " + ADV_LOG_VIEW_SIZE + ":" + logViewMaxSize);
        editor.putInt(ADV_LOG_VIEW_SIZE, logViewMaxSize);

        MiLog.v(TAG, "write " + ADV_LOGCAT_INCLUDE + ":" + logIncludeInEmail);
        editor.putBoolean(ADV_LOGCAT_INCLUDE, logIncludeInEmail);

        MiLog.v(TAG, "write " + ADV_LOGCAT_VIEW + ":" + logViewLogcat);
        editor.putBoolean(ADV_LOGCAT_VIEW, logViewLogcat);

        MiLog.v(TAG, "write " + ADV_TOAST + ":" + conf.getUIToast());
        editor.putBoolean(ADV_TOAST, conf.getUIToast());
        MiLog.v(TAG, "write " + ADV_LOG_UTC + ":" + logInUTC);
        editor.putBoolean(ADV_LOG_UTC, logInUTC);

        MiLog.v(TAG, "write " + ADV_LOG_TRAFFIC + ":" + logTraffic);
        editor.putInt(ADV_LOG_TRAFFIC, logTraffic);

        MiLog.v(TAG, "write " + ADV_SAVE_AFW_CONFIG + ":" + saveAfwConfiguration);
        editor.putBoolean(ADV_SAVE_AFW_CONFIG, saveAfwConfiguration);

        MiLog.v(TAG, "write " + ADV_SHOW_EXTRA_APPTUNNELS + ":" + showExtraAppTunnels);
        editor.putBoolean(ADV_SHOW_EXTRA_APPTUNNELS, showExtraAppTunnels);

        MiLog.v(TAG, "write " + ADV_TUNNEL_BLOCKING_MODE + ":" + tunnelBlockingMode);
        editor.putBoolean(ADV_TUNNEL_BLOCKING_MODE, tunnelBlockingMode);

        MiLog.v(TAG, "write " + ADV_TRACK_AP_URL + ":" + track_ap_urls);
        editor.putBoolean(ADV_TRACK_AP_URL, track_ap_urls);

        // apply() queues the write asynchronously, whereas resetPrefs uses commit().
        editor.apply();

        // When the static flag is off, the stored "AndroidEnterprise" profile is removed unless
        // the VpnConfiguration's own save flag asks to keep it. When the flag is on, the current
        // managed restrictions are converted to JSON and saved under that name with this process's
        // uid.
        if (!saveAfwConfiguration) {
            // Remove previously-saved AFW configuration unless the configuration
            // itself asks to keep it.
            if ((conf != null) && (!conf.getSaveAfwConfiguration())) {
                AppConfigManager.remvVPNProfile(this, "AndroidEnterprise");
                MiLog.i(TAG, "Removed AFW configuration");
            }

        } else {
            // save AFW configuration now if available
            RestrictionsManager restrictionsManager = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
            Bundle configFromAdminPortal = restrictionsManager.getApplicationRestrictions();
            // A null or empty restrictions bundle saves nothing and leaves any earlier profile in
            // place.
            if (configFromAdminPortal != null && configFromAdminPortal.size() > 0) {
                // only write the profile when restrictions are present
                try {
                    JSONObject json = ConfigurationParser.bundle2Json(configFromAdminPortal);

                    AppConfigManager.saveVPNProfile(this, "AndroidEnterprise",
                            json, android.os.Process.myUid());
                    MiLog.i(TAG, "Saved AFW configuration");

                } catch (ConfigurationParser.ConfigurationException ex) {
                    // On a parse failure the exception is reported and nothing is saved.
                    MiLog.reportException(TAG, ex);
                }
            }
        }
    }


    /**
     * Reads every key with a default, so a missing key yields the default value rather than an
     * error.
     */
    public void loadUserPrefs() {
        MiLog.v(TAG, "loadUserPrefs");

        SharedPreferences settings = getSharedPreferences(USER_PREFS, MODE_MULTI_PROCESS);

        Integer debugLogLevel, uiNotificationLevel;
        Boolean toast;

        debugLogLevel = settings.getInt(DEBUG_LOG_LVL, VpnConfiguration.DEBUG_LVL_DEFAULT);
        // The stored level is pushed into MiLog and the config only when it differs from the
        // default; otherwise the config keeps whatever debug level it already holds.
        if (debugLogLevel != VpnConfiguration.DEBUG_LVL_DEFAULT){
            MiLog.setLogLevel(debugLogLevel);
            getVpnConfig().setDebugLog(debugLogLevel);
            MiLog.v(TAG, "read " + DEBUG_LOG_LVL + ":" + debugLogLevel.toString());
        }

        uiNotificationLevel = settings.getInt(UI_NOTIFICATION_LVL, VpnConfiguration.UI_NOTIFICATION_DEFAULT);
        // Handled the same way as the debug level: the default value leaves the config's
        // notification level untouched.
        if (uiNotificationLevel != VpnConfiguration.UI_NOTIFICATION_DEFAULT) {
            getVpnConfig().setUINotificationLevel(uiNotificationLevel);
            MiLog.v(TAG, "read UI_NTF_LVL:" + uiNotificationLevel.toString());
        }

        // The default is true for any package except the release package (matched
        // case-insensitively), so only release installs start with logcat output off.
        logToLogcat = settings.getBoolean(ADV_LOGCAT, ! isReleasePackage());
        MiLog.setOutputToLogcat(logToLogcat);

        logcatParams = settings.getString(ADV_LOGCAT_PARAM, LOGCATPARAMS_DEFAULT);

        logViewMaxSize = settings.getInt(ADV_LOG_VIEW_SIZE, LOG_VIEW_SIZE_DEFAULT);

        logIncludeInEmail = settings.getBoolean(ADV_LOGCAT_INCLUDE, LOG_LC_INCLUDE_DEFAULT);

        logViewLogcat = settings.getBoolean(ADV_LOGCAT_VIEW, LOG_LC_VIEW_DEFAULT);

        logInUTC = settings.getBoolean(ADV_LOG_UTC, LOG_UTC_DEFAULT);

        logTraffic = settings.getInt(ADV_LOG_TRAFFIC, MiLog.TV_OFF);

        saveAfwConfiguration = settings.getBoolean(ADV_SAVE_AFW_CONFIG, false);

        showExtraAppTunnels = settings.getBoolean(ADV_SHOW_EXTRA_APPTUNNELS, false);

        tunnelBlockingMode = settings.getBoolean(ADV_TUNNEL_BLOCKING_MODE, false);

        track_ap_urls = settings.getBoolean(ADV_TRACK_AP_URL, false);

        // UTC logging is always pushed to MiLog, but the traffic level reaches MiLog only when a
        // non-default debug level was stored.
        MiLog.logInUTC = logInUTC;

        if (debugLogLevel != VpnConfiguration.DEBUG_LVL_DEFAULT) {
            MiLog.logTraffic = logTraffic;
        }

        // Toasts default to on when nothing is stored.
        toast = settings.getBoolean(ADV_TOAST, true);
        getVpnConfig().setUIToast(toast);
    }

    public void applyDebugLevel(){
        Integer debugLogLevel = vpnConfig.getDebugLog();
        String traffic_str = vpnConfig.getTrafficVerboseLog();

        // Level 0 (unset) falls back to level 4
        MiLog.setLogLevel((debugLogLevel == VpnConfiguration.DEBUG_LVL_DEFAULT ? VpnConfiguration.DEBUG_LVL_INFO : debugLogLevel));
        // Matching ignores case, so "min" gives TV_MIN and "All" gives TV_ALL; any other string,
        // including an empty one, turns traffic logging off.
        MiLog.logTraffic = ( traffic_str.equalsIgnoreCase("ALL") ? MiLog.TV_ALL :
                                (traffic_str.equalsIgnoreCase("MIN") ? MiLog.TV_MIN : MiLog.TV_OFF) );

        // Pushes the configuration's log and pcap size and count limits into MiLog.
        MiLog.setKmiLogDefaults(
                vpnConfig.getDefaultMaxLogSize(),
                vpnConfig.getDefaultMaxNumLogs(),
                vpnConfig.getDefaultMaxPcapSize(),
                vpnConfig.getDefaultMaxNumPcaps() );
    }


    public void resetPrefs() {
        SharedPreferences settings = getSharedPreferences(USER_PREFS, MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        // commit() writes synchronously, so the loadUserPrefs call that follows reads the cleared
        // file and every static setting returns to its default.
        editor.commit();
        // Because loadUserPrefs changes the config's debug and notification levels only for
        // non-default stored values, those two levels keep their in-memory values after a reset.
        loadUserPrefs();

        // remove AFW configuration
        VpnConfiguration conf = getVpnConfig();
        // Uses the same rule as saveUserPrefs: the profile is removed unless the configuration
        // asks to keep it.
        if ((conf != null) && (!conf.getSaveAfwConfiguration())) {
            AppConfigManager.remvVPNProfile(this, "AndroidEnterprise");
            MiLog.i(TAG, "Reset AFW configuration");
        }
    }

    public static String getBuildDate() {
        return buildDate;
    }

    public static String getInstallDate() {
        return installDate;
    }

    public static String getVersion() {
        return version;
    }

    public static String getInstallPackageName() {
        return installPackage;
    }

    /**
     * Returns false while installPackage is still null, because equalsIgnoreCase(null) is false.
     */
    public static boolean isReleasePackage() {
        return PACKAGE_RELEASE.equalsIgnoreCase(installPackage);
    }

    public static String getOSVersion()
    {
        // Example: release "13", SDK level 33 and arch "aarch64" give "13-33-aarch64".
        return String.format("%s-%d-%s",
                android.os.Build.VERSION.RELEASE,
                android.os.Build.VERSION.SDK_INT,
                System.getProperty("os.arch"));
    }

    public static final String getIdentityCertInfo() {
        return identityCertInfo;
    }

    public static void setIdentityCertInfo(String identityCertInfoMsg) {
        identityCertInfo = identityCertInfoMsg;
    }

    public static boolean isTrafficCaptureOn() {
        return isTrafficCaptureOn;
    }

    public static void setTrafficCaptureOn(boolean trafficCaptureOn) {
        // Every call with true asks MiLog to create a PCAP file; a call with false only clears the
        // flag.
        isTrafficCaptureOn = trafficCaptureOn;
        if (isTrafficCaptureOn()) {
            MiLog.createPCAPFile();
        }
    }

    public static boolean isCollectPerformanceStats() {
        return collectPerformanceStats;
    }

    public static void setCollectPerformanceStats(boolean collectPerformanceStats) {
        GlobalState.collectPerformanceStats = collectPerformanceStats;
    }

    public static final Boolean getIsTunnelActivityAutoLaunched() {
        return isTunnelActivityAutoLaunched;
    }

    public static void setIsTunnelActivityAutoLaunched(Boolean launched) {
        isTunnelActivityAutoLaunched = launched;
    }

    /**
     * Example with a cap of 64: an input of 1500 returns 64 and an input of 40 returns 40; with a
     * cap of 0 or less the input is returned unchanged.
     */
    public static int snapshotLength(int lengthInput) {
        return
                captureSnapshotLength <= 0 ? lengthInput : ((captureSnapshotLength < lengthInput) ? captureSnapshotLength : lengthInput);
    }

    public static int getCaptureSnapshotLength() {
        return captureSnapshotLength;
    }

    public static void setCaptureSnapshotLength(int captureSnapshotLength) {
        GlobalState.captureSnapshotLength = captureSnapshotLength;
    }

    public String getProfName() {
        return profName;
    }

    public void setProfName(String profName) {
        this.profName = profName;
        // Clearing the cached context makes the next getMiVpnContext build one for the new
        // profile.
        this.miVpnContext = null;
    }

    public Map<String, VpnProfile> getVpnProfiles() {
        return vpnProfiles;
    }

    public void setVpnProfiles(Map<String, VpnProfile> vpnProfiles) {
        this.vpnProfiles = vpnProfiles;
    }

    /**
     * True only when a profile is stored under the current profName and it is flagged inKnox.
     */
    public boolean inKnox() {
        VpnProfile vpnProfile = vpnProfiles.get(profName);
        return ((vpnProfile != null) && vpnProfile.inKnox);

    }
    /**
     * The result is cached until setProfName clears it. For a Knox profile the context is built by
     * reflection, with metadata disabled and the profile name passed in. For any other profile it
     * is the application context.
     */
    public Context getMiVpnContext() {
        if (miVpnContext == null) {
            // Try creating GenericVpnContext first
            try {
                if (inKnox()) {
                    Class<?> clazz = Class.forName("com.samsung.android.knox.net.vpn.serviceprovider.GenericVpnContext");
                    miVpnContext = (Context) clazz.getConstructor(Context.class).newInstance(miApp);
                    Method enableMeta = clazz.getDeclaredMethod("enableMetaData", Boolean.TYPE);
                    enableMeta.invoke(miVpnContext, false);
                    Method setProfName = clazz.getDeclaredMethod("setGenericVpnParams", String.class, Boolean.TYPE);
                    setProfName.invoke(miVpnContext, profName, true);
                } else {
                    miVpnContext = miApp;
                }
            } catch (Exception e) {
                MiLog.i(TAG, "Not in KNOX environment?! " + e);
                miVpnContext = miApp;
            }
        }
        return miVpnContext;
    }

    /**
     * Before Android O this calls startService. From O on it calls startForegroundService, which
     * Android requires to be followed by the service calling startForeground shortly after it
     * starts.
     */
    public static ComponentName startService(Context context, Class<?> className) {
        Intent intent = new Intent(context, className);
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ?
                context.startService(intent) :
                context.startForegroundService(intent);
    }

}
