/*
 * Sends tunnel usage analytics through MixPanel, at most once per configured interval. The
 * constructor initialises MixPanel using the service config's analytics flag and, if init
 * succeeds, sends a tunnel-type event. reportAnalytics takes the same service, re-reads the
 * enabled flag and checks the last report time kept in shared preferences. It then sends app-list,
 * route, split-domain and environment features, flushes, and stores the new timestamp.
 */
package com.elrero.centaur.android;

import android.content.SharedPreferences;

import com.elrero.common.MiLog;

public class MIAnalytics {
  static final String TAG = "MIAnalytics";
  static final long MSEC = 1000L;
  /**
   * PERIOD is one minute in milliseconds; the report interval is getAnalyticsReportMinutes() *
   * PERIOD, so 15 minutes gives 900000 ms.
   */
  static final long PERIOD = 60L * MSEC;

  private MixPanel mixPanel;
  private long lastReportTimestamp;

  public MIAnalytics(MIVpnService serviceInstance) {
    mixPanel = new MixPanel();
    if (mixPanel.init(
        serviceInstance.getVpnConfig() != null && serviceInstance.getVpnConfig()
            .isAnalyticsEnabled(), serviceInstance)) {
      mixPanel.sendProperty(
          MixPanel.MPEVENTS.MPE_TUNNEL, MixPanel.MPEVENTS.MPE_TYPE, "Tunnel");
    }
  }

  public void reportAnalytics(MIVpnService serviceInstance) {
    if (mixPanel == null) {
      MiLog.d(TAG, "analytics is not initialized");
      return;
    }
    // The enabled flag is refreshed on every call, so a config change takes effect on the next
    // report.
    if (serviceInstance.getVpnConfig() != null)
      mixPanel.setEnabled(serviceInstance.getVpnConfig().isAnalyticsEnabled());
    if (serviceInstance.getVpnConfig() == null || !mixPanel.isEnabled())
      return;
    SharedPreferences sharedPreferences =
        serviceInstance.getSharedPreferences("MIX_PANEL_PREFS", 0);
    long timestamp = sharedPreferences.getLong("LAST_REPORT", 0L);
    // A stored 0 means no saved value, so the in-memory timestamp is used. That value starts at 0
    // in a new instance, which makes elapsed equal to the current epoch time, so the first report
    // goes out.
    lastReportTimestamp = timestamp == 0L ? lastReportTimestamp : timestamp;
    long elapsed = System.currentTimeMillis() - lastReportTimestamp;
    // For example, with 15 minutes configured and the last report 600 s ago, 600000 < 900000, so
    // the report is skipped and "600 seconds ago" is logged.
    if (elapsed <
        serviceInstance.getVpnConfig().getAnalyticsReportMinutes() * PERIOD) {
      MiLog.d(
          TAG,
          "skipping mp report. last report sent "
              + elapsed / MSEC + " seconds ago");
      return;
    }
    // apps
    if (serviceInstance.getVpnConfig().getAllowedAppList() != null &&
        serviceInstance.getVpnConfig().getAllowedAppList().size() > 0) {
      // The allowed list takes precedence; the disallowed list is sent only when the allowed list
      // is null or empty.
      mixPanel.sendProperty(
          MixPanel.MPEVENTS.MPE_APPS_WHITELIST,
          MixPanel.MPEVENTS.MPE_BUNDLEID,
          serviceInstance.getVpnConfig().getAllowedAppList());
    } else if (
        serviceInstance.getVpnConfig().getDisallowedAppList() != null &&
            serviceInstance.getVpnConfig().getDisallowedAppList().size() > 0) {
      mixPanel.sendProperty(
          MixPanel.MPEVENTS.MPE_APPS_BLACKLIST,
          MixPanel.MPEVENTS.MPE_BUNDLEID,
          serviceInstance.getVpnConfig().getDisallowedAppList());
    }
    // vpnApps depends only on the disallowed list, whatever the allowed list holds.
    boolean vpnApps =
        serviceInstance.getVpnConfig().getDisallowedAppList() != null
            &&
            serviceInstance.getVpnConfig().getDisallowedAppList().size() > 0;
    // routes: true when routes are added and none of them is a default route
    boolean noDefaultRoute = false;
    if (serviceInstance.getVpnConfig().getAddedRoutesList() != null &&
        serviceInstance.getVpnConfig().getAddedRoutesList().size() > 0) {
      noDefaultRoute = true;
      for (VpnRoute route : serviceInstance.getVpnConfig().getAddedRoutesList()) {
        // A prefix length of 0 matches every address, so any such route counts as a default route
        // and clears the flag.
        if (route.prefixLength == 0) {
          noDefaultRoute = false;
          break;
        }
      }
    }
    boolean splitdomains =
        serviceInstance.getVpnConfig().getSplitDomainsList() != null &&
            serviceInstance.getVpnConfig().getSplitDomainsList().size() > 0;
    mixPanel.sendTunnelFeatures(
        noDefaultRoute,
        splitdomains,
        vpnApps,
        AppConfigManager.getCurrentEnvironment().toString(),
        AppConfigManager.getTunnelType().toString(),
        AppConfigManager.getAccessDomain(),
        AppConfigManager.getEmmPrefix());
    // Flushing happens before the timestamp is saved, so a report counts as sent only after its
    // events are flushed.
    mixPanel.flush();
    // save last report timestamp
    SharedPreferences.Editor editor = sharedPreferences.edit();
    lastReportTimestamp = System.currentTimeMillis();
    editor.putLong("LAST_REPORT", lastReportTimestamp);
    // commit() writes synchronously, so the next call reads the new LAST_REPORT value from
    // preferences.
    editor.commit();
  }
}
