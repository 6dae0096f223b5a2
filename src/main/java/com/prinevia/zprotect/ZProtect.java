package com.prinevia.zprotect;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.siteinsight.PhishingAlertCallback;
import com.prinevia.zdetection.api.v1.siteinsight.VpnNotificationCallback;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.ZVpnCallback;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;

import java.util.HashSet;
import java.util.Set;

/**
 * Entry point for ZProtect. Each status listener registered on this instance keeps its own
 * last status.
 */
public class ZProtect {

    /**
     * Applies the settings contained within a ZProtectConfig onto the current ZProtect settings
     *
     * @param config the config to apply
     */
    public void updateConfiguration(
            final ZProtectConfig config
    ) {
        // A null list in the config stays null when stored. Empty entries are dropped and one
        // trailing slash is removed. For example, "a.com/" becomes "a.com" and "a.com//" becomes
        // "a.com/". Entries that become equal collapse into one entry in the set.
        Set<String> phishingWhitelist = null;
        Set<String> phishingBlacklist = null;
        if(config.phishingBlacklist != null) {
            phishingBlacklist = new HashSet<>();
            for (String domain : config.phishingBlacklist) {
                if (!TextUtils.isEmpty(domain)) {
                    //remove the trailing "/" if present
                    if(domain.endsWith("/")) {
                        domain = domain.substring(0, domain.length() - 1);
                    }
                    phishingBlacklist.add(domain);
                }
            }
        }

        if (config.phishingWhitelist!= null) {
            phishingWhitelist = new HashSet<>();
            for (String domain : config.phishingWhitelist) {
                if (!TextUtils.isEmpty(domain)) {
                    //remove the trailing "/" if present
                    if(domain.endsWith("/")) {
                        domain = domain.substring(0, domain.length() - 1);
                    }

                    phishingWhitelist.add(domain);
                }
            }
        }


        // Every value is stored before the VPN reload and the phishing database update below. This
        // call also marks the configuration as enabled.
        ZipsStatistics.setBooleanStat("STAT_ZPROTECT_CONFIG_ENABLED", true);
        ZipsStatistics.setBooleanStat("STAT_ZPROTECT_PHISHING_ENABLED", config.phishingEnabled);
        ZipsStatistics.setStat("STAT_ZPROTECT_PHISHING_BLACKLIST", phishingBlacklist);
        ZipsStatistics.setStat("STAT_ZPROTECT_PHISHING_WHITELIST", phishingWhitelist);
        ZipsStatistics.setStat("STAT_ZPROTECT_DISPLAY_NAME", config.displayName);
        ZipsStatistics.setStat("STAT_ZPROTECT_BLOCKED_HTML_PAGE", config.blockedHTMLPage);
        ZipsStatistics.setBooleanStat("STAT_ZPROTECT_SINKHOLE_ENABLED", config.sinkholeEnabled);
        ZipsStatistics.setBooleanStat("STAT_ZPROTECT_DISABLE_SINKHOLE_NOTIFICATIONS", config.disableSinkholeNotifications);

        Context context = ZDetectionInternal.getAppContext();
        ZVpnService.reloadVPNSettingsIfRunning(context);
        Zcloud.updatePhishingDB();
    }

    /**
     * Marks the ZProtect configuration as disabled and reloads the VPN settings if the VPN is running.
     */
    private void disableConfiguration() {
        // Only the enabled flag is cleared. The other stored values stay, but ZProtectStatus
        // reports phishing and sinkhole as off while this flag is false.
        ZipsStatistics.setBooleanStat("STAT_ZPROTECT_CONFIG_ENABLED", false);

        Context context = ZDetectionInternal.getAppContext();
        ZVpnService.reloadVPNSettingsIfRunning(context);
    }

    /**
     * <p>Starts the ZProtect VPN Service that will proxy network requests between the app and the internet to
     * enforce any enabled protections. Only one instance of the VPN service can be active at one time.</p>
     * <p/>
     * <p>hasVPNAuthorization() and ZProtect.requestVPNAuthorizationFromUser()
     * must be called and handled to ensure the application is authorized to create VPN services, otherwise an exception will
     * be thrown.</p>
     *
     * @throws ZProtectException if not authorized to start the VPN
     */
    public void startVPN() {
        // If the service is already running, this returns without checking authorization.
        if (ZVpnService.IsRunning) {
            return;
        }

        if (!hasVPNAuthorization()) {
            throw new ZProtectException("The application does not have VPN Authorization. hasVPNAuthorization() must be called prior to attempting to call startVPN.");
        }

        // Create the Service Intent
        Context context = ZDetectionInternal.getAppContext();
        // From Android O, starting a service from the background requires startForegroundService.
        // The service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, ZVpnService.class));
        } else {
            context.startService(new Intent(context, ZVpnService.class));
        }
    }

    /**
     * Stops the ZProtect VPN Service
     */
    public void stopVPN() {
        Context context = ZDetectionInternal.getAppContext();
        ZVpnService.stopVpnIfRunning(context);
    }

    /**
     * Indicates if the VPN service is current running or not
     *
     * @return true if vpn is running, false if not
     */
    public boolean isVPNRunning() {
        return ZVpnService.IsRunning;
    }

    /**
     * Returns true if the current application is authorized by the user to create VPN sessions
     *
     * @return true is application is authorized to create VPNs through the associated VpnService.class
     */
    public boolean hasVPNAuthorization() {
        Context context = ZDetectionInternal.getAppContext();
        // A null result from prepare means no user consent prompt is needed.
        return ZVpnService.prepare(context) == null;
    }

    /**
     * Returns the intent for invoking the system VPN permission prompt
     *
     * @return the intent for invoking the system VPN permission prompt
     */
    public Intent requestVPNAuthorizationFromUser() {
        // This returns null when the app is already authorized, so check for null before launching
        // the intent.
        return ZVpnService.prepare(ZDetectionInternal.getAppContext());
    }

    /**
     * Adds a PhishingAlertCallback which is notified when a phishing threat is detected.
     *
     * @param callback the callback class
     */
    public void setPhishingAlertCallback(PhishingAlertCallback callback) {
        ZDetectionInternal.addPhishingAlertCallback(callback);
    }

    /**
     * Adds a VpnNotificationCallback to be notified of a new VPN session.
     *
     * @param callback the callback class
     */
    public void setVpnNotificationCallback(final VpnNotificationCallback callback) {
        ZDetectionInternal.addVpnNotificationCallback(callback);
    }

    /**
     * Registers a callback that is notified whenever the ZProtect status changes,
     * either through a statistics update or the VPN starting or stopping.
     *
     * @param callback the callback to notify with the new status
     */
    public void addZProtectStatusChangeListener(ZProtectStatus.ZProtectStatusCallback callback) {
        // The first event always notifies, because each listener's last status starts as null.
        // Each listener compares against its own last status, so every listener is notified of
        // each change.
        final ZProtectStatus[] listenerLastStatus = new ZProtectStatus[1];
        Runnable statusUpdate = () -> {
            ZProtectStatus newStatus = new ZProtectStatus();
            if(!newStatus.equals(listenerLastStatus[0])) {
                listenerLastStatus[0] = newStatus;
                callback.onStatusChange(newStatus);
            }
        };
        // Any statistics change rebuilds the status. Callbacks fire only when the compared fields
        // actually differ.
        ZipsStatistics.getInstance(ZDetectionInternal.getAppContext()).addListener((sharedPreferences, key) -> statusUpdate.run());
        // Listeners are never removed once registered.
        ZDetectionInternal.addZVpnCallback(new ZVpnCallback() {
            @Override
            public void onVpnStarted() {
                statusUpdate.run();
            }

            @Override
            public void onVpnStopped() {
                statusUpdate.run();
            }
        });
    }
}
