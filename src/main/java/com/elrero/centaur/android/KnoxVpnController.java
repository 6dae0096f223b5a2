/*
 * Acts as a bound Android service that implements the Knox VPN provider interface, keeping named
 * VPN profiles in a map shared through GlobalState and mirrored to per-profile SharedPreferences
 * files named "PF-" plus the profile name. Binder calls arrive in AIDLStub, which logs the calling
 * package and then delegates to the controller's synchronized profile methods, which load profiles
 * lazily from preferences. startConnection records and persists the active profile name, then
 * starts and binds MIVpnService. stopConnection reverses that through the same ServiceConnection,
 * whose callbacks keep serviceBound and vpnServiceBinder in step. getActiveProfile and
 * setCurrentState let other code read the active profile's vendor settings and record its
 * connection state.
 */
package com.elrero.centaur.android;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elrero.common.MiLog;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.net.vpn.serviceprovider.IKnoxVpnService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class KnoxVpnController extends Service {

  protected final static String TAG = "KnoxVpnController";

  /**
   * Preferences file and key that hold the active profile name, so onCreate can restore it after
   * the service is recreated.
   */
  private static final String VPN_PROFILE_PREFS = "VPN_PROFILE_PREFS";
  private static final String ACTIVE_PROFILE = "ACTIVE_PROFILE";

  /**
   * The map instance is stored in GlobalState, so a recreated controller in the same process
   * reuses the already loaded profiles.
   */
  private Map<String, VpnProfile> profiles; // profile name -> profile

  /**
   * Volatile because the connection callbacks write these fields while binder threads read them in
   * startConnection and stopConnection.
   */
  private volatile boolean serviceBound;
  private volatile IBinder vpnServiceBinder;
  /**
   * Shared by startConnection (bind), stopConnection (unbind plus a manual disconnect call) and
   * onDestroy, so all three see one bound state.
   */
  private final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      vpnServiceBinder = service;
      serviceBound = true;

      try {
        // getInterfaceDescriptor is a remote call; its RemoteException is only reported and does
        // not undo the bound state set above.
        MiLog.d(TAG, "Bound service " + name + " : " + service.getInterfaceDescriptor());
      } catch (RemoteException err) {
        MiLog.reportException(TAG, err);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
      vpnServiceBinder = null;

      MiLog.d(TAG, "Unbound service " + name);
    }
  };

  /**
   * Every bind gets a fresh stub, but all stubs act on this controller's shared profile map and
   * connection.
   */
  @Override
  public IBinder onBind(Intent intent) {
    MiLog.d(TAG, "KNOX Controller onBind");
    return new AIDLStub(this);
  }

  /** {@inheritDoc} */
  @Override
  public void onCreate() {

    MiLog.d(TAG, "KNOX Controller onCreate");
    super.onCreate();
    // Registers this instance with ConfigurationParserKNOX; onDestroy clears the registration
    // again.
    ConfigurationParserKNOX.setConfigService(this);
    // Takes the process-wide map, or creates an empty one and publishes it so later instances find
    // it.
    profiles = ((GlobalState) getApplication()).getVpnProfiles();
    if (profiles == null) {
      profiles = new HashMap<String, VpnProfile>();
      ((GlobalState) getApplication()).setVpnProfiles(profiles);
    }

    // Restores the persisted active profile name into GlobalState; it is null when none was ever
    // saved.
    SharedPreferences settings =
        getApplication().getSharedPreferences(VPN_PROFILE_PREFS, MODE_PRIVATE);
    String activeProfileName = settings.getString(ACTIVE_PROFILE, null);
    ((GlobalState) getApplication()).setProfName(activeProfileName);
  }

  /** {@inheritDoc} */
  @Override
  public void onDestroy() {
    MiLog.d(TAG, "KNOX Controller onDestroy");
    ConfigurationParserKNOX.setConfigService(null);
    // unbindService is only legal for a connection that is currently bound, so the flag guards it.
    if (serviceBound) {
      unbindService(serviceConnection);
    }
    super.onDestroy();
  }

  /** {@inheritDoc} */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    MiLog.d(TAG, "KNOX Controller OnStartCommand " + startId);
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * @param state Set current connection state to the active profile
   */
  public synchronized void setCurrentState(final VpnProfile.CONNSTATE state, final String errMsg) {
    // The active name lives in GlobalState rather than in this class, so setActiveProfile must run
    // first for a state to be recorded.
    String activeProfile = ((GlobalState) getApplication()).getProfName();
    if (activeProfile == null || activeProfile.isEmpty()) {
      MiLog.i(TAG, "setCurrentState - no VPN profile to start yet.");
    } else {
      // Only profiles already in memory are updated; a profile that exists only in preferences is
      // not loaded here, and the call just logs a warning.
      if (profiles.containsKey(activeProfile)) {
        profiles.get(activeProfile).state = state;
        profiles.get(activeProfile).errMsg = errMsg;
        MiLog.d(TAG,
            "Set profile " + activeProfile + " state to " + state.name() + " : " + errMsg);
      } else {
        MiLog.w(TAG, "setCurrentState to non-existing profile " + activeProfile);
      }
    }
  }

  /**
   * @return Vendor configuration of the active profile as JSON, with additional KNOX control values
   */
  public String getActiveProfile() {
    // Returns null when no profile is active, and "{}" when the active name has no stored profile
    // or its JSON lacks the expected sections.
    String activeProfile = ((GlobalState) getApplication()).getProfName();
    String jsonConfig = null; // null when there is no active profile
    if (activeProfile == null || activeProfile.isEmpty()) {
      MiLog.i(TAG, "getActiveProfile - no VPN profile to start yet.");
    } else {
      try {
        VpnProfile profile = getVendorProfile(activeProfile);
        // A missing KNOX_VPN_PARAMETERS or vendor object throws JSONException and falls through to
        // the "{}" result below.
        JSONObject json = (profile != null) ? profile.config.getJSONObject("KNOX_VPN_PARAMETERS")
            .getJSONObject("vendor") : new JSONObject();
        // Control keys are added only for profiles installed by the Knox framework and only when
        // the vendor object is non-empty; a plain profile returns its vendor object unchanged.
        if (json.length() != 0 && profile.inKnox) {
          // Copies into a new object so the added control keys never end up in the stored profile
          // config.
          JSONObject newJson = new JSONObject();
          Iterator<String> i = json.keys();
          while (i.hasNext()) {
            String k = i.next();
            newJson.put(k, json.get(k));
          }
          newJson.put("EnableUserControl", "False");
          newJson.put("HideUserControl", "True");
          newJson.put("appRunningCheckIntervalSec", "0");
          json = newJson;
        }
        jsonConfig = json.toString();
      } catch (JSONException e) {
        MiLog.e(TAG, e.toString());
        jsonConfig = "{}";
      }
    }
    return jsonConfig;
  }

  /**
   * Updates the in-memory name and persists it; passing null clears the saved name, as
   * startConnection does on failure.
   */
  public void setActiveProfile(final String profName) {
    ((GlobalState) getApplication()).setProfName(profName);

    SharedPreferences settings =
        getApplication().getSharedPreferences(VPN_PROFILE_PREFS, MODE_PRIVATE);
    SharedPreferences.Editor edit = settings.edit();

    edit.putString(ACTIVE_PROFILE, profName);
    // commit writes synchronously, so the name is on disk before startConnection starts the VPN
    // service.
    edit.commit();
  }

  /**
   * The comparison ignores case, while the profile map and preference file names are
   * case-sensitive.
   */
  public boolean isActiveProfile(final String profName) {
    return (profName != null)
        && profName.equalsIgnoreCase(((GlobalState) getApplication()).getProfName());
  }

  /**
   * @return Name of imported profile.
   */
  public synchronized String addVendorProfile(final String jsonConfig, final int caller) throws JSONException {
    MiLog.d(TAG, "addVendorProfile from " + caller);
    // Both lookups below throw JSONException before any state changes, so malformed input leaves
    // the map and preferences untouched.
    JSONObject json = new JSONObject(jsonConfig);
    String profName = json.getJSONObject("KNOX_VPN_PARAMETERS").getJSONObject("profile_attribute")
        .getString("profileName");
    // throws if the vendor section is missing
    json.getJSONObject("KNOX_VPN_PARAMETERS").getJSONObject("vendor");
    VpnProfile profile;
    // Each profile has its own preferences file; its "config" entry marks that the profile was
    // saved earlier.
    SharedPreferences settings = getSharedPreferences("PF-" + profName, MODE_PRIVATE);
    // A profile not in memory but saved earlier is restored first, keeping whatever importFrom
    // reads, and then takes the newly supplied JSON as its config.
    if (!profiles.containsKey(profName)) {
      if (settings.contains("config")) {
        try {
          profile = new VpnProfile();
          profile.importFrom(settings);
          profile.config = json;
          profiles.put(profName, profile);
        } catch (JSONException e) {  
          profile = new VpnProfile(json);
          profiles.put(profName, profile);
        }
      } else {
        profile = new VpnProfile(json); 
        profiles.put(profName, profile);
      }
    } else {
      profile = profiles.get(profName);
      profile.config = json;
    }
    // if caller is Knox System framework we put this profile in Knox
    profile.inKnox = (caller == 1000);
    // Saves the profile every time, so the updated config and inKnox flag survive a restart.
    profile.exportTo(settings);
    return profName;
  }

  /**
   * @return Vendor profile by name.
   */
  public synchronized VpnProfile getVendorProfile(final String profName) {
    // Lazy load: the map is the cache and preferences are the backing store.
    if (!profiles.containsKey(profName)) {
      SharedPreferences settings = getSharedPreferences("PF-" + profName, MODE_PRIVATE);
      if (settings.contains("config")) {
        MiLog.d(TAG, "Has the profile " + profName + " in preferences, loading...");
        try {
          VpnProfile profile = new VpnProfile();
          profile.importFrom(settings);
          profiles.put(profName, profile);
        } catch (JSONException e) {
          MiLog.e(TAG, "JSON exception in getVendorProfile " + profName);
          MiLog.reportException(TAG, e);
          // Corrupt saved data is erased, so later lookups of this name return null instead of
          // failing again.
          settings.edit().clear().commit();
        }
      }
    }
    // Null means the name is neither loaded nor saved; callers map that to error codes such as 1
    // or DELETED.
    return profiles.containsKey(profName) ? profiles.get(profName) : null;
  }

  /**
   * Clears the saved file and the in-memory entry, but returns true only when the profile was
   * loaded in memory; a profile that was only saved is still erased yet reports false.
   */
  public synchronized boolean removeVendorProfile(final String profName) {
    MiLog.d(TAG, "removeVendorProfile: " + profName);
    SharedPreferences settings = getSharedPreferences("PF-" + profName, MODE_PRIVATE);
    if (settings.contains("config")) {
      settings.edit().clear().apply();
    }
    VpnProfile value = profiles.remove(profName);
    return value != null;
  }

  /**
   * Returns the package name for the binder caller's uid. If getNameForUid throws a
   * SecurityException, "unknown" is kept; if only getPackageInfo fails, the uid name is still
   * returned.
   */
  private String getCaller() {
    String packageName = "unknown";
    try {
      PackageManager pm = getPackageManager();
      packageName = pm.getNameForUid(Binder.getCallingUid());
      PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      if (info == null) {
        throw new SecurityException("cannot find package for " + packageName);
      }
    } catch (SecurityException | PackageManager.NameNotFoundException e) {
      // Do nothing
    }
    return packageName;
  }

  /**
   * Binder entry points; each method runs on a binder thread and relies on the controller's
   * synchronized methods for map access.
   */
  private class AIDLStub extends IKnoxVpnService.Stub {

    private Service service;

    public AIDLStub(final Service service) {
      this.service = service;
    }

    /**
     * Returns 0 on success and 1 when the JSON cannot be parsed; despite its name, configPath
     * carries the JSON text itself.
     */
    @Override
    public int createConnection(final String configPath) throws RemoteException {
      try {
        // The full configuration is logged only outside release packages.
        if (!GlobalState.isReleasePackage()) {
          MiLog.v(TAG, getCaller() + " creating profile: " + configPath);
        }
        // The caller's uid decides inKnox inside addVendorProfile.
        String profName = addVendorProfile(configPath, Binder.getCallingUid());
        MiLog.i(TAG, getCaller() + " createConnection: " + profName);
        MiLog.d(TAG,
            "Current active profile name is " + ((GlobalState) getApplication()).getProfName());
      } catch (JSONException e) {
        MiLog.e(TAG, "JSON exception in createConnection");
        MiLog.reportException(TAG, e);
        return 1;
      }
      return 0;
    }

    @Override
    public int removeConnection(final String profName) throws RemoteException {
      MiLog.i(TAG, getCaller() + " removeConnection: " + profName);
      // The profile is removed even when it is active; the running VPN service is then told
      // through a local broadcast rather than stopped here.
      boolean up = removeVendorProfile(profName);
      if (isActiveProfile(profName)) {
        MIVpnService vpn = MIVpnService.getMiVpnService();
        if (vpn != null) {
          Intent intent = new Intent("configUpdate");
          intent.putExtra("Caller", Binder.getCallingUid());
          // The broadcast carries the caller uid under "Caller", so the receiver can tell who
          // changed the configuration.
          LocalBroadcastManager.getInstance(vpn).sendBroadcast(intent);
        } else {
          MiLog.d(TAG, "VpnService not ready");
        }
      }
      // Returns 0 when a loaded profile was removed, 1 otherwise.
      return up ? 0 : 1;
    }

    @Override
    public List<String> getAllConnections() throws RemoteException {
      MiLog.d(TAG, getCaller() + " getAllConnections: ");
      List<String> connections = new LinkedList<String>();
      // Locks the controller so the iteration cannot overlap the synchronized methods that add or
      // remove entries; only profiles already in memory are listed.
      synchronized (KnoxVpnController.this) {
        for (VpnProfile profile : profiles.values()) {
          connections.add(profile.config.toString());
        }
      }
      return connections;
    }

    @Override
    public String getConnection(final String profName) throws RemoteException {
      MiLog.d(TAG, getCaller() + " getConnection: " + profName);
      VpnProfile profile = getVendorProfile(profName);
      return (profile != null) ? profile.config.toString() : null;
    }

    /**
     * None of the certificate methods are supported; they return false or null after logging.
     */
    @Override
    public boolean setUserCertificate(final String certAlias, final byte[] data, final String password)
        throws RemoteException {
      MiLog.d(TAG, getCaller() + " unsupported setUserCertificate: " + certAlias);
      return false;
    }

    @Override
    public boolean setCACertificate(final String certAlias, final byte[] data) throws RemoteException {
      MiLog.d(TAG, getCaller() + " unsupported setCACertificate: " + certAlias);
      return false;
    }

    @Override
    public CertificateInfo getUserCertificate(final String certAlias) throws RemoteException {
      MiLog.d(TAG, getCaller() + " unsupported getUserCertificate: " + certAlias);
      return null;
    }

    @Override
    public CertificateInfo getCACertificate(final String certAlias) throws RemoteException {
      MiLog.d(TAG, getCaller() + " unsupported getCACertificate: " + certAlias);
      return null;
    }

    @Override
    public int startConnection(final String profName) throws RemoteException {
      MiLog.i(TAG, getCaller() + " startConnection: " + profName);
      // Returns 1 for an unknown profile, -1 if startup throws, and 0 both after a start and when
      // a connection is already bound.
      VpnProfile profile = getVendorProfile(profName);
      if (profile != null) {
        // A bound connection is treated as already running, whatever profile it was started for.
        if (!serviceBound) {
          try {
            // The tunnel flag, cleared validation result and active profile are all set before the
            // VPN service is started, so the service starts with this profile recorded.
            MainActivity.setEnableTunnel(getApplication(), true);
            MIVpnService.setConfigValidationResult(null);
            setActiveProfile(profName);
            Intent intent = new Intent(KnoxVpnController.this, MIVpnService.class);
            GlobalState.startService(KnoxVpnController.this, MIVpnService.class);
            intent.setAction(VpnService.SERVICE_INTERFACE);
            // Binding with BIND_AUTO_CREATE sets serviceBound only later, in onServiceConnected,
            // so a second startConnection before that callback would start again.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            profile.state = VpnProfile.CONNSTATE.CONNECTING;
            MiLog.d(TAG, "Set profile " + profName + " state to " + profile.state.name());
           
            MiLog.i(TAG, profName + " VPN is started by " + getCaller());
          } catch (Exception e) {
            MiLog.reportException(TAG, e);
            // Clears the active name so a failed start does not leave a profile marked active.
            setActiveProfile(null); // clean up
            return -1;
          }
        } else {
          MiLog.d(TAG, profName + " already connected");
        }
        return 0;
      }
      return 1;
    }

    @Override
    public int stopConnection(final String profName) throws RemoteException {
      MiLog.i(TAG, getCaller() + " stopConnection: " + profName);
      // Returns 1 for an unknown profile, -1 if teardown throws, and 0 otherwise, including when
      // nothing was bound.
      VpnProfile profile = getVendorProfile(profName);
      if (profile != null) {
        if (serviceBound) {
          try {
            Intent intent = new Intent(KnoxVpnController.this, MIVpnService.class);
            profile.state = VpnProfile.CONNSTATE.DISCONNECTING;
            MiLog.d(TAG, "Set profile " + profName + " state to " + profile.state.name());
            // Sends a transaction with an empty parcel to the bound VPN service before unbinding;
            // its boolean result is only logged.
            boolean result = vpnServiceBinder.transact(0xFFFFFF, Parcel.obtain(), null, 0);
            MiLog.d(TAG, "Binder.transact return " + result);

            MainActivity.setEnableTunnel(getApplication(), false);
            // unbindService does not trigger onServiceDisconnected, so the callback is called
            // directly to reset serviceBound and vpnServiceBinder for the next startConnection.
            unbindService(serviceConnection);
            serviceConnection.onServiceDisconnected(intent.getComponent());
            stopService(intent);

            MiLog.i(TAG, profName + " VPN is stopped by " + getCaller());
          } catch (Exception e) {
            MiLog.reportException(TAG, e);
            return -1;
          }
        } else {
          MiLog.d(TAG, profName + " haven't connected yet");
        }
        return 0;
      }
      return 1;
    }

    @Override
    public int getState(final String profName) throws RemoteException {
      // Unknown names report DELETED; the int comes from the state's getState mapping.
      VpnProfile profile = getVendorProfile(profName);
      VpnProfile.CONNSTATE state =
          (profile == null) ? VpnProfile.CONNSTATE.DELETED : profile.state;
      MiLog.d(TAG, getCaller() + " getState: " + profName + " return " + state.name());
      return state.getState();
    }

    @Override
    public String getErrorString(final String profName) throws RemoteException {
      VpnProfile profile = getVendorProfile(profName);
      // Unknown names yield an empty string; a known profile returns whatever errMsg
      // setCurrentState last stored.
      String errMsg = (profile == null) ? "" : profile.errMsg;
      MiLog.d(TAG, getCaller() + " getErrorString: " + profName + " return " + errMsg);
      return errMsg;
    }

    @Override
    public int setVpnModeOfOperation(final String profName, final int mode) throws RemoteException {
      MiLog.d(TAG,
          getCaller() + " setVpnModeOfOperation: " + profName + " to " + (mode != 0 ? "FIPS" : "non-FIPS"));
      VpnProfile profile = getVendorProfile(profName);
      if (profile != null) {
        // Stored as given; any non-zero mode is logged as FIPS, and the value is not saved to
        // preferences here.
        profile.modeFIPS = mode;
        return 0;
      } else {
        return 1;
      }
    }

    @Override
    public int getVpnModeOfOperation(final String profName) throws RemoteException {
      MiLog.d(TAG, getCaller() + " getVpnModeOfOperation: " + profName);
      VpnProfile profile = getVendorProfile(profName);
      // Unknown profiles report 0, the same value the log above treats as non-FIPS.
      return (profile == null) ? 0 : profile.modeFIPS;
    }

    @Override
    public boolean setServerCertValidationUserAcceptanceCriteria(final String vpnName,
        final boolean userAcceptance, final List certInfoList, final int saveDurationSeconds) throws RemoteException {
      MiLog.d(TAG, getCaller() + " unsupported setServerCertValidationUserAcceptanceCriteria: "
          + vpnName + " to " + Boolean.toString(userAcceptance));
      return false;
    }

    @Override
    public boolean setAutoRetryOnConnectionError(final String vpnName, final boolean retry)
        throws RemoteException {
      MiLog.d(TAG, getCaller() + " setAutoRetryOnConnectionError: " + vpnName + " to "
          + Boolean.toString(retry));
      // Returns false only for an unknown profile; the flag is kept in memory and not saved here.
      VpnProfile profile = getVendorProfile(vpnName);
      if (profile == null) {
        return false;
      }
      profile.autoRetry = retry;
      return true;
    }

  }

}
