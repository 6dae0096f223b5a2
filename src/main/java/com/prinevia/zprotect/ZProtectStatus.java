/*
 * Captures an unchanging snapshot of ZProtect state, read from ZipsStatistics and ZVpnService at
 * construction: whether the VPN service is running, whether phishing protection is enabled and has
 * its databases, and whether the sinkhole is enabled. Because the values never refresh, callers
 * build a new instance and compare it with equals to tell whether anything changed, as the status
 * listener in ZProtect does.
 */
package com.prinevia.zprotect;

import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.utils.ZipsStatistics;

public class ZProtectStatus {
    public interface ZProtectStatusCallback {
        void onStatusChange(ZProtectStatus status);
    }

    /**
     * Non-static inner class, so isPhishingActive can read the enclosing snapshot's VPN flag.
     */
    public class ZProtectPhishingStatus {
        final boolean isPhishingEnabled;
        final boolean hasPhishingDatabases;

        ZProtectPhishingStatus(boolean isPhishingEnabled, boolean hasPhishingDatabases) {
            this.isPhishingEnabled = isPhishingEnabled;
            this.hasPhishingDatabases = hasPhishingDatabases;
        }

        public boolean isPhishingEnabled() {
            return isPhishingEnabled;
        }

        public boolean hasPhishingDatabases() {
            return hasPhishingDatabases;
        }

        /**
         * Example: phishing enabled with databases present but the VPN stopped gives false.
         */
        public boolean isPhishingActive() {
            return isVpnRunning && isPhishingEnabled && hasPhishingDatabases;
        }

        @Override
        public boolean equals(Object obj) {
            // Compares only the two phishing flags; the VPN flag is compared by the outer equals.
            if(!(obj instanceof ZProtectPhishingStatus)) {
                return false;
            } else {
                ZProtectPhishingStatus other = (ZProtectPhishingStatus) obj;
                return (isPhishingEnabled() == other.isPhishingEnabled() &&
                        hasPhishingDatabases() == other.hasPhishingDatabases());
            }
        }
    }

    public class ZProtectSinkholeStatus {
        final boolean isSinkholeEnabled;

        ZProtectSinkholeStatus(boolean isSinkholeEnabled) {
            this.isSinkholeEnabled = isSinkholeEnabled;
        }

        public boolean isSinkholeEnabled() {
            return isSinkholeEnabled;
        }

        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof ZProtectSinkholeStatus)) {
                return false;
            } else {
                ZProtectSinkholeStatus other = (ZProtectSinkholeStatus) obj;
                return (isSinkholeEnabled() == other.isSinkholeEnabled());
            }
        }
    }

    private final boolean isVpnRunning;
    private final ZProtectPhishingStatus phishingStatus;
    private final ZProtectSinkholeStatus sinkholeStatus;

    /* package */ ZProtectStatus() {
        // phishing
        boolean phishingEnabled = ZipsStatistics.getBooleanStat("STAT_ZPROTECT_CONFIG_ENABLED", false) &&
                                    ZipsStatistics.getBooleanStat("STAT_ZPROTECT_PHISHING_ENABLED", false);

        // Databases count as present only when all three info stats are non-empty strings.
        boolean hasPhishingDatabase = ZipsStatistics.getStat("STAT_PHISHING_SAFEBROWSING_INFO").length() > 0 &&
                ZipsStatistics.getStat("STAT_PHISHING_WHITELIST_INFO").length() > 0 &&
                ZipsStatistics.getStat("STAT_PHISHING_BLACKLIST_INFO").length() > 0;

        // Both feature flags are gated on STAT_ZPROTECT_CONFIG_ENABLED, so with it false and
        // STAT_ZPROTECT_PHISHING_ENABLED true, phishing reports disabled.
        phishingStatus = new ZProtectPhishingStatus(phishingEnabled, hasPhishingDatabase);

        // sinkhole
        boolean sinkholeEnabled = ZipsStatistics.getBooleanStat("STAT_ZPROTECT_CONFIG_ENABLED", false) &&
                ZipsStatistics.getBooleanStat("STAT_ZPROTECT_SINKHOLE_ENABLED", false);
        // isVpnRunning is assigned after the inner objects are built, which is harmless because
        // they read it only when isPhishingActive is called.
        sinkholeStatus = new ZProtectSinkholeStatus(sinkholeEnabled);

        // vpn
        isVpnRunning = ZVpnService.IsRunning;
    }

    /**
     * Indicates if the VPN service was running when this status was created
     *
     * @return true if the VPN service was running, false otherwise
     */
    public boolean isVPNRunning() {
        return isVpnRunning;
    }

    public ZProtectPhishingStatus getPhishingStatus() {
        return phishingStatus;
    }

    public ZProtectSinkholeStatus getSinkholeStatus() {
        return sinkholeStatus;
    }

    @Override
    public boolean equals(Object other) {
        if(!(other instanceof ZProtectStatus)) {
            return false;
        }

        ZProtectStatus otherStatus = (ZProtectStatus) other;
        // Equal only when the VPN flag and both nested statuses match, which lets ZProtect's
        // listener skip notifying on an unchanged snapshot.
        return (isVPNRunning() == otherStatus.isVPNRunning() && getPhishingStatus().equals(otherStatus.getPhishingStatus()) && getSinkholeStatus().equals(otherStatus.getSinkholeStatus()));
    }
}
