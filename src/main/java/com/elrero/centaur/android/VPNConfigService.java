/*
 * Bound Android service through which approved management apps push VPN configuration JSON and
 * read back the configuration state. onBind returns an AIDLStub. Both of its calls first check the
 * calling package name against authorizedApps and the SHA-256 digest of its signing certificate
 * against authorizedSignatures. applyConfig stores the JSON with ConfigurationParserJSON and,
 * depending on the shared broadcast state, sends a local "configUpdate" broadcast to the running
 * VPN service. getConfigState reports currentState and errorMsg as a small JSON object. On
 * non-release builds onStartCommand also watches the configuration file, sends the same broadcast
 * when it changes, and keeps the service in the foreground while watching.
 */
package com.elrero.centaur.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.FileObserver;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elrero.centaur.android.aidl.IVPNConfigService;
import com.elrero.common.MiLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class VPNConfigService extends Service {
  private static final String TAG = "VPNConfigService";
  /**
   * These are the JSON keys written by toJson: the state id always goes under the first, and the
   * error text goes under the second only for CONFIG_ERROR.
   */
  private static final String KEY_RESPONSE_TYPE = "response";
  private static final String KEY_ERROR_MESSAGE = "error";
  public static final String RECEIVER_NAME =
      "com.elrero.acom.mdm.vpn.tunnel.MiTunnelVpnConfigurator$ConfigRequestReceiver";

  // @formatter:off
  public static String[][] authorizedApps = new String[][] {
    {"com.elrero", RECEIVER_NAME},
    {"de.telekom.mdm", RECEIVER_NAME},
    {"com.elrero.vodafone.MIClient", RECEIVER_NAME},
    {"com.elrero.mdmpp", RECEIVER_NAME},
    {"com.elrero.qa", RECEIVER_NAME},
    {"com.elrero.griffin", RECEIVER_NAME},
    {"com.elrero.anyware.android", RECEIVER_NAME},
    {"com.elrero.workplace.android", RECEIVER_NAME},
    {"com.elrero.anyware.android.odin", RECEIVER_NAME},
    {"com.elrero.anyware.android.qa", RECEIVER_NAME}
  };

  // @formatter:on
  private static final long TO_IGNORED = 1000L;
  /**
   * onEvent treats this event code as the end of watching: it clears the observer field so that a
   * later onStartCommand builds a new observer.
   */
  private static final int FO_IN_IGNORED = 0x00008000;
  private String errorMsg;
  /**
   * These are the SHA-256 digests of accepted signing certificates, filled in the constructor and
   * compared with the digest of the caller's first certificate.
   */
  private List<byte[]> authorizedSignatures = new ArrayList<byte[]>();

  /**
   * toJson writes the numeric id rather than the name, so CONFIG_OK, NEED_CONFIG and CONFIG_ERROR
   * reach callers as 0, 1 and 2.
   */
  public enum STATES {
    // Order is set by number
    CONFIG_OK(0), NEED_CONFIG(1), CONFIG_ERROR(2);

    private int id;

    private STATES(int id) {
      this.id = id;
    }

    public int getId() {
      return id;
    }
  }

  private FileObserver fileObserver;
  private STATES currentState = STATES.NEED_CONFIG;

  /**
   * The last digest is inserted at index 0, but isCallerAuthorized scans the whole list, so the
   * order does not change which callers pass.
   */
  public VPNConfigService() {
    authorizedSignatures.add(
        HexDump
            .hexStringToByteArray("C458352D57E96FDED5ABDE7C6EE9571D85A977886654E976454D93846CA4B5CD"));
    authorizedSignatures.add(
        HexDump
            .hexStringToByteArray("1F62314073521100EE8D0EDA110533BE5E373608A4FF0F4018713126185610B1"));
    authorizedSignatures.add(
        HexDump
            .hexStringToByteArray("32BCA528FF0D03E105EC0A44B17E3143DF644624E8FF885BD67F75E60D52C457"));
    authorizedSignatures.add(0, HexDump.hexStringToByteArray(
        "BD7D85A0BA2F6C5C360C806A98F4BEE276DA87A9D1F9C15E6528022CFA2EADDC"));
  }

  @Override
  public void onCreate() {
    MiLog.d(TAG, "VPN Config onCreate");

    super.onCreate();
    // The instance is handed to ConfigurationParserJSON through a static setter, and onCreate runs
    // before any bind, so this happens before any binder call arrives.
    ConfigurationParserJSON.setConfigService(this);

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    MiLog.d(TAG, "VPN Config OnStartCommand " + startId);

    // The null check stops repeated start commands from creating a second observer, and the
    // foreground notification below starts only together with a new observer.
    if (!GlobalState.isReleasePackage() && fileObserver == null) {
      fileObserver = new FileObserver(ConfigurationParserFile.CFG_PATH, FileObserver.MODIFY) {

        // This is seeded with the file's modification time, which is 0 for a missing file, so the
        // first event then passes the debounce.
        private long lastModified = new File(ConfigurationParserFile.CFG_PATH).lastModified();

        @Override
        public void onEvent(int event, String path) {
          MiLog.v(TAG, "Config file event " + event + " on " + path);
          // Even after the watch has ended, the event still goes through the debounce and the
          // broadcast below.
          if (event == FO_IN_IGNORED) {
            MiLog
                .i(TAG, "Stopped watching config file " + path + " with " + this);
            fileObserver = null;
          }
          long currentTime = System.currentTimeMillis();

          // Debounce: with lastModified at 10000, an event at 10400 gives 400 < 1000 and is
          // dropped, while one at 11200 passes and becomes the new reference.
          if ((currentTime - lastModified) < TO_IGNORED) {
            MiLog.i(TAG, "Ignore the contineous config file events");
            return;
          }

          lastModified = currentTime;

          // With no running VPN service the change is only logged, and because lastModified was
          // already updated, another event within 1000 ms is dropped as well.
          if (MIVpnService.getMiVpnService() != null) {

            Intent intent = new Intent("configUpdate");
            intent.putExtra("Caller", Binder.getCallingUid());
            LocalBroadcastManager.getInstance(MIVpnService.getMiVpnService()).sendBroadcast(intent);
          } else {
            MiLog.d(TAG, "VpnService not ready");
          }
        }
      };
      // Start watching config file
      fileObserver.startWatching();
      final GlobalState app = (GlobalState) getApplication();
      // The foreground notification level comes from the app's VPN configuration, and onDestroy
      // stops it together with the observer.
      MINotification.startForeground(app.getVpnConfig().getUINotificationLevel(), this,
          app.getString(R.string.srv_msg_config));
      MiLog.i(TAG, "Started watching config file " + ConfigurationParserFile.CFG_PATH + " with "
          + fileObserver);
    }

    // START_STICKY asks the system to recreate the service after it is killed, which runs
    // onStartCommand again and so recreates the observer.
    return Service.START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    MiLog.d(TAG, "VPN Config onBind");

    return new AIDLStub(this);
  }

  @Override
  public void onDestroy() {
    MiLog.d(TAG, "VPN Config onDestroy");

    if (fileObserver != null) {
      final GlobalState app = (GlobalState) getApplication();
      MINotification
          .stopForeground(app.getVpnConfig().getUINotificationLevel(), this, "");

      MiLog.i(TAG, "Stopping watching config file " + ConfigurationParserFile.CFG_PATH + " with "
          + fileObserver);
      fileObserver.stopWatching();
      fileObserver = null;
    }

    super.onDestroy();
  }

  /**
   * Both calls check isCallerAuthorized, which reads Binder.getCallingUid, so the check must run
   * inside the incoming binder transaction.
   */
  private class AIDLStub extends IVPNConfigService.Stub {

    private Service service;

    public AIDLStub(Service service) {
      this.service = service;
    }

    @Override
    public String getConfigState() {

      // Rejected callers get an empty string rather than JSON, so a client must test for it before
      // parsing.
      if (!isCallerAuthorized()) {
        MiLog.e(TAG, "CONFIG:  caller not authorized");
        return "";
      }

      // With no VPN service running, the reply is CONFIG_OK whatever currentState holds, and since
      // errorMsg is dropped for that state it is always {"response":0}.
      if (MIVpnService.getMiVpnService() == null) {
        MiLog.d(TAG, "CONFIG: getConfigState - VpnService not ready");
        return toJson(STATES.CONFIG_OK, errorMsg);
      }

      // A CONFIG_OK report also sets the shared broadcast state to CFG_NOT_WAITING, and that state
      // decides whether the next applyConfig broadcasts.
      if (currentState == STATES.CONFIG_OK) {
        ConfigurationParserJSON.CONF_STATE
            .setBroadcastState(ConfigurationBroadcastState.CFGSTATE.CFG_NOT_WAITING);
      }
      MiLog.d(TAG, "CONFIG: getConfigState  " + currentState + " "
          + ((currentState == STATES.CONFIG_OK || errorMsg == null) ? "" : errorMsg));
      return toJson(currentState, errorMsg);
    }

    @Override
    public void applyConfig(String json) {
      try {
        MiLog.d(TAG,
            "CONFIG: VPN Config received while " + ConfigurationParserJSON.CONF_STATE
                .getBroadcastState());

        if (!isCallerAuthorized()) {
          MiLog.e(TAG, "caller not authorized");
          return;
        }

        // The JSON is stored before the state check, so it is kept even when no broadcast follows.
        ConfigurationParserJSON.setRawJson(json);
        // When nothing is waiting, a broadcast carrying the caller's UID is sent. Otherwise only
        // the state is switched, so a second applyConfig in a row does broadcast.
        if (ConfigurationParserJSON.CONF_STATE.getBroadcastState()
            == ConfigurationBroadcastState.CFGSTATE.CFG_NOT_WAITING) {
          if (MIVpnService.getMiVpnService() != null) {
            Intent intent = new Intent("configUpdate");
            intent.putExtra("Caller", Binder.getCallingUid());
            LocalBroadcastManager.getInstance(MIVpnService.getMiVpnService()).sendBroadcast(intent);
          } else {
            MiLog.d(TAG, "VpnService not ready");
          }
        } else {
          ConfigurationParserJSON.CONF_STATE
              .setBroadcastState(ConfigurationBroadcastState.CFGSTATE.CFG_NOT_WAITING);
          MiLog.d(TAG, "applyConfig expected");
        }
      } catch (Exception e) {
        // Any exception is only logged, so the caller gets no error back from this void call.
        MiLog.d(TAG, "  exception in applyConfig: " + e.getMessage());
      }

    }
  }

  /**
   * The cache is static and shared by all instances, and nothing here clears it once it is set.
   */
  private static String installedMobileAtWorkBundleId;

  /**
   * Packages are tried in array order, and the first one the PackageManager knows is cached. If
   * none is installed it returns null without caching, so every later call scans again.
   */
  public static String getMobileAtWork(Context ctx) {
    if (installedMobileAtWorkBundleId != null) {
      return installedMobileAtWorkBundleId;
    }

    boolean found = false;

    for (String[] atwAppDetails : authorizedApps) {
      try {
        final PackageInfo info = ctx.getPackageManager().getPackageInfo(atwAppDetails[0], 0);
        if (info != null) {
          found = true;
          installedMobileAtWorkBundleId = atwAppDetails[0];
          MiLog.i(TAG, "found EMM Client '" + installedMobileAtWorkBundleId + "'");
          break;
        }
      } catch (PackageManager.NameNotFoundException e) {
      }
    }

    if (!found) {
      MiLog.i(TAG, "EMM client is not installed on this device ");
    }

    return installedMobileAtWorkBundleId;
  }

  public STATES getCurrentState() {
    return currentState;
  }

  public void setCurrentState(STATES currentState) {
    this.currentState = currentState;
  }

  public String getErrorMsg() {
    return errorMsg;
  }

  public void setErrorMsg(String errorMsg) {
    this.errorMsg = errorMsg;
  }

  /**
   * Example: toJson(CONFIG_ERROR, "bad \"x\"") gives {"response":2,"error":"bad \"x\""}, with
   * JSONObject.quote adding quotes and escaping. A null message or any other state gives just
   * {"response":N}.
   */
  public String toJson(STATES state, String message) {
    StringBuilder builder = new StringBuilder();
    builder.append("{\"");
    builder.append(KEY_RESPONSE_TYPE);
    builder.append("\":");
    builder.append(state.getId());
    if (state == STATES.CONFIG_ERROR && message != null) {
      builder.append(",\"");
      builder.append(KEY_ERROR_MESSAGE);
      builder.append("\":");
      builder.append(JSONObject.quote(message));
    }
    builder.append("}");
    return builder.toString();
  }

  /**
   * Block unauthorized callers to prevent abuses
   */
  private boolean isCallerAuthorized() {
    try {
      final PackageManager packageManager = this.getPackageManager();
      final int callerUid = Binder.getCallingUid();
      final String callerName = packageManager.getNameForUid(callerUid);

      // GET_SIGNATURES fills packageInfo.signatures, which is read below, and an unknown name
      // throws into the catch, which returns false.
      final PackageInfo packageInfo = packageManager
          .getPackageInfo(callerName, PackageManager.GET_SIGNATURES);

      if (packageInfo == null) {
        throw new SecurityException("cannot find package for " + callerName);
      }

      boolean found = false;
      // First gate: the package name must equal an entry in the first column of authorizedApps,
      // ignoring case.
      for (String[] atwAppDetails : authorizedApps) {
        if (atwAppDetails[0].equalsIgnoreCase(callerName)) {
          MiLog.d(TAG,
              "found '" + callerName + "'");
          found = true;
          break;
        }
      }
      if (!found) {
        MiLog.v(TAG,
            "not found '" + callerName + "'");

        return false;
      }
      // Second gate: only signatures[0] is checked. Its full DER encoding is hashed with SHA-256
      // and compared with each authorized digest.
      final CertificateFactory factory = CertificateFactory.getInstance("X509");
      final X509Certificate cert = (X509Certificate) factory.generateCertificate(
          new ByteArrayInputStream(packageInfo.signatures[0].toByteArray()));
      final MessageDigest md = MessageDigest.getInstance("SHA256");
      byte[] publicKey = md.digest(cert.getEncoded());
      for (byte[] b : authorizedSignatures) {
        if (MessageDigest.isEqual(publicKey, b)) {
          return true;
        }
      }

      MiLog.v(TAG,
          "unknown client signature:'" + callerName + "'");

      return false;
    } catch (Exception e) {
      // Any exception, such as an unknown algorithm or an unparsable certificate, leaves the
      // caller rejected.
      MiLog.e(TAG, "caller authorization: " + e.getMessage());
    }
    return false;
  }
}
