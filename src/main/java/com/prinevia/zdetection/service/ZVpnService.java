/*
 * An Android VpnService that establishes a tunnel interface when created and hands it to ZVpnApi,
 * to which most instance methods simply forward. Other code reaches the running instance through
 * runOnVpnService, which binds without creating the service, runs a VpnRunnable on it, then
 * unbinds. enableLocalVpnAndAskPermission begins the permission flow; its listener, or the polling
 * task, later starts the service. Static volatile flags are shared across threads to record which
 * feature started the VPN and whether it runs. The ...IfRunning helpers act only when IsRunning is
 * true.
 */
package com.prinevia.zdetection.service;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.system.OsConstants;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.api.v1.siteinsight.VpnNotificationCallback;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.AlwaysOnVpn;
import com.prinevia.zdetection.utils.ZPermissionChecker;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

/**
 * VPN service used for the Phishing, Network Sinkhole, and Tunnel Unsecure Traffic features.
 */
public class ZVpnService extends VpnService {

  /**
   * Holds the timer of the current permission polling task, or null when none is polling. It is
   * written by VpnPermissionListener and PermissionCheckTask.
   */
  static Timer permissionCheckTimer = null;
  /**
   * Returned from onBind. runOnVpnService casts the received IBinder to MyBinder to reach this
   * instance, which works only for callers in the same process.
   */
  private final IBinder mBinder = new MyBinder();
  private static final String TAG = "ZVpnService";
  private final ZVpnApi vpnApi;

  /**
   * Requested by enableLocalVpnAndAskPermission and looked up in the granted list by
   * VpnPermissionListener.
   */
  public static final String VPN_ANDROID_PERMISSION = "prinevia.mock.permission.localvpn";
  private static final String VPN_ADDRESS = "10.0.0.2";

  private static final String IPv4_ROUTE = "0.0.0.0";

  /** For when VPN is triggered by network sink holing. */
  public static volatile boolean WasStartedBySinkhole;

  /** For when VPN is enabled for Tunnel Unsecure Traffic. */
  public static volatile boolean WasStartedByTunnelUnsecureTrafficAction;

  public static volatile boolean WasStartedByUser;

  public static volatile boolean IsRunning;

  /** Flags and originating threat UUIDs for Network Sinkhole and Tunnel Unsecure Traffic. */
  public static volatile boolean isNetworkSinkholeEnabled, isTunnelUnsecureTrafficEnabled;
  public static volatile String sinkholeOriginalThreatUUID,
      tunnelUnsecureTrafficOriginalThreatUUID;

  /** Phishing detection. */
  public static volatile boolean isPhishingVpnEnabled;

  public class MyBinder extends Binder {
    public ZVpnService getService() {
      return ZVpnService.this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {

      // A transaction with code LAST_CALL_TRANSACTION is handled as a revoke, so it reaches
      // vpnApi.onRevoke. Every other code gets Binder's default handling.
      if (code == IBinder.LAST_CALL_TRANSACTION) {
        onRevoke();
        return true;
      }

      return super.onTransact(code, data, reply, flags);
    }
  }

  /**
   * vpnApi is created here, so it exists before onCreate passes it the interface.
   */
  public ZVpnService() {

    // initialize the vpn api
    vpnApi = new ZVpnApi(this);
  }

  public static void enableLocalVpnAndAskPermission(
      final Context context, VpnRunnable runnable, Intent intent) {

    info("enableLocalVpnAndAskPermission");

    // Below API 23 (M) no permission is requested and nothing is started.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      info("Will not install VPN. Android version needs to be >= M.");
      return;
    }

    ZPermissionChecker permissionChecker = new ZPermissionChecker(context, false);

    List<String> perms = new ArrayList<>();
    perms.add(ZVpnService.VPN_ANDROID_PERMISSION);

    ZDetectionInternal.getDebugLogger().logEvent(ZLogLevel.DEBUG, "Starting VPN");

    // The listener receives the result and either starts the service or begins polling for
    // consent.
    permissionChecker.checkPermissions(
        new VpnPermissionListener(context, runnable, intent), perms);
  }

  static void info(String message, Object... args) {
    ZLog.i(TAG + ": " + message, args);
  }

  public static void reloadPhishingDBsIfRunning(Context context) {
    if (IsRunning) {
      runOnVpnService(
          context,
          new VpnRunnable() {
            @Override
            public void run(ZVpnService service) {
              service.reloadPhishingDBs();
            }
          });
    }
  }

  public static void reloadVPNSettingsIfRunning(Context context) {
    if (IsRunning) {
      // The method reference fits VpnRunnable because run takes the service as its only argument.
      runOnVpnService(context, ZVpnService::reloadVPNSettings);
    }
  }

  /**
   * Binding with flags 0 never creates the service; it only connects to an instance that exists.
   * Once connected, the runnable runs with its exceptions swallowed, and the connection is unbound
   * right away, so each call is a single short bind.
   */
  public static void runOnVpnService(final Context context, final VpnRunnable runnable) {
    ServiceConnection connection =
        new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName name, IBinder iBinder) {
            try {
              final ZVpnService service = ((ZVpnService.MyBinder) iBinder).getService();
              if (service != null) {
                try {
                  runnable.run(service);
                } catch (Exception ex) {
                  // ignore and unbind
                }
              }
              context.unbindService(this);
            } catch (Exception e) {
              // ignored
            }
          }

          @Override
          public void onServiceDisconnected(ComponentName name) {
            ZVpnService.info("\tDisconnected from zVPN service");
          }
        };

    try {
      Intent serviceIntent = new Intent(context, ZVpnService.class);

      // only used to bind to the existing Service
      int bindFlags = 0;

      // A false result means no connection will arrive. Unbinding releases the registration, and
      // any exception from it is ignored.
      if (!context.bindService(serviceIntent, connection, bindFlags)) {
        context.unbindService(connection);
      }
    } catch (Exception ex) {
      // ignored
    }
  }

  public static void stopVpnIfRunning(Context context) {
    if (IsRunning) {
      runOnVpnService(
          context,
          new VpnRunnable() {
            @Override
            public void run(ZVpnService service) {
              stopRunningVpn(service);
            }
          });
    }
  }

  private static void stopRunningVpn(ZVpnService service) {
    service.stopVpn();
  }

  /**
   * Unlike the reload and stop helpers, this does not check IsRunning before binding.
   */
  public static void whitelistUrl(Context context, final String url) {
    ZVpnService.runOnVpnService(
        context,
        new ZVpnService.VpnRunnable() {
          @Override
          public void run(ZVpnService vpnService) {
            addToWhitelist(url, vpnService);
          }
        });
  }

  private static void addToWhitelist(String url, ZVpnService vpnService) {
    vpnService.vpnApi.notifyWhitelisted(url);
  }

  /**
   * An action to run against the bound service instance, called from onServiceConnected.
   */
  public interface VpnRunnable {

    void run(ZVpnService vpnService);
  }

  public void deviceLog(String message) {
    ZDetectionInternal.logEvent(ZLogLevel.DEBUG, message);
  }

  public void disableNetworkSinkhole() {
    vpnApi.disableNetworkSinkhole();
  }

  public void disablePhishing() {
    vpnApi.disablePhishing();
  }

  public void disableTunnelUnsecureTraffic() {
    vpnApi.disableTunnelUnsecureTraffic();
  }

  public void enableNetworkSinkhole(String uuid) {
    vpnApi.enableNetworkSinkhole(uuid);
  }

  public void enablePhishing() {
    vpnApi.enablePhishing();
  }

  public void enableTunnelUnsecureTraffic(String uuid) {
    vpnApi.enableTunnelUnsecureTraffic(uuid);
  }

  public JSONObject getStats() {
    JSONObject stats = vpnApi.getStats();
    return stats;
  }

  @Override
  public IBinder onBind(Intent intent) {
    ZLog.i("ZVpnService onBind(): " + intent);

    return mBinder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    info("onCreate()");
    // Create the vpn part of onCreate():
    VpnService.Builder builder = new VpnService.Builder();

    builder.addAddress(VPN_ADDRESS, 32);
    builder.addRoute(IPv4_ROUTE, 0);

    // Allowing both families lets IPv6 traffic, which has no route here, bypass the tunnel instead
    // of being blocked.
    builder.allowFamily(OsConstants.AF_INET);
    builder.allowFamily(OsConstants.AF_INET6);
    builder.addDnsServer("8.8.8.8");

    // An MTU of 1600 sets the largest packet read from or written to the interface.
    builder.setMtu(1600);

    ParcelFileDescriptor vpnInterface = null;
    try {
      // Create a new interface using the builder and save the parameters.
      vpnInterface =
          builder.setSession("VPN Service").setConfigureIntent(null).establish();

      // Continue with onCreate():
      vpnApi.onCreate(vpnInterface);

    } catch (Exception e) {
      // If establishing the interface or vpnApi.onCreate throws, the service stops itself.
      info("Error getting vpnInterface.");
      stopSelf();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    vpnApi.onDestroy();
  }

  @Override
  public void onRevoke() {
    super.onRevoke();

    vpnApi.onRevoke();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    info("onStartCommand(): " + AlwaysOnVpn.checkCurrentValue(getApplicationContext()));

    VpnNotificationCallback vpnNotificationCallback =
        ZDetectionInternal.getVpnNotificationCallback();

    // A service started with startForegroundService must call startForeground. Without a callback
    // there is no notification to pass, so this throws instead.
    if (vpnNotificationCallback == null) {
      throw new IllegalArgumentException(
          "A VpnNotificationCallback must be provided to the ZProtect.setVpnNotificationCallback method");
    }

    Notification notification =
        vpnNotificationCallback.onVpnNotificationRequired(getApplicationContext());

    startForeground(7337, notification);

    // START_STICKY asks the system to recreate the service if it is killed while started.
    return android.app.Service.START_STICKY;
  }

  public void reloadPhishingDBs() {
    vpnApi.reloadPhishingDBs();
  }

  public void reloadVPNSettings() {
    vpnApi.reloadVPNSettings();
  }

  public void stopVpn() {
    vpnApi.stopVpn();
  }
}
