package com.prinevia.zprotect;

import com.prinevia.zdetection.utils.ZipsStatistics;

import java.util.Set;

/**
 * ZProtect-wide configuration. This configuration will then be applied using the updateConfiguration method.
 * SEE: {@link ZProtect#updateConfiguration(ZProtectConfig)}
 * <p/>
 */
public class ZProtectConfig {

    /**
     * Used internally to store the requested HTML to display when a phishing attempt is blocked.
     * SEE setBlockedHtmlPage for more information.
     */
    String blockedHTMLPage;

    /**
     * Used internally to store the requested setting for phishing being enabled.
     * SEE setPhishing for more information.
     */
    boolean phishingEnabled;

    /**
     * Used internally to activate the secure VPN Sinkhole.
     * SEE setSinkhole for more information.
     */
    boolean sinkholeEnabled;

    /**
     * Used internally to store whether notifications related to the sinkhole are disabled.
     */
    boolean disableSinkholeNotifications;

    /**
     * Used internally to store the display name of the application.
     * SEE setDisplayName for more information.
     */
    String displayName;

    /**
     * Null means the list was never set. It is then stored as null by updateConfiguration.
     */
    Set<String> phishingBlacklist;
    Set<String> phishingWhitelist;

    /**
     * Creates a ZProtectConfig with the default configuration. Calling ZProtect.updateConfiguration
     * with it will reset to a default state.
     * SEE: {@link ZProtect#updateConfiguration(ZProtectConfig)}
     *
     * @return the configuration for methods in ZProtect necessary for configuring ZProtect.
     */

    public static ZProtectConfig createConfigWithDefaults() {
        // All flags are false and all strings and sets are null. Applying this config clears each
        // stored value, but it still marks the configuration as enabled.
        return new ZProtectConfig();
    }


    /**
     * Creates a ZProtectConfig with all currently enabled feature set to true or replaced with the current value.
     *
     * @return the configuration for methods in ZProtect necessary for configuring ZProtect.
     */
    public static ZProtectConfig createConfigWithCurrentValues() {
        // Fills a config from the stored statistics. The configuration-enabled flag is not part of
        // ZProtectConfig and is not read here.
        ZProtectConfig config = createConfigWithDefaults();
        config.blockedHTMLPage = ZipsStatistics.getStat("STAT_ZPROTECT_BLOCKED_HTML_PAGE");
        config.phishingEnabled = ZipsStatistics.getBooleanStat("STAT_ZPROTECT_PHISHING_ENABLED",false);
        config.sinkholeEnabled = ZipsStatistics.getBooleanStat("STAT_ZPROTECT_SINKHOLE_ENABLED",false);
        config.displayName = ZipsStatistics.getStat("STAT_ZPROTECT_DISPLAY_NAME");
        config.phishingBlacklist = ZipsStatistics.getSetStat("STAT_ZPROTECT_PHISHING_BLACKLIST");
        config.phishingWhitelist = ZipsStatistics.getSetStat("STAT_ZPROTECT_PHISHING_WHITELIST");
        config.disableSinkholeNotifications = ZipsStatistics.getBooleanStat("STAT_ZPROTECT_DISABLE_SINKHOLE_NOTIFICATIONS",false);
        return config;
    }

    /**
     * Instances are created only through the two factory methods.
     */
    private ZProtectConfig() {

    }

    /**
     * Configures the HTML to display when a phishing webpage is blocked.
     *
     * @param blockedHTMLPage html for when a phishing website is blocked
     */
    public void setBlockedHtmlPage(String blockedHTMLPage) {
        this.blockedHTMLPage = blockedHTMLPage;
    }

    /**
     * Configure if the phishing detection should analyze all urls and determine if they
     * constitute a phishing threat or not
     *
     * @param enabled true to enable, false to disable
     */
    public void setPhishing(boolean enabled) {
        this.phishingEnabled = enabled;
    }

    /**
     * Configure the display name for the application.
     *
     * @param displayName the name of the application
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Configure if cloud sinkhole queries should be enabled
     */
    public void setSinkhole(boolean enabled) {
        this.sinkholeEnabled = enabled;
    }

    /**
     * Disables all possible notifications related to the sinkhole
     * @param disable true to disable, false to enable notifications related to the sinkhole
     */
    public void setSinkholeNotificationsDisabled(boolean disable) {
        this.disableSinkholeNotifications = disable;
    }

    /**
     * Sets a list of valid domains that should always be excluded by the phising check
     * @param phishingWhitelist a list of valid domains to exclude from any phising check
     */
    public void setPhishingWhitelist(Set<String> phishingWhitelist) {
        // The caller's set is kept by reference. Changes made to it before updateConfiguration are
        // picked up, and cleanup of entries happens there.
        this.phishingWhitelist = phishingWhitelist;
    }

    /**
     * Sets a list of invalid domains that should always be blocked by the phising check
     * @param phishingBlacklist a list of invalid domains that should always be blocked by the phising check
     */
    public void setPhishingBlacklist(Set<String> phishingBlacklist) {
        // Kept by reference, like the whitelist. Trailing slashes and empty entries are handled in
        // updateConfiguration.
        this.phishingBlacklist = phishingBlacklist;
    }
}
