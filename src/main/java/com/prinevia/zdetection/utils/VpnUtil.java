package com.prinevia.zdetection.utils;

import android.content.Context;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zlog.ZLog;

/**
 * Helper functions for our shared local VPN service.
 */
public class VpnUtil {
    private static void log(final String aMessage, final Object... aArgs) {
        ZLog.i("VpnUtil: " + aMessage, aArgs);
    }

    /**
     * Does the policy allow the user to control local VPN?
     */
    public static boolean allowUserControl() {
        final boolean allowed = ZipsStatistics.getBooleanStat("STAT_PHISHING_LOCAL_VPN_USER_CONTROL", true);
        log("allowUserControl: " + allowed);
        return allowed;
    }


    /**
     * The user's own toggle is read only when policy allows user control, and it falls back to the
     * policy auto-start value until the user has set it. When control is not allowed and
     * auto-start is off, the VPN state is left as it is.
     */
    public static void applyPolicy(Context aContext) {
        log("applyPolicy");
        if (isPhishingFeatureEnabled()) {
            if (allowUserControl()) {
                log("\tPhishing is enabled to allow user control in the policy.");
                if (ZipsStatistics.getBooleanStat("STAT_VPN_USER_ENABLED", shouldAutoStart())) {
                    log("\tPhishing auto-starting");
                    enablePhishing(aContext);
                } else {
                    log("\tPhishing is toggled off by user");
                    disablePhishing(aContext);
                }
            } else {
                // Don't allow the user to control and then only change
                // state if auto-start is enabled. We don't allow the user
                // to change this in anyway if this is the case.
                if (shouldAutoStart()) {
                    log("\tPhishing is enabled to auto-start in the policy.");
                    enablePhishing(aContext);
                }
            }
        } else {
            log("\tPhishing is not enabled in the policy.");
            disablePhishing(aContext);
        }
    }

    /**
     * Enable local vpn and allow connections through the phishing virtual interface.
     */
    private static void enablePhishing(Context aContext) {
        log("enablePhishing");
        // A running service is switched directly; otherwise the local VPN is started, with the
        // justification screen for VPN consent.
        if (ZVpnService.IsRunning) {
            ZVpnService.runOnVpnService(aContext, (service) -> {
                service.enablePhishing();
            });
        } else {
            ZVpnService.enableLocalVpnAndAskPermission(aContext, (service) -> {
                service.enablePhishing();
            }, ZDetectionInternal.getConfiguration().getJustificationIntent(aContext));
        }
    }

    /**
     * Is the phishing/local vpn feature enabled in policy?
     */
    public static boolean isPhishingFeatureEnabled() {
        final boolean enabled = ZipsStatistics.getBooleanStat("STAT_PHISHING_FEATURE_ENABLED",false);
        log("isPhishingFeatureEnabled: " + enabled);
        return enabled;
    }

    /**
     * Is phishing URL sharing enabled?
     */
    public static boolean isPhishingSharingEnabled() {
        final boolean enabled = ZipsStatistics.getBooleanStat("STAT_PHISHING_URL_SHARING",false);
        log("isPhishingSharingEnabled: " + enabled);
        return enabled;
    }

    /**
     * Is the local VPN supposed to auto-start and enable protection?
     */
    public static boolean shouldAutoStart() {
        final boolean should = ZipsStatistics.getBooleanStat("STAT_PHISHING_LOCAL_VPN",false);
        log("shouldAutoStart: " + should);
        return should;
    }

    /**
     * Disable local vpn and phishing protection.
     */
    private static void disablePhishing(final Context aContext) {
        log("disablePhishing");
        if (ZVpnService.IsRunning) {
            ZVpnService.runOnVpnService(aContext, (service) -> {
                service.disablePhishing();
            });
        } else {
            // Only the static flag is cleared here; no service is started just to turn phishing
            // off.
            ZVpnService.isPhishingVpnEnabled = false;
        }
    }
}
