/*
 * Exposes Wi-Fi queries and changes as numbered command handlers. registerHandlers maps integer
 * codes to lambdas that unpack positional parameters, call a private helper and pass its value to
 * wrapResult. Each helper fetches the WifiManager from the application context and throws a
 * RuntimeException when none is available. Saved networks are matched by the SSID wrapped in
 * double quotes, as the platform stores it, while scan results are matched by the raw SSID or
 * BSSID. scanWifi can block the calling thread for up to 15 seconds while it waits for a scan
 * broadcast.
 */
package com.prinevia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.prinevia.zdd.Result;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiBridge extends BaseCommand {
  public WifiBridge(Context ctx) {
    super(ctx);
  }

  /**
   * Map.put replaces any earlier handler under the same code. Handlers read params by index
   * without checking the array length, so a request with too few parameters raises
   * ArrayIndexOutOfBoundsException.
   */
  void registerHandlers(Map<Integer,CommandExecutor> e) {
    e.put(56, (params) -> getSsid(params));
    e.put(57, (params) -> getBssid(params));
    e.put(74, (params) -> isCurrentNetworkSecuredRequest(params));
    e.put(130, (params) -> ensureNetworkRequest(params));
    e.put(131, (params) -> removeNetworkRequest(params));
    e.put(132, (params) -> scanWifiRequest(params));
    e.put(9, (params) -> isInScanResultsRequest(params));
  }

  private Result getSsid(Object [] params) {
    return wrapResult(currentSsid());
  }

  private Result getBssid(Object [] params) {
    return wrapResult(currentBssid());
  }

  private Result isCurrentNetworkSecuredRequest(Object [] params) {
    return wrapResult(isCurrentNetworkSecured());
  }

  private Result ensureNetworkRequest(Object [] params) {
    return wrapResult(ensureNetwork(toStringOrNull(params[0])));
  }

  private Result removeNetworkRequest(Object [] params) {
    return wrapResult(removeNetwork(toStringOrNull(params[0])));
  }

  private Result scanWifiRequest(Object [] params) throws JSONException {
    return wrapResult(scanWifi(toBoolean(params[0])));
  }

  private Result isInScanResultsRequest(Object [] params) {
    return wrapResult(isInScanResults(toStringOrNull(params[0]), toStringOrNull(params[1])));
  }

  private String currentSsid() {

    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifiManager == null) {
      throw new RuntimeException("No WifiManager");
    }
    // Quotes are stripped from the returned SSID, so a platform value of "\"home\"" comes back as
    // home. An empty string means there is no connection info.
    if (wifiManager.getConnectionInfo() != null) {
      return wifiManager.getConnectionInfo().getSSID().replace("\"", "");
    } else {
      return "";
    }
  }

  private boolean isCurrentNetworkSecured() {
    WifiConfiguration wificonfiguration = null;
    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifiManager == null) {
      throw new RuntimeException("No WifiManager");
    }
    // Without a configured-network list there is nothing to inspect, and the network is reported
    // as secured.
    List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
    if (configs == null) {
      return true;
    }
    for (WifiConfiguration config : configs) {
      // currentSsid returns the name without quotes, so both the bare and the re-quoted forms are
      // compared against the stored config.SSID.
      String scannedSSID = currentSsid();
      if (scannedSSID.trim().equals(config.SSID) ||  ("\"" + scannedSSID.trim() + "\"").equals(config.SSID)) {
        wificonfiguration = config;
        break;
      }
    }
    if (wificonfiguration != null) {
      // Bit 1 of allowedKeyManagement is WifiConfiguration.KeyMgmt.WPA_PSK, and a set bit means
      // secured. Otherwise any key-management bit from 2 to 7, or a non-null first WEP key, also
      // counts as secured. A network allowing only bit 0 (NONE) with no WEP key returns false.
      if (wificonfiguration.allowedKeyManagement.get(1) == false) {
        return ((wificonfiguration.allowedKeyManagement.get(2) || wificonfiguration.allowedKeyManagement.get(3)
                || wificonfiguration.allowedKeyManagement.get(4)||wificonfiguration.allowedKeyManagement.get(5) ||
                wificonfiguration.allowedKeyManagement.get(6) || wificonfiguration.allowedKeyManagement.get(7)
                || ((wificonfiguration.wepKeys != null && wificonfiguration.wepKeys.length > 0)&&(wificonfiguration.wepKeys[0] != null)) ) ? (true) : (false));
      } else {
        return true;
      }
    } else {
      // A network missing from the configured list is treated as secured.
      return true;
    }
  }

  /**
   * Returns -1 when the configured list is unavailable or no entry matches the quoted SSID.
   * ensureNetwork treats any negative value as "not configured".
   */
  private int findNetworkId(String ssid) {
    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifiManager == null) {
      throw new RuntimeException("No WifiManager");
    }
    List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
    if (wifiConfigurations == null) {
      return -1;
    }
    for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
      if (("\"" + ssid + "\"").equals(wifiConfiguration.SSID)) {
        return wifiConfiguration.networkId;
      }
    }
    return -1;
  }

  private String currentBssid() {

    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifiManager == null) {
      throw new RuntimeException("No WifiManager");
    }
    if (wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getBSSID() != null) {
      return wifiManager.getConnectionInfo().getBSSID().replace("\"", "");
    } else {
      return "";
    }
  }

  /**
   * A network counts as present when either its SSID or its BSSID matches. A null argument skips
   * that comparison, so passing null for both always yields false.
   */
  public boolean isInScanResults(String ssid, String bssid) {
    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifiManager == null) {
      throw new RuntimeException("No WifiManager");
    }

    List<ScanResult> wifiConfigurations = wifiManager.getScanResults();

    for (ScanResult wifiConfiguration : wifiConfigurations) {
      if (ssid != null && ssid.equals(wifiConfiguration.SSID)) {
        return true;
      } else if (bssid != null && bssid.equals(wifiConfiguration.BSSID)) {
        return true;
      }
    }

    return false;
  }

  /**
   * An existing saved network with this SSID is left untouched and the method returns true.
   * Otherwise it adds a hidden WPA-PSK/RSN network with a random passphrase, then enables and
   * saves it. Each platform failure throws instead of returning false, so any normal return is
   * true.
   */
  private boolean ensureNetwork(String ssid) {
    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifiManager == null) {
      throw new RuntimeException("No WifiManager");
    }
    int networkId = findNetworkId(ssid);
    if (networkId < 0) {
      WifiConfiguration wifiConfig = new WifiConfiguration();
      wifiConfig.SSID = "\"" + ssid + "\"";
      // 63 characters is the longest passphrase that WPA-PSK accepts.
      wifiConfig.preSharedKey = "\"" + RandomStrings.generate(63) + "\"";
      wifiConfig.hiddenSSID = true;
      wifiConfig.status = WifiConfiguration.Status.ENABLED;
      wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
      wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
      wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
      wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
      wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
      wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

      networkId = wifiManager.addNetwork(wifiConfig);
      if (networkId == -1) {
        throw new RuntimeException("wifiManager.addNetwork failed");
      }

      // Passing false to enableNetwork enables the network without disabling the others, so the
      // current connection is kept.
      boolean ret = wifiManager.enableNetwork(networkId, false);
      if (!ret) {
        throw new RuntimeException("wifiManager.enableNetwork failed");
      }

      ret = wifiManager.saveConfiguration();
      if (!ret) {
        throw new RuntimeException("wifiManager.saveConfiguration failed");
      }
    }
    return true;
  }

  private boolean removeNetwork(String ssid) {
    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifiManager == null) {
      throw new RuntimeException("No WifiManager");
    }
    List<WifiConfiguration> wifiConfigs = wifiManager.getConfiguredNetworks();
    if (wifiConfigs == null) {

      return false;
    }

    boolean result = false;
    String quotedSsid = "\"" + ssid + "\"";

    for (WifiConfiguration wifiConfig : wifiConfigs) {
      if (TextUtils.isEmpty(wifiConfig.SSID)) {

        continue;

      }

      // Together with the contains check below, an entry is removed only if its SSID is as long as
      // the quoted name and contains the name. For ssid "lab", a stored "\"lab\"" (5 characters)
      // matches, while "\"lab2\"" (6 characters) is skipped.
      if (wifiConfig.SSID.length() != quotedSsid.length()) {

        continue;

      }


      if (!wifiConfig.SSID.contains(ssid)) {

        continue;

      }
      wifiManager.disableNetwork(wifiConfig.networkId);
      boolean ret = wifiManager.removeNetwork(wifiConfig.networkId);
      // The result is true if any removal succeeded, even when others failed.
      result = result || ret;
    }
    // The configuration is saved only when at least one network was actually removed.
    if (result) {
      wifiManager.saveConfiguration();
    }
    return result;
  }

  /**
   * Appends one object per scan result, with ssid, bssid, timestamp and capabilities, to the
   * caller's array in list order.
   */
  private void addScanResults(JSONArray results, List<ScanResult> scanResults) throws JSONException {
    JSONObject scan;
    for (ScanResult scanResult : scanResults) {
      scan = new JSONObject();
      scan.put("ssid", scanResult.SSID);
      scan.put("bssid", scanResult.BSSID);
      scan.put("timestamp", scanResult.timestamp);
      scan.put("capabilities", scanResult.capabilities);
      results.put(scan);
    }
  }

  private JSONArray scanWifi(boolean force) throws JSONException {
    final WifiManager wifiManager = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
    if (wifiManager == null) {
      throw new RuntimeException("No WifiManager");
    }

    final ConditionVariable condition = new ConditionVariable(false);
    final JSONArray results = new JSONArray();

    // The method waits only when a forced scan was accepted. Otherwise it returns the platform's
    // latest cached results without scanning.
    if (force && wifiManager.startScan()) {
      BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          try {
            // The condition is opened only for a non-empty result list or an exception. A
            // broadcast with no results keeps the caller waiting for a later broadcast or for the
            // timeout.
            if ((wifiManager.getScanResults() != null) && (wifiManager.getScanResults().size() > 0)) {
              addScanResults(results, wifiManager.getScanResults());
              condition.open();
            }
          } catch (Exception e) {
            condition.open();
          }
        }
      };

      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
      context.getApplicationContext().registerReceiver(broadcastReceiver, intentFilter);
      // block returns after 15000 ms even if no usable broadcast arrived, so the array can come
      // back empty. The receiver is unregistered in either case.
      condition.block(15000);
      context.getApplicationContext().unregisterReceiver(broadcastReceiver);
    } else {
      addScanResults(results, wifiManager.getScanResults());
    }

    return results;
  }
}
