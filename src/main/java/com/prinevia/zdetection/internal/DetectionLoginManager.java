/*
 * Runs the cloud login lifecycle and the native detection engine through one process-wide
 * singleton. Login entry points call ensureLoginHandler and then the LoginHandler. The handler's
 * results come back through loginCallbacks, which update the shared DetectionState, save the auth
 * token, acceptor and login date in the "zcloud" preferences, and start or stop native detection.
 * Every state change goes through updateDetectionStateWithMessage. It fills null fields from the
 * current state, records detection start and stop stats, drives the MITM controller, and notifies
 * clients only when the state actually differs. Receivers and a settings observer registered in
 * registerReceivers react to system events, and malware scan checks run later on ThreadingHelper.
 */
package com.prinevia.zdetection.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Proxy;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.prinevia.KarmaDetector;
import com.prinevia.LogoutHandler;
import com.prinevia.PackageAddedReceiver;
import com.prinevia.UnlockAndWifiReceiver;
import com.prinevia.config.ConfigController;
import com.prinevia.config.EntitlementFeature;
import com.prinevia.config.LicenseKeyException;
import com.prinevia.config.Version;
import com.prinevia.zdetection.R;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.AdbPackageVerification;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.AlwaysOnVpn;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.DeveloperMode;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.GoogleVerifyApps;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.OtaUpdatesDisabledCheck;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.UnknownSources;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.UsbDebugging;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.DeviceIdStore;
import com.prinevia.zdetection.utils.ThreadingHelper;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zips;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The constructor is private, so getInstance is the only way to get an object. All the mutable
 * fields below are therefore shared by every caller in the process.
 */
public class DetectionLoginManager {

  /**
   * Null until the first getInstance call creates it.
   */
  private static DetectionLoginManager instance;

  /**
   * Epoch millis of the last command fetch from pollCommands. Zero means no fetch yet, so the
   * first poll always clears the one-minute throttle.
   */
  private long lastPollTime = 0;
  /**
   * Starts as not running, not detecting, no error. Updates replace this reference with a new
   * DetectionState instead of editing the existing one.
   */
  private DetectionState detectionState = new DetectionState(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR);
  /**
   * Created lazily by ensureLoginHandler. It stays null until a login, logout or config path calls
   * that method, which is why restrictionsReceiver and cancelLoginAttempt check it for null.
   */
  private LoginHandler loginHandler;
  /**
   * Four days, or 345,600,000 ms. Once the handler's retry elapsed time reaches this, a connection
   * error cancels the login instead of retrying.
   */
  private final long connectionErrorWindow = TimeUnit.DAYS.toMillis(4);
  private UnlockAndWifiReceiver connectivityReceiver = new UnlockAndWifiReceiver();
  private PackageAddedReceiver packageReceiver = new PackageAddedReceiver();
  /**
   * Started when the engine moves into DETECTING and stopped when it leaves, inside
   * updateDetectionStateWithMessage.
   */
  private TRApi trMitmController = new TRApi();
  /**
   * Initialized by startNativeDetection, shut down by stopNativeDetection, and fed the dynamic
   * threat URL list through setThreatUrls.
   */
  private DynamicThreatReporter threatManager = new DynamicThreatReporter();

  /**
   * Runs on the main looper. It maps a changed settings URI to the matching vulnerability check,
   * passing the app context and a null second argument. Developer mode and adb are matched in
   * Settings.Secure below API 17 and in Settings.Global from 17, the same split registerReceivers
   * uses.
   */
  private final ContentObserver settingsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
    @Override
    public void onChange(boolean selfChange, Uri uri) {
      super.onChange(selfChange, uri);

      log("\tSettingsObserver - ContentObserver:onChanged:" + uri);

      // A null URI does not say which setting changed, so nothing runs.
      if (uri != null) {
        try {
          // The unknown-sources and always-on VPN URIs are tested before the API split because
          // they are observed on every API level.
          if (uri.equals(Settings.Secure.getUriFor(Settings.Secure.INSTALL_NON_MARKET_APPS))) {
            new UnknownSources().check(getAppContext(), null);
          } else if (uri.equals(Settings.Secure.getUriFor("always_on_vpn_app"))) {
            new AlwaysOnVpn().check(getAppContext(), null);
          } else if (Build.VERSION.SDK_INT < 17) {
            if (uri.equals(Settings.Secure.getUriFor(Settings.Secure.ADB_ENABLED))) {
              new UsbDebugging().check(getAppContext(), null);
            } else if (uri.equals(Settings.Secure.getUriFor(Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED))) {
              new DeveloperMode().check(getAppContext(), null);
            }
          } else {
            log("\tDeveloperMode: " + Settings.Secure.getUriFor(Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED));
            log("\tAdbEnabled: " + Settings.Secure.getUriFor(Settings.Secure.ADB_ENABLED));
            // Two different verifier keys both route to AdbPackageVerification. Any URI that
            // matches no branch is only logged.
            if (uri.equals(Settings.Global.getUriFor("package_verifier_user_consent"))) {
              new GoogleVerifyApps().check(getAppContext(), null);
            } else if (uri.equals(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED))) {
              new UsbDebugging().check(getAppContext(), null);
            } else if (uri.equals(Settings.Global.getUriFor(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED))) {
              new DeveloperMode().check(getAppContext(), null);
            } else if (uri.equals(Settings.Global.getUriFor("package_verifier_include_adb"))
                    || uri.equals(Settings.Global.getUriFor("verifier_verify_adb_installs"))) {
              new AdbPackageVerification().check(getAppContext(), null);
            } else if (uri.equals(Settings.Global.getUriFor("ota_disable_automatic_update"))) {
              new OtaUpdatesDisabledCheck().check(getAppContext(), null);
            }
          }
        } catch (Exception e) {
          // A failing check is logged and swallowed so later setting changes are still handled.
          log("\tExceptoin: " + e);
        }
      }
    }
  };

  /**
   * When app restrictions change, compares the login-related restriction values with what the
   * handler is using. If any differ, it logs out and restarts the login flow.
   */
  private final BroadcastReceiver restrictionsReceiver = new BroadcastReceiver() {
    // A tracking ID is rewritten only when its key is present and the value differs. A missing key
    // leaves the stored ID untouched, and TextUtils.equals treats two nulls as equal.
    private void applyTrackingIds(Bundle applicationRestrictions) {
      if (applicationRestrictions.containsKey("tracking_id_1") &&
              !TextUtils.equals(ZDetectionInternal.getTrackingId1(), applicationRestrictions.getString("tracking_id_1"))) {
        log("\tTracking ID 1 changed - setting new one.");
        ZDetectionInternal.setTrackingId1(applicationRestrictions.getString("tracking_id_1"));
      }

      if (applicationRestrictions.containsKey("tracking_id_2") &&
              !TextUtils.equals(ZDetectionInternal.getTrackingId2(), applicationRestrictions.getString("tracking_id_2"))) {
        log("\tTracking ID 2 changed - setting new one.");
        ZDetectionInternal.setTrackingId2(applicationRestrictions.getString("tracking_id_2"));
      }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      log("restrictionsReceiver: onReceive()");
      // Needs API 21 for RestrictionsManager and an existing handler to compare against. Without a
      // handler nothing happens here, including the tracking ID update and the work manager
      // reinitialization.
      if (Build.VERSION.SDK_INT >= 21 && loginHandler != null) {
        boolean restrictionsChanged = false;
        Context appContext = getAppContext();
        RestrictionsManager restrictionsManager = (RestrictionsManager) appContext.getSystemService(Context.RESTRICTIONS_SERVICE);
        if (restrictionsManager != null) {
          Bundle applicationRestrictions = restrictionsManager.getApplicationRestrictions();

          // Each key counts only if present, so removing a restriction never triggers a re-login.
          // For example, tenantid "a" against a handler default of "b" sets the flag.
          if (applicationRestrictions.containsKey("tenantid") &&
                  !TextUtils.equals(loginHandler.getDefaultTenantId(), applicationRestrictions.getString("tenantid"))) {
            restrictionsChanged = true;
          }

          if (applicationRestrictions.containsKey("defaultchannel") &&
                  !TextUtils.equals(loginHandler.getActiveAcceptor(), applicationRestrictions.getString("defaultchannel"))) {
            restrictionsChanged = true;
          }

          if (applicationRestrictions.containsKey("uuid") &&
                  !TextUtils.equals(loginHandler.getDeviceId(), applicationRestrictions.getString("uuid"))) {
            restrictionsChanged = true;
          }

          if (applicationRestrictions.containsKey("MDMDeviceID") &&
                  !TextUtils.equals(loginHandler.getMdmId(), applicationRestrictions.getString("MDMDeviceID"))) {
            restrictionsChanged = true;
          }

          // Tracking IDs are applied whether or not any login value changed.
          applyTrackingIds(applicationRestrictions);

          if (restrictionsChanged) {
            log("\tLogin values changed in Restrictions Manager...");

            // clear out any login first
            setAuthToken(context, "");
            // The auth token and acceptor are cleared before startLoginFlow runs. Otherwise that
            // method would find the old token and take the auth-token path instead of logging in
            // with the new values.
            setAcceptor(context, "");
            if (loginHandler != null) {
              loginHandler.logout();
            }
            // Forcing cloud state to NOT_RUNNING is needed because startLoginFlow does nothing
            // while RUNNING. This assignment bypasses client notification, and the engine and
            // error states are kept.
            detectionState = new DetectionState(ZCloudState.NOT_RUNNING, detectionState.engineState, detectionState.errorState);
            startLoginFlow();
          }
        }

        // reinitialize in case the tracking IDs changed
        if (ZDetectionInternal.getWorkManager() != null) {
          // Only reinitialized if a work manager already exists, so this receiver never creates
          // one.
          ZDetectionInternal.initializeWorkManager(getAppContext());
        }
      }
    }
  };

  /**
   * Attached once in ensureLoginHandler. Each callback maps a login outcome to a DetectionState
   * update, usually passing a null engine state so the engine field is left as it is. Most
   * callbacks end by resetting the handler.
   */
  private LoginHandler.LoginListener loginCallbacks = new LoginHandler.LoginListener() {

    @Override
    public void onAuthFailed(Context context, LoginHandler.LoginType loginType) {
      log("onAuthFailed(" + loginType + ")");
      ZDetectionInternal.logEvent(ZLogLevel.WARNING, "Auth Failed: " + loginType.name());

      setAcceptor(context, "");
      stopNativeDetection();
      DeviceIdStore.newInstance().saveDeviceId(context, "");
      DeviceIdStore.newInstance().saveMdmId(context, "");
      loginHandler.reset();

      if (loginType == LoginHandler.LoginType.AUTO_HASH) {
        updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.LOGIN_CANCELLED);
      } else {
        updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.AUTH_FAILED);
      }
    }

    @Override
    public void onConnectionError(Context context, LoginHandler.LoginType loginType) {
      log("onConnectionError(" + loginType + "): duration=" + loginHandler.getRetryElapsedTime());
      ZDetectionInternal.logEvent(ZLogLevel.WARNING, "Connection Error: " + loginType.name());

      if (loginType == LoginHandler.LoginType.AUTO_HASH ||
          loginHandler.getRetryElapsedTime() >= connectionErrorWindow) {
        updateDetectionState(ZCloudState.NOT_RUNNING  , null, ZErrorState.LOGIN_CANCELLED);
        loginHandler.reset();
      } else if (loginType == LoginHandler.LoginType.AUTH_TOKEN ||
              loginType == LoginHandler.LoginType.CONFIG ||
              loginType == LoginHandler.LoginType.LICENSE_TOKEN ||
              loginType == LoginHandler.LoginType.ACTIVATION_TOKEN) {
        if (loginType == LoginHandler.LoginType.AUTH_TOKEN ||
                loginType == LoginHandler.LoginType.LICENSE_TOKEN) {
          updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.CONNECTION_ERROR);
        }

        log("\tAutomatically retying to login on connection error...");
        loginHandler.retryLogin();
      } else {
        updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.CONNECTION_ERROR);
        log("\tResetting the LoginHandler on error.");
        // reset the login handler
        loginHandler.reset();
      }

      // start detection without login if the license allows it
      if (!ConfigController.isFeatureEnabled(EntitlementFeature.DETECTION_ONLY_AFTER_LOGIN)
              && ConfigController.hasLicense()) {
        // Whichever branch ran, the engine starts locally when a license is present and the
        // entitlement does not require a login first.
        startNativeDetection();
      }
    }

    @Override
    public void onRetryable(Context context, LoginHandler.LoginType loginType) {
      log("onLicenseExpired()");
      ZDetectionInternal.logEvent(ZLogLevel.WARNING, "License Expired: " + loginType.name());
      if (loginType == LoginHandler.LoginType.AUTO_HASH) {
        updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.NO_ERROR);
      } else {
        updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.LICENSE_EXPIRED);
      }

      // we still want to detect
      startNativeDetection();

      loginHandler.reset();
    }

    @Override
    public void onBlocked(Context context, LoginHandler.LoginType loginType) {
      log("onLicenseLimitExceeded");
      updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.LICENSE_LIMIT_EXCEEDED);
      loginHandler.reset();
    }

    @Override
    public void onLogout(Context context) {
      log("onLogout(): " );
      ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Logged out");
      updateDetectionState(ZCloudState.NOT_RUNNING   , null, ZErrorState.LOGGED_OUT);
    }

    @Override
    public void onError(Context context, Exception e) {
      log("onException(): " + e.toString());
      ZDetectionInternal.logEvent(ZLogLevel.WARNING, "Login exception: " + e);
      if (e instanceof LicenseKeyException) {
        updateDetectionStateWithMessage(null, null, ZErrorState.LICENSE_INVALID, e.toString());
      } else {
        updateDetectionStateWithMessage(null, null, ZErrorState.CONNECTION_ERROR, e.toString());
      }
      loginHandler.reset();
    }

    @Override
    public void onLoginStarted(Context context, LoginHandler.LoginType loginType, String acceptor) {
      log("onConnectionAttempt(" + loginType + "," + acceptor + ")");
      ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Connecting to " + acceptor);
      updateDetectionState(ZCloudState.AUTHENTICATING, null, ZErrorState.NO_ERROR);
    }

    @Override
    public void onLoginSuccess(Context context, LoginHandler.LoginType loginType, String acceptor, String token, String mdmId) {
      // A non-empty token is logged as "***". Only an empty or null token appears in the log
      // as-is.
      log("onLoginSuccess(" + acceptor + "," + loginType + "," + (TextUtils.isEmpty(token) ? token : "***") + "," +  mdmId + ")");
      ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Logged in via " + loginType.name());

      loginHandler.reset();

      // An empty token leaves any previously saved token in place.
      if (!TextUtils.isEmpty(token)) {
        getInstance().setAuthToken(context, token);
      }

      // The acceptor is pushed to ConfigController and saved only when non-empty and different
      // from what getAcceptor2 already resolves.
      if (!TextUtils.isEmpty(acceptor) && !TextUtils.equals(acceptor, getAcceptor2(context))) {
        ConfigController.setAcceptor(acceptor);
        setAcceptor(context, acceptor);
      }

      // keep the stat in sync with the current acceptor
      ZipsStatistics.setStat("STAT_CURRENT_ACCEPTOR", getAcceptor2(context));

      // One editor batches the MDM ID and the login date into a single asynchronous apply.
      SharedPreferences.Editor editor = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit();
      if (!TextUtils.isEmpty(mdmId)) {
        editor.putString("login", mdmId);
      }

      // processConfig compares last_login_date with ignore_login_before. An auth-token
      // re-validation must not refresh it, or a forced logout cutoff could never take effect.
      if (loginType != LoginHandler.LoginType.AUTH_TOKEN) {
        // we need to keep this with the last successful login, not validation
        editor.putLong("last_login_date", System.currentTimeMillis());
      }
      editor.apply();

      // Zero means no login has been recorded, so this is set once. scheduleMalwareScan measures
      // its five-minute wait from this value.
      if (ZipsStatistics.getLStat("STAT_LOGIN_DATE") == 0) {
        log("\tSetting first login time.");
        ZipsStatistics.setStat("STAT_LOGIN_DATE", System.currentTimeMillis());
      }

      // open the threats provider once
      Cursor cursor = context.getContentResolver().query(ZDetectionProvider.getContentUriThreats(context), null, null, null, null);
      // The cursor is closed right away. The query only makes the provider open.
      if (cursor != null) {
        cursor.close();
      }

      // we should only need to do the cleanup one time
      if (!"11525".equals(context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).getString("LAST_BUILDID", ""))) {
        // remove the legacy zstorage file
        File file = new File(context.getFilesDir() , "zstorage.raw");
        // The legacy file is deleted once, until LAST_BUILDID matches the literal. A missing file
        // makes delete return false and nothing is logged.
        if (file.delete()) {
          log("\tCleaned up legacy zstorage file");
        }

        // save the current build ID.
        context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit()
                .putString("LAST_BUILDID", "11525").apply();
      }

      // the logged in state is now: RUNNING
      updateDetectionState(ZCloudState.RUNNING, null, ZErrorState.NO_ERROR);
      // Cloud state becomes RUNNING first, so the login entry points skip new login attempts while
      // the engine starts.
      startNativeDetection();
      KarmaDetector karmaDetector = new KarmaDetector(context);
      karmaDetector.runDetection(true);
      // The installed threat list is printed only in non-release builds.
      if (!Version.IS_RELEASE_VER) {
        ThreatUtil.printThreatsInstalled();
      }

      if (ZipsStatistics.getLStat("STAT_MALWARE_DATE") == 0) {
        // Zero means no scan has finished. The first scan check is queued 30 s after login and
        // decides in scheduleMalwareScan whether to start.
        getInstance().scheduleScanCheck(TimeUnit.SECONDS.toMillis(30));
      }
    }
  };

  private DetectionLoginManager() {
  }

  /**
   * Synchronized so that concurrent first calls cannot create two instances.
   */
  public static synchronized DetectionLoginManager getInstance() {
    if (instance == null) {
      instance = new DetectionLoginManager();
    }

    return instance;
  }

  private Context getAppContext() {
    return ZDetectionInternal.getAppContext();
  }

  /**
   * The handler is created once, with the listener attached and its acceptor seeded from
   * getAcceptor2. processConfig runs on every call while no license is loaded, not only the first
   * time.
   */
  private void ensureLoginHandler() {
    if (loginHandler == null) {
      loginHandler = new LoginHandler(getAppContext());
      loginHandler.addListener(loginCallbacks);
      loginHandler.setAcceptor(getAcceptor2(getAppContext()));
    }

    if (!ConfigController.hasLicense()) {
      processConfig(getAppContext());
    }
  }

  /**
   * Returns early when neither APK_SUSPECTED nor SIDELOADED_APP collection is on, resetting the
   * malware date to 0 so a later enable goes through the first-scan path. Otherwise it branches on
   * a running scan (start > 0), a finished scan (malware > 0), or a completed login. When none of
   * these hold, it does nothing.
   */
  private void scheduleMalwareScan() {
    if (!ZipsStatistics.getInstance(getAppContext()).getCollectStat(ThreatType.APK_SUSPECTED) &&
            !ZipsStatistics.getInstance(getAppContext()).getCollectStat(ThreatType.SIDELOADED_APP)) {
      log("\tSideloaded and Malware scans are disabled.");
      ZipsStatistics.setStat("STAT_MALWARE_DATE", 0L);
      return;
    }

    log("\tChecking SCAN status");

    long malware = ZipsStatistics.getLStat("STAT_MALWARE_DATE");
    long start = ZipsStatistics.getLStat("STAT_MALWARE_START");

    log("\tMalware date=" + malware);
    log("\tMalware start=" + start);
    log("\tPrivacy date=" + ZipsStatistics.formatDate(getAppContext(), ZipsStatistics.getLStat("STAT_PRIVACY_DOWNLOAD_DATE")));
    log("\tWhitelist date=" + ZipsStatistics.formatDate(getAppContext(), ZipsStatistics.getLStat("STAT_WHITELIST_DOWNLOAD_DATE")));
    log("\tTRM date=" + ZipsStatistics.formatDate(getAppContext(), ZipsStatistics.getLStat("STAT_TRM_DOWNLOAD_DATE")));
    log("\tZBLB date=" + ZipsStatistics.formatDate(getAppContext(), ZipsStatistics.getLStat("STAT_ZBLB_DOWNLOAD_DATE")));
    log("\tLogin date=" + ZipsStatistics.formatDate(getAppContext(), ZipsStatistics.getLStat("STAT_LOGIN_DATE")));
    log("\tCOGITO date=" + ZipsStatistics.formatDate(getAppContext(), ZipsStatistics.getLStat("STAT_COGITO_DOWNLOAD_DATE")));

    // A running scan restarts only when a whitelist, ZBLB or COGITO download is newer than its
    // start. For example, start=1000 and whitelist=1500 cancels it and starts again.
    if (start > 0) {
      log("\tThere is already an app scan going.");

      if (ZipsStatistics.getLStat("STAT_WHITELIST_DOWNLOAD_DATE") > start ||
              ZipsStatistics.getLStat("STAT_ZBLB_DOWNLOAD_DATE") > start ||
              ZipsStatistics.getLStat("STAT_COGITO_DOWNLOAD_DATE") > start) {
        log("\tStarting app scan since the whitelist, zbin or cogito dates are newer than the current scan.");
        ZDetectionInternal.cancelMalwareScan(ZDetectionInternal.getAppContext());
        ZDetectionInternal.startMalwareScanAsync(ZDetectionInternal.getAppContext());
      } else {
        log("\tLeaving existing scan.");
      }
    } else if (malware > 0) {
      log("\tAn app scan has already finished.");

      // After a finished scan, newer signature files trigger a full rescan. Otherwise only apps
      // installed after the last scan are passed to a PackageAddedReceiver.
      if (ZipsStatistics.getLStat("STAT_WHITELIST_DOWNLOAD_DATE") > malware ||
              ZipsStatistics.getLStat("STAT_ZBLB_DOWNLOAD_DATE") > malware ||
              ZipsStatistics.getLStat("STAT_COGITO_DOWNLOAD_DATE") > malware) {
        log("\tStarting app scan since the whitelist, zbin or cogito dates are newer than the last scan.");
        ZDetectionInternal.startMalwareScanAsync(ZDetectionInternal.getAppContext());
      } else {
        // check for new apps since last scan
        List apps = ApkUtil.getAppsInstalledAfter(getAppContext(), malware);
        if (apps.size() > 0) {
          log("\tScanning " + apps.size() + " new/updated apps.");
          PackageAddedReceiver receiver = new PackageAddedReceiver();
          receiver.scanNewPackages(getAppContext(), apps);
        } else {
          log("\tDo not need a new scan.");
        }
      }
    } else if (ZipsStatistics.getLStat("STAT_LOGIN_DATE") > 0) {
      // The first scan waits until whitelist, TRM and privacy files all have download dates. For
      // example, with login at t and privacy still missing, a check at t+2 min reschedules and a
      // check at t+7 min starts the scan anyway.
      if (ZipsStatistics.getLStat("STAT_WHITELIST_DOWNLOAD_DATE") > 0 &&
              ZipsStatistics.getLStat("STAT_TRM_DOWNLOAD_DATE") > 0 &&
              ZipsStatistics.getLStat("STAT_PRIVACY_DOWNLOAD_DATE") > 0) {
        log("\tStarting a scan since whitelist, trm and privacy have all been downloaded.");
        ZDetectionInternal.startMalwareScanAsync(ZDetectionInternal.getAppContext());
      } else if (System.currentTimeMillis() - ZipsStatistics.getLStat("STAT_LOGIN_DATE") >= (TimeUnit.MINUTES.toMillis(5))) {
        // if we wait and still don't have what we need, just start.
        log("\tWe've been logged in over 5 minutes and still don't have the files. Start anyhow.");
        ZDetectionInternal.startMalwareScanAsync(ZDetectionInternal.getAppContext());
      } else {
        // wait up to five minutes for the signature files to be
        // downloaded before the first scan.
        log("\tNot starting yet.. Waiting for the five minutes.");
        scheduleScanCheck(TimeUnit.MINUTES.toMillis(5L));
      }
    }
  }

  /**
   * Stops the native engine and then the threat manager, setting only the engine state. Coming
   * from DETECTING, that records STAT_DETECTION_STOP and stops the MITM controller.
   */
  void stopNativeDetection() {
    log("stopNativeDetection()");

    Zips.stopDetection();
    threatManager.shutdown();

    updateDetectionState(null, ZEngineState.NOT_DETECTING, null);
  }

  private static void log(String s) {
    ZLog.i( "ZDetectionImpl: " + s);
  }

  /**
   * Same "zcloud" file that several methods here open directly.
   */
  private SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
  }

  /**
   * Registers the connectivity, restrictions and package receivers and the settings observer on
   * the given context.
   */
  void registerReceivers(Context context) {
    IntentFilter intentCon = new IntentFilter();
    intentCon.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    intentCon.addAction(Proxy.PROXY_CHANGE_ACTION);
    intentCon.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    intentCon.addAction(Intent.ACTION_USER_PRESENT);
    intentCon.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

    context.registerReceiver(connectivityReceiver, intentCon);

    if (Build.VERSION.SDK_INT >= 21) {
      // The restrictions-changed broadcast and RestrictionsManager exist from API 21, matching the
      // check in restrictionsReceiver.
      IntentFilter intentRest = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
      context.registerReceiver(restrictionsReceiver, intentRest);
    }

    IntentFilter intentFilter = new IntentFilter();
    // Package broadcasts carry a package: data URI, so without this scheme the filter would match
    // none of them.
    intentFilter.addDataScheme("package");
    intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
    // From API 26 the fully-removed action is used instead of the plain removed action.
    if (Build.VERSION.SDK_INT >= 26) {
      intentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
    } else {
      intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
    }

    context.registerReceiver(packageReceiver, intentFilter);

    // handle the legacy setting
    try {
      // One observer serves every URI, with notifyForDescendants false so only exact matches fire.
      // An exception stops the remaining registrations in this block and is only logged.
      context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.INSTALL_NON_MARKET_APPS), false, settingsObserver);
      if (Build.VERSION.SDK_INT < 17) {
        context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED), false, settingsObserver);
        context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.ADB_ENABLED), false, settingsObserver);
      } else {
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("package_verifier_user_consent"), false, settingsObserver);
        // checking for the always on VPN setting
        context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("always_on_vpn_app"), false, settingsObserver);
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED), false, settingsObserver);
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), false, settingsObserver);
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("package_verifier_include_adb"), false, settingsObserver);
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("verifier_verify_adb_installs"), false, settingsObserver);
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("ota_disable_automatic_update"), false, settingsObserver);
      }
    } catch (Exception e) {
      log("  init: " + e);
    }
  }

  /**
   * The native call returns an int, and 1 means running. Native start is skipped when already
   * running, but the threat manager is initialized on every call.
   */
  void startNativeDetection() {
    log("startNativeDetection()");
    int isRunning = Zips.isDetectionRunning();

    log("\tProcessing startNativeDetection -- engineState=" + detectionState.engineState);
    log("\tNative value: isDetectionRunning()=" + isRunning);

    // only start the native detection if it isn't
    // already running.
    if (isRunning != 1) {
      log("\tCalling native, since the native says it isn't running.");
      Zips.startDetection();
    } else {
      log("\tNot calling native, since the native says it is running.");
    }

    threatManager.initialize(getAppContext());

    // Re-queried after the start attempt. The engine moves to DETECTING only from NOT_DETECTING,
    // so an UPDATING state is left alone.
    if (Zips.isDetectionRunning() == 1) {
      if (detectionState.engineState == ZEngineState.NOT_DETECTING) {
        updateDetectionState(null, ZEngineState.DETECTING, null);
      }
    }
  }

  /**
   * Returns "" for a null context but null when no token is saved. Callers test with
   * TextUtils.isEmpty, which covers both.
   */
  public String getAuthToken(Context context) {
    if (context != null) {
      return getPrefs(context).getString("AUTH_TOKEN", null);
    }
    return "";
  }

  /**
   * A null context is ignored. Storing "" is how other methods clear the token.
   */
  public void setAuthToken(Context context, String authToken) {
    if (context != null) {
      getPrefs(context).edit().putString("AUTH_TOKEN", authToken).apply();
    }
  }

  /**
   * Replaces the state directly, with no client notification, stats or MITM changes.
   */
  public void setDetectionState(DetectionState state) {
    detectionState = state;
  }

  public void scheduleScanCheck(long delayMills) {
    // The scan decision runs on the ThreadingHelper after the delay, not on the caller's thread.
    ThreadingHelper.getInstance().submitTask(this::scheduleMalwareScan, delayMills);
  }

  public void updateDetectionState(ZCloudState newCloudState, ZEngineState newEngineState, ZErrorState newErrorState) {
    // Null arguments mean "keep the current value". The message is always null here.
    updateDetectionStateWithMessage(newCloudState, newEngineState, newErrorState, null);
  }

  public void logout() {
    ensureLoginHandler();
    // ensureLoginHandler guarantees a handler exists, so this never dereferences null.
    loginHandler.logout();
  }

  /**
   * Does nothing while the cloud state is RUNNING. Otherwise it refreshes the handler's app,
   * tenant, MDM, device and acceptor values and picks the first login method whose data exists.
   */
  public void startLoginFlow() {
    Context context = getAppContext();

    log( "detectLoginPath() cloudState=" + detectionState.cloudState);

    // Either attempt to re-login or create a new login handler for a new login type
    ensureLoginHandler();

    // Only attempt to login if we are not already logged in.  There are 4 permutations:
    // 1) We have an auth token saved.  Re-login with the auth token and update the config
    // 2) We have valid config data.  Attempt to login with that data
    // 3) We have been control purchased and need to get config data from the JWT
    // 4) We have a tenant id.  Login with the tenant and device id.
    //
    // Note that the flow doesn't go ahead down the line.  If a login method is attempted
    // and fails, then we won't fall transparently to the next method.

    if (detectionState.cloudState != ZCloudState.RUNNING) {
      // make sure we keep the login data updated in case it changed.
      loginHandler.setAppId(ConfigController.appId);
      loginHandler.setDefaultTenantId(ZDetectionInternal.getTenantId(getAppContext()));
      loginHandler.setMdmId(ZDetectionInternal.getMdmId(getAppContext()));
      loginHandler.setDeviceId(ZDetectionInternal.getDeviceId(getAppContext()));
      loginHandler.setAcceptor(getAcceptor2(getAppContext()));

      String auth = DetectionLoginManager.getInstance().getAuthToken(context);

      // ConfigController.isForce skips a saved auth token and moves on to the remaining methods.
      if (!ConfigController.isForce() && !TextUtils.isEmpty(auth)) {
        log("\tAttempt auth token login.");
        loginHandler.loginWithAuthToken(auth);
      } else if (ConfigController.hasLogin()) {
        log("\tAttempt config login.");
        loginHandler.loginWithConfigFile(ConfigController.username, ConfigController.password, ConfigController.activationId);
      } else if (ConfigController.getLicenseJWT() != null) {
        // Control Purchased Activation
        log("\tAttempt JWT login.");
        loginHandler.loginWithLicenseJWT(ConfigController.getLicenseJWT(), "");
      } else if (!TextUtils.isEmpty(ConfigController.getTenantId(getAppContext()))) {
        log("\tUse tenant and device id login.");
        loginHandler.loginWithTenantDeviceId(ConfigController.getTenantId(getAppContext()));
      }
      else {
        log("\tcancelLoginAttempt: None of the supported login flow matched, canceling login attempt.");
        // No login data of any kind was found, so the attempt is cancelled. That reports
        // LOGIN_CANCELLED and clears the acceptor.
        cancelLoginAttempt();
      }
    }
  }

  /**
   * Synchronized on this instance, so state replacement, side effects and notification happen as
   * one step. The transitions are: NOT_DETECTING or UPDATING to DETECTING records start and starts
   * MITM; DETECTING to NOT_DETECTING or UPDATING records stop and stops MITM; UPDATING to
   * NOT_DETECTING records stop and later stops all detection.
   */
  void updateDetectionStateWithMessage(ZCloudState newCloudState, ZEngineState newEngineState, ZErrorState newErrorState, String errorMessage) {
    synchronized (this) {

      log("updateDetectionState: " + newCloudState + "," + newEngineState + "," + newErrorState);

      // If a field is null, then it indicates that the value should not be changed.
      // We use the old values if new ones are null.
      if (newCloudState == null) {
        newCloudState = detectionState.cloudState;
      }

      if (newEngineState == null) {
        newEngineState = detectionState.engineState;
      }

      if (newErrorState == null) {
        newErrorState = detectionState.errorState;
      }

      // Create our new detection states
      DetectionState oldDetectionState = new DetectionState(detectionState.cloudState, detectionState.engineState, detectionState.errorState);
      // The error message is not merged like the other fields. A null message replaces any
      // previous one.
      DetectionState newDetectionState = new DetectionState(newCloudState, newEngineState, newErrorState, errorMessage);

      // Set the new detection state
      detectionState = newDetectionState;

      // The stop is deferred until after the client notification, so clients see the new state
      // before detection is torn down.
      boolean stopDetection = false;

      // Set the global stats for detection started and stopped.  This is needed to filter out events and scans that happened when we weren't running.  It also
      // Triggers the MITM controller.
      if ((oldDetectionState.engineState == ZEngineState.NOT_DETECTING || oldDetectionState.engineState == ZEngineState.UPDATING) && newDetectionState.engineState == ZEngineState.DETECTING) {
        ZipsStatistics.setStat("STAT_DETECTION_START", System.currentTimeMillis());
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "\tEngine DETECTING");
        // Start our MITM controller
        log("\tTR MITM - Now detecting");
        trMitmController.start(ZDetectionInternal.getAppContext());
      } else if (oldDetectionState.engineState == ZEngineState.DETECTING && (newDetectionState.engineState == ZEngineState.NOT_DETECTING || newDetectionState.engineState == ZEngineState.UPDATING)) {
        ZipsStatistics.setStat("STAT_DETECTION_STOP", System.currentTimeMillis());
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "\tEngine STOPPED");

        // Stop our MITM controller
        log("\tTR MITM - Not detecting");
        trMitmController.stop(ZDetectionInternal.getAppContext());
      } else if (oldDetectionState.engineState == ZEngineState.UPDATING && newDetectionState.engineState == ZEngineState.NOT_DETECTING) {
        ZipsStatistics.setStat("STAT_DETECTION_STOP", System.currentTimeMillis());
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "\tEngine failed to start. Will be stopped");
        stopDetection = true;
      }

      // Send an update to the client.  Only if the state has changed
      if (!newDetectionState.equals(oldDetectionState)) {
        // Whether a notification happens depends on DetectionState.equals.
        ZDetectionInternal.updateDetectionState(oldDetectionState, newDetectionState);
      }

      // Stop any additional detection if the engine failed to start
      if (stopDetection) {
        log("\tTR MITM - Not detecting");
        trMitmController.stop(ZDetectionInternal.getAppContext());

        ZDetectionInternal.stopAllDetection();
      }
    }
  }

  /**
   * Loads config when no license is present, applies the ignore_login_before cutoff, and then
   * copies managed restrictions into config and the device ID store.
   */
  private void processConfig(Context context) {
    log( "processConfig:");

    if (!ConfigController.hasLicense()) {
      // if a license key is isn't here at this point, then process the
      // config for it (if it exists)
      ConfigController.initConfig(context);
    }

    try {
      if (ConfigController.ignoreLoginBefore != null) {
        log("\tignore_login_before has been set - checking if we need to log out.");
        log("\tignore_login_before:" + ConfigController.ignoreLoginBefore);

        // The cutoff is read as year/month/day hour:minute in UTC. A value that fails to parse
        // throws into the catch below, which logs it, and no logout happens.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date ignoreBefore = simpleDateFormat.parse(ConfigController.ignoreLoginBefore);

        // Defaults to 0 when no login has been recorded. Any cutoff after the epoch then clears
        // local data.
        long lastLoginDate = getPrefs(context).getLong("last_login_date", 0);

        log("\tLast login occured at: " + new Date(lastLoginDate));

        if (lastLoginDate < ignoreBefore.getTime()) {
          // log in did not occur after the ignore before date, logout the device
          log("\tlast_login_date is later than ignore_login_before, removing all configuration and logging out");
          LogoutHandler logout = new LogoutHandler();
          logout.clearLocalData(context);
        }
      }
    } catch (Exception e) {
      log("\tignore_login_before processing failed: " + e);
      ZDetectionInternal.logEvent(ZLogLevel.WARNING, "ignore_login_before processing failed: " + e);
    }

    // tenantid and defaultchannel go to ConfigController. MDMDeviceID takes priority over uuid as
    // the stored MDM ID.
    if (Build.VERSION.SDK_INT >= 21) {
      RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
      Bundle applicationRestrictions = restrictionsManager.getApplicationRestrictions();

      if (applicationRestrictions.containsKey("tenantid")) {
        ConfigController.setTenantId(applicationRestrictions.getString("tenantid"));
      }

      if (applicationRestrictions.containsKey("defaultchannel")) {
        ConfigController.setAcceptor(applicationRestrictions.getString("defaultchannel"));
      }

      if (applicationRestrictions.containsKey("MDMDeviceID")) {
        DeviceIdStore.newInstance().saveMdmId(context, applicationRestrictions.getString("MDMDeviceID"));
      } else if (applicationRestrictions.containsKey("uuid")) {
        DeviceIdStore.newInstance().saveMdmId(context, applicationRestrictions.getString("uuid"));
      }
    }
  }

  /**
   * Skipped while RUNNING. The license is stored first, and the handler gets the client ID as MDM
   * ID only when setLicenseKey returns true. A false result does nothing, and a
   * LicenseKeyException reports NOT_RUNNING with LICENSE_INVALID.
   */
  void loginWithJwt2(String licenseJwt, String clientId) {
    log("loginWithJwt()");

    ensureLoginHandler();

    // Only attempt to log in if we are not running.
    if (detectionState.cloudState != ZCloudState.RUNNING) {
      try {
        if (ConfigController.setLicenseKey(getAppContext(), licenseJwt.getBytes())) {
          ZDetectionInternal.setMdmId(clientId);
          loginHandler.setMdmId(clientId);
          loginHandler.setDeviceId(ZDetectionInternal.getDeviceId(getAppContext()));
          loginHandler.setAcceptor(getAcceptor2(getAppContext()));
          loginHandler.loginWithLicenseJWT(licenseJwt, clientId);
        }
      }
      catch (LicenseKeyException ex) {
        updateDetectionStateWithMessage(ZCloudState.NOT_RUNNING, null, ZErrorState.LICENSE_INVALID, ex.getMessage());
      }
    }
  }

  void loginWithGood(String token, String mdmId, String deviceId) {
    log("loginWithGood()");

    ensureLoginHandler();

    // Only attempt to log in if we are not running.
    if (detectionState.cloudState != ZCloudState.RUNNING) {
      // Called only when not RUNNING. The token and IDs are passed straight through without
      // changing handler settings.
      loginHandler.loginForGood(token, mdmId, deviceId);
    }
  }

  /**
   * Both branches write the preference and the stat. A null or empty acceptor is stored as "".
   */
  public void setAcceptor(Context context, String acceptor) {
    log( "setAcceptor: " + acceptor);
    if (!TextUtils.isEmpty(acceptor)) {
      context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit()
              .putString("COMMUNICATION_CHANNEL", acceptor).apply();
      ZipsStatistics.setStat("STAT_CURRENT_ACCEPTOR", acceptor);
    } else {
      context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit()
              .putString("COMMUNICATION_CHANNEL", "").apply();
      ZipsStatistics.setStat("STAT_CURRENT_ACCEPTOR", "");
    }
  }

  /**
   * Resolves the acceptor in this order: the saved preference, ConfigController, the
   * defaultchannel restriction, the install referrer stat, and finally the release or staging
   * string resource. The first non-empty value wins.
   */
  public String getAcceptor2(Context context) {
    log( "getAcceptor()");
    String acceptor = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).getString("COMMUNICATION_CHANNEL", "");
    if (!TextUtils.isEmpty(acceptor)) {
      log("\tUsing saved value: " + acceptor);
      return acceptor;
    }

    acceptor = ConfigController.getAcceptor();
    if (!TextUtils.isEmpty(acceptor)) {
      log("\tUsing value from ConfigController: " + acceptor);
      return acceptor;
    }

    acceptor = ZDetectionInternal.getRestrictionString("defaultchannel");
    if (!TextUtils.isEmpty(acceptor)) {
      log("\tUsing value from RestrictionsManager: " + acceptor);
      return acceptor;
    }

    acceptor = ZipsStatistics.getStat("STAT_REFERRER_ACCEPTOR");
    if (!TextUtils.isEmpty(acceptor)) {
      log("\tUsing value from Install Referrer: " + acceptor);
      return acceptor;
    }

    if (Version.IS_RELEASE_VER) {
      log("\tUsing the release acceptor");
      return context.getString(R.string.release_acceptor);
    } else {
      log("\tUsing the staging acceptor");
      return context.getString(R.string.staging_acceptor);
    }
  }

  public DetectionState getDetectionState() {
    return detectionState;
  }

  void cancelLoginAttempt() {
    log("cancelLoginAttempt()");

    log("\tcloudState=" + detectionState.cloudState);

    // only cancel if we are currently trying to login
    // or already in a logged out state
    if (detectionState.cloudState == ZCloudState.AUTHENTICATING ||
            detectionState.cloudState == ZCloudState.NOT_RUNNING) {

      // reset the login handler if we have one
      if (loginHandler != null) {
        loginHandler.logout();
        loginHandler.reset();
      }

      updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.LOGIN_CANCELLED);

      setAcceptor(getAppContext(), "");
    }
  }

  /**
   * The throttle is checked when the task runs, not when it is submitted. For example, a run at 40
   * s after the last fetch is skipped, while one at 61 s fetches.
   */
  public void pollCommands(final long delayMills) {
        ThreadingHelper.getInstance().submitTask(new Runnable() {
          @Override
          public void run() {
            // quick throttling of requesting multiple commands in a minute.
            long diff = System.currentTimeMillis() - lastPollTime;

            if (diff > TimeUnit.MINUTES.toMillis(1)) {
              // no throttle necessary
              String url = ZDetectionInternal.getThreatResponseManager().getCommandsUrl();
              log("\tQuery command url: " + url);
              PushNotificationHelper.requestCommandFetch(url);
              lastPollTime = System.currentTimeMillis();
            } else {
              log("\tBypassing this message. Try to query too quickly. Last poll " + diff + " millis ago.");
            }
          }
        }, delayMills);
  }

  public void postDelayed(Runnable r, long timeInMillis) {
    // Any runnable goes to the shared ThreadingHelper with the delay in millis.
    ThreadingHelper.getInstance().submitTask(r, timeInMillis);
  }

  void loginManual(String host, String username, String password) {
    log("loginManual()");
    ensureLoginHandler();
    if (detectionState.cloudState != ZCloudState.RUNNING) {
      // Called only when not RUNNING, like the other login entry points.
      loginHandler.manualLogin(host, username, password);
    }
  }

  void loginWithActivationLink(String host, String path) {
    log("loginWithActivationLink()");
    ensureLoginHandler();
    if (detectionState.cloudState != ZCloudState.RUNNING) {
      // Resetting and clearing the queue drops any pending login, so only this activation token
      // login runs.
      loginHandler.reset();
      loginHandler.clearQueue();
      loginHandler.loginWithActivationToken(host, path);
    }
  }

  /**
   * Called only when not RUNNING. All parameters are passed straight through to iamTokenLogin.
   */
  void loginWithPing(String username, String realm, String callbackUrl, String host, String tenant, String clientId) {
    log("loginWithPing()");
    ensureLoginHandler();
    if (detectionState.cloudState != ZCloudState.RUNNING) {
      loginHandler.iamTokenLogin(username, realm, callbackUrl, host, tenant, clientId);
    }
  }

  void loginWithInTune(String tenant, String userId, String intuneToken, String acceptor, String accountsHost) {
    log("loginWithInTune()");

    ensureLoginHandler();

    // Only attempt to log in if we are not running.
    if (detectionState.cloudState != ZCloudState.RUNNING) {
      // The user ID is saved as the device ID and also set on the handler. The queue is cleared so
      // only this attempt remains.
      DeviceIdStore.newInstance().saveDeviceId(getAppContext(), userId);

      // clear out the queue so we only have the most recent
      loginHandler.clearQueue();

      loginHandler.setDeviceId(userId);

      // An explicit acceptor overrides the resolved one. A non-empty accountsHost becomes the
      // handler's default tenant ID.
      if (!TextUtils.isEmpty(acceptor)) {
        loginHandler.setAcceptor(acceptor);
      } else {
        loginHandler.setAcceptor(getAcceptor2(getAppContext()));
      }

      if (!TextUtils.isEmpty(accountsHost)) {
        loginHandler.setDefaultTenantId(accountsHost);
      }

      loginHandler.loginForInTune(tenant, userId, intuneToken);
    }
  }

  public boolean isThreatEnabled(ThreatType threatType) {
    // Answers from the dynamic threat configuration last passed to setThreatUrls.
    return threatManager.hasDynamicThreatType(threatType);
  }

  public void setThreatUrls(List<ZipsZcloud.zDynamicThreatUrl> threatUrls) {
    threatManager.onDynamicConfig(threatUrls);
  }
}
