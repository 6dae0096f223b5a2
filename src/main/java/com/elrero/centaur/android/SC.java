/*
 * Shared constants, status codes and small holder types for the VPN service, plus one routine that
 * works out the tunnel environment from a configuration. StatusCode values move in two directions:
 * mapErrorCode turns a ZErrorState into a StatusCode, and getErrorResourceId turns a StatusCode
 * into a user-visible string resource or 0. TunnelTuple groups one tunnel's connections with its
 * last ActivityMessage state and text. MultiTagsMap indexes sets of tags by string key.
 * determineTunnelEnv writes its results into AppConfigManager static state instead of returning
 * them.
 */
package com.elrero.centaur.android;

import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;

import com.elrero.common.MiLog;
import com.elrero.common.utils.StringUtils;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SC {

  /**
   * Prefix lengths in bits: 24 spans a subnet of 256 IPv4 addresses, and 32 covers exactly one
   * IPv4 host.
   */
  public static final int             SUBNET_PREFIX = 24;
  public static final int             HOST_PREFIX = 32;
  public static final int             INITIAL_CAPACITY = 2;
  public static final String           TAG           =
    "MIVpnService";
  /**
   * Buffer size in bytes, twice the largest 16-bit length: 65535 * 2 = 131070.
   */
  public static final int             BUFSZ         = 65535 * 2;
  public static final String MSG_CONFIG_UPDATE    = "configUpdate";

  /**
   * Wildcard addresses for IPv4 and IPv6; "::0" parses to the same address as "::".
   */
  public static final String ALL_NET_IPV4 = "0.0.0.0";
  public static final String ALL_NET_IPV6 = "::0";

  public static final String VPN_SERVICE_PREFS    = "VPN_SERVICE_PREFS";
  public static final String LAST_REPORT          = "LAST_REPORT";
  public static final String ALARM_INTERVAL       = "ALARM_INTERVAL";
  public static final String ALARM_ACTION         = "ALARM_ACTION";

  public static final String MIX_PANEL_PREFS      = "MIX_PANEL_PREFS";

  /**
   * Format string with three %s slots, filled in order by a String.format-style call.
   */
  public static final String                  USER_AGENT  =
    "ElreRo/Android %s VPN/V%s/%s";

  /**
   * Private, so the class serves only as a holder of static members and nested types.
   */
  private SC() {
  }


  /**
   * Error status codes for the underlying VPN service operations. Those are communicated to
   * clients
   * of the service so that they can react accordingly when an error occurs.
   */
  public enum StatusCode {
    /**
     * Error status could not be determined.
     */
    UNKNOWN,

    /**
     * No error
     */
    OK,

    /**
     * Network error
     */
    ERR_NETWORK,

    /**
     * Failed to parse configuration
     */
    ERR_CONFIGURATION,

    /**
     * User consent not granted
     */
    ERR_USER_CONSENT,

    /**
     * Thread was interrupted
     */
    ERR_INTERRUPTED,

    /**
     * Identity certificate update error
     */
    ERR_IDENTITY_CERT,

    /**
     * Keystore is locked and not available for VPN to use user PKI certificate
     */
    ERR_KEYSTORE_LOCKED,

    /**
     * MTD is not ready, try again later
     */
    ERR_MTD_NOT_READY,

    /**
     * MTD error
     */
    ERR_MTD_ERROR,

    /**
     * MTD policy violation
     */
    ERR_MTD_POLICY,

    /**
     * Username/password is incorrect
     */
    ERR_MTD_AUTH_FAILED,

    /**
     * Running inside a simulator
     */
    ERR_MTD_SIMULATOR,

    /**
     * Can't connect to MTD server
     */
    ERR_MTD_CONNECTION_ERROR,

    /**
     * The license has expired in the MTD library
     */
    ERR_MTD_LICENSE_EXPIRED,

    /**
     * The login was cancelled by the user.
     */
    ERR_MTD_LOGIN_CANCELLED,

    /**
     * The license provided was invalid
     */
    ERR_MTD_LICENSE_INVALID,

    /**
     * License limit was exceeded
     */
    ERR_MTD_LICENSE_LIMIT_EXCEEDED,

    /**
     * The user has been logged out of MTD
     */
    ERR_MTD_LOGGED_OUT
  }

  /**
   * Only codes with a user message of their own get a non-zero resource id, and ERR_CONFIGURATION
   * reuses the stopped-service string. Every other code returns 0, which is never a valid Android
   * resource id. A null argument throws NullPointerException at the switch.
   */
  public static int getErrorResourceId(StatusCode error) {
    switch (error) {
      case ERR_CONFIGURATION:
        return R.string.srv_msg_stopped;

      case ERR_MTD_ERROR:
        return R.string.err_mtd_error;

      case ERR_MTD_POLICY:
        return R.string.err_mtd_policy;

      case ERR_MTD_AUTH_FAILED:
        return R.string.err_mtd_auth_failed;

      case ERR_MTD_SIMULATOR:
        return R.string.err_mtd_simulator;

      case ERR_MTD_CONNECTION_ERROR:
        return R.string.err_mtd_connection_error;

      case ERR_MTD_LICENSE_EXPIRED:
        return R.string.err_mtd_license_expired;

      case ERR_MTD_LOGIN_CANCELLED:
        return R.string.err_mtd_login_cancelled;

      case ERR_MTD_LICENSE_INVALID:
        return R.string.err_mtd_license_invalid;

      case ERR_MTD_LICENSE_LIMIT_EXCEEDED:
        return R.string.err_mtd_license_limit_exceeded;

      case ERR_MTD_LOGGED_OUT:
        return R.string.err_mtd_logged_out;

      // These codes have no message of their own and fall through to default, so listing a code
      // here has no effect unless it returns before default.
      case UNKNOWN:
      case OK:
      case ERR_NETWORK:
      case ERR_USER_CONSENT:
      case ERR_INTERRUPTED:
      case ERR_IDENTITY_CERT:
      case ERR_MTD_NOT_READY:
      case ERR_KEYSTORE_LOCKED:

      default:
        return 0;
    }
  }

  /**
   * Maps a Prinevia error code to an equivalent status code used in android module
   *
   * @param errorState
   * @return StatusCode
   */
  public static StatusCode mapErrorCode(ZErrorState errorState) {
    // Starts at UNKNOWN, so any ZErrorState without a case below maps to UNKNOWN instead of
    // failing; a null errorState still throws NullPointerException at the switch.
    StatusCode code = StatusCode.UNKNOWN;
    switch (errorState) {
      case NO_ERROR:
        code = StatusCode.OK;
        break;
      case AUTH_FAILED:
        code = StatusCode.ERR_MTD_AUTH_FAILED;
        break;
      case SIMULATOR:
        code = StatusCode.ERR_MTD_SIMULATOR;
        break;
      case CONNECTION_ERROR:
        code = StatusCode.ERR_MTD_CONNECTION_ERROR;
        break;
      case LICENSE_EXPIRED:
        code = StatusCode.ERR_MTD_LICENSE_EXPIRED;
        break;
      case LOGIN_CANCELLED:
        code = StatusCode.ERR_MTD_LOGIN_CANCELLED;
        break;
      case LICENSE_INVALID:
        code = StatusCode.ERR_MTD_LICENSE_INVALID;
        break;
      case LICENSE_LIMIT_EXCEEDED:
        code = StatusCode.ERR_MTD_LICENSE_LIMIT_EXCEEDED;
        break;
      case LOGGED_OUT:
        code = StatusCode.ERR_MTD_LOGGED_OUT;
        break;
      default:
        break;
    }
    return code;
  }

  /**
   * Mutable per-tunnel state identified by tag; every field is public and set directly, with no
   * accessors beyond resetErrorMessages.
   */
  static class TunnelTuple {
    public Object             tag;
    public RelayThread        relayThread;
    public Looper             relayLooper;

    public SocketTunnelInterface     connect;
    public SocketTunnelInterface     channel;
    public SocketTunnelInterface     chanbuf;
    public Thread             reconThread;
    public boolean            restarting;
    public ActivityMessage    lastState;
    public ActivityMessage    lastText;
    public String serverErrorMsg;
    public String             configErrorMsg;

    TunnelTuple(Object tag1) {
      lastState = new ActivityMessage();
      lastText =  new ActivityMessage();
      // Error messages start as empty strings, not null, which is the same state
      // resetErrorMessages restores, so they can be tested with isEmpty without a null check.
      serverErrorMsg = "";
      configErrorMsg = "";
      tag = tag1;
      restarting = false;
    }

    public void resetErrorMessages() {
      this.serverErrorMsg = "";
      this.configErrorMsg = "";
    }
  }

  /**
   * A messageResourceId of -1 marks a message with no string resource; with the no-argument
   * constructor the other fields keep Java defaults (0 and null).
   */
  static class ActivityMessage {
    public int            messageType;
    public int            messageResourceId;
    public Object messageParams;
    public String         additionalInfo;

    /**
     * Resets the message resource id to its default
     */
    public void reset(){
      messageResourceId = -1;
    }

    public ActivityMessage(){
      reset();
    }

    /**
     * Copies field by field, so messageParams is shared with the source, not cloned; a null msg
     * throws NullPointerException.
     */
    public ActivityMessage( ActivityMessage msg ){
      this.messageResourceId = msg.messageResourceId;
      this.messageParams      = msg.messageParams;
      this.additionalInfo    = msg.additionalInfo;
      this.messageType       = msg.messageType;
    }
  }

  /**
   * Subjected to memory overflow if the key of the map and the set size are unlimited
   */
  static class MultiTagsMap extends ConcurrentHashMap<String, ConcurrentHashMap.KeySetView<Object, Boolean>> {
    public MultiTagsMap() {
    }

    /**
     * Creates the value set on the first add for a key; because it is a concurrent key set, adding
     * the same value twice keeps one entry.
     */
    public void add(String key, Object value) {
      KeySetView<Object, Boolean> s = get(key);
      if (s == null) {
        s = ConcurrentHashMap.newKeySet();
        this.put(key, s);
      }

      s.add(value);
    }

    /**
     * Drops the key once its last value is removed, so get(key) returns null for it instead of an
     * empty set; the one-argument remove call resolves to the map's own remove(Object).
     */
    public void remove(String key, Object value) {
      Set<Object> s = this.get(key);
      if (s != null) {
        s.remove(value);
        if (s.size() == 0) {
          this.remove(key);
        }
      }
    }
  }

  /**
   * Derives three settings from the chosen configuration and stores them in AppConfigManager. The
   * tunnel type comes from which tagged configurations exist. The management environment comes
   * from KNOX, the EMM device owner and the current user. The EMM prefix comes from the client
   * certificate common name.
   */
  public static void determineTunnelEnv(VpnConfiguration chosen) {
    AppConfigManager.TUNNELTYPE tt;
    AppConfigManager.ACMTYPE ct;

    MiLog.d(
                                     TAG,
                                     "determine tunnel environment ..."
                                    );

    boolean access = chosen.getTaggedConfiguration(VpnConfiguration.
                                                                    TAG_ACCESS)
                         != null;
    boolean sentry = chosen.getTaggedConfiguration(VpnConfiguration.
                                                                    TAG_SENTRY)
                         != null;

    // Both stay UNKNOWN unless a branch below sets them; a configuration with neither an access
    // nor a sentry entry leaves the tunnel type TT_UNKNOWN.
    tt = AppConfigManager.TUNNELTYPE.TT_UNKNOWN;
    ct = AppConfigManager.ACMTYPE.ACM_UNKNOWN;

    // Access takes precedence: with both access and sentry present the type is TT_ACCESS_SENTRY,
    // and the sentry-only branch is not reached.
    if(access) {
      if (sentry) {
        tt = AppConfigManager.TUNNELTYPE.TT_ACCESS_SENTRY;
      } else {
        tt = AppConfigManager.TUNNELTYPE.TT_ACCESS;
      }

      // The access domain drops the first label of the server name: "gw.corp.local" gives
      // "corp.local", and a name with no dot is used whole.
      String tmp = chosen.getTaggedServer(VpnConfiguration.TAG_ACCESS);
      int j = tmp.indexOf('.');
      AppConfigManager.setAccessDomain(j == -1 ? tmp : tmp.substring(j + 1));
    }
    else if(sentry) {
      int size = sentry ? 1 : 0;
      if(size > 1) {
        tt = AppConfigManager.TUNNELTYPE.TT_SENTRY_SENTRY;
      } else {
        tt = AppConfigManager.TUNNELTYPE.TT_SENTRY;
      }
    }

    AppConfigManager.setTunnelType(tt);

    // KNOX wins for any user when its config service is set. Otherwise a non-empty EMM device
    // owner gives DEVICE_OWNER on the primary user but DEVICE_PROFILE on other users, and an empty
    // one gives NATIVE or AFW respectively.
    UserHandle uh = Process.myUserHandle();
    if( uh.hashCode() == 0 ){ // Primary User
      if( ( ConfigurationParserKNOX.configService != null ) ){
        ct = AppConfigManager.ACMTYPE.ACM_KNOX;
      }
      else if( !StringUtils.isEmpty(chosen.getEMMDeviceOwner() )) {
        ct = AppConfigManager.ACMTYPE.ACM_DEVICE_OWNER;
      }else {
        ct = AppConfigManager.ACMTYPE.ACM_NATIVE;
      }
    }else {
      if( ( ConfigurationParserKNOX.configService != null ) ){
        ct = AppConfigManager.ACMTYPE.ACM_KNOX;
      }
      else if( !StringUtils.isEmpty(chosen.getEMMDeviceOwner() )) {
        ct = AppConfigManager.ACMTYPE.ACM_DEVICE_PROFILE;
      }else {
        ct = AppConfigManager.ACMTYPE.ACM_AFW;
      }
    }

    AppConfigManager.setCurrentEnvironment(ct);
    // The EMM prefix is the common name up to its first underscore, so "abc_123" gives "abc"; with
    // no underscore the prefix is left as it was, not cleared.
    int x = chosen.getClientCertificateCN().indexOf('_');
    if( x != -1 ) {
      AppConfigManager.setEmmPrefix( chosen.getClientCertificateCN().substring(0, x) );
    }

    // The log shows an empty tunnel name for TT_UNKNOWN and appends " MTD" inside the quotes when
    // AppConfigManager reports MTD.
    MiLog.d(
                                     TAG,
                                     "environment='" + AppConfigManager.
                                                           getCurrentEnvironment()
                                                           + "' tunnel='" +
                                     (AppConfigManager.getTunnelType() == AppConfigManager.TUNNELTYPE.
                                                            TT_UNKNOWN ? "" :
                                      AppConfigManager.getTunnelType())
                                     + (AppConfigManager.isMTD() ? " MTD'" :
                                        "'")
                                    );
  }
}
