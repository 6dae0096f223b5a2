/*
 * Keeps statistics and feature flags as typed values in the private "zcore_stats" preferences
 * file, keyed by the public constants below. Most callers use the static getters and setters,
 * which reach the file through a lazily built singleton holding a Context. getAppInstance rebuilds
 * that singleton from ZDetectionInternal's app context whenever it is missing or its context is
 * null. With no usable context, every static getter returns its default (0, "", null or the passed
 * value) and every setter only logs. Scan counts are not stored here but read from Zips counters,
 * and the formatting helpers turn stored numbers and timestamps into display text.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.Zips;
import com.prinevia.zlog.ZLog;

import java.util.Date;
import java.util.Set;

/**
 * Storage for general stats to be tracked inside zIPS.
 * <p>
 * Uses preferences so we alleviate the need to pass a
 * shared_preference around. If there is no context around,
 * App one is used.
 */
public class ZipsStatistics {
    /**
     * Each constant is a preference key; for most of them the stored string equals the constant's
     * own name.
     */
    public static final String STAT_PRIVACY_NAME = "STAT_PRIVACY_NAME";
    public static final String STAT_LOGIN_DATE = "STAT_LOGIN_DATE";
    public static final String STAT_CERT_UPDATE_DATE = "STAT_CERT_UPDATE_DATE";
    /**
     * The stored key is "default_trm_sig", not the constant's name, so reads and writes through
     * this constant only touch that string.
     */
    public static final String STAT_DEFAULT_TRM_SIGNATURE = "default_trm_sig";
    public static final String STAT_MALWARE_PERCENT = "STAT_MALWARE_PERCENT";
    public static final String STAT_MALWARE_START = "STAT_MALWARE_START";
    public static final String STAT_MALWARE_DATE = "STAT_MALWARE_DATE";
    public static final String STAT_MANUAL_MALWARE_DATE = "STAT_MANUAL_MALWARE_DATE";
    public static final String STAT_VPN_USER_ENABLED = "STAT_VPN_USER_ENABLED";
    public static final String STAT_KNOX_ADVANCED_MTD_ENABLED = "STAT_KNOX_ADVANCED_MTD_ENABLED";
    public static final String STAT_KNOX_ADVANCED_MTD_DATA_LOSS_PREVENTION = "STAT_KNOX_ADVANCED_MTD_DATA_LOSS_PREVENTION";
    public static final String STAT_KNOX_ADVANCED_MTD_ENABLED_DATE = "STAT_KNOX_ADVANCED_MTD_ENABLED_DATE";
    public static final String STAT_ROGUE_ACCESS_NEARBY_ENABLED = "STAT_ROGUE_ACCESS_NEARBY_ENABLED";
    public static final String STAT_VULNERABLE_OS_NON_UPGRADABLE_ENABLED = "STAT_VULNERABLE_OS_NON_UPGRADABLE_ENABLED";
    public static final String STAT_PHISHING_FEATURE_ENABLED = "STAT_PHISHING_FEATURE_ENABLED";
    public static final String STAT_PHISHING_CLASSIFIER_ENABLED = "STAT_PHISHING_CLASSIFIER_ENABLED";
    public static final String STAT_DANGERZONE_ENABLED = "STAT_DANGERZONE_ENABLED";
    public static final String STAT_BLUEBORNE_ENABLED = "STAT_BLUEBORNE_ENABLED";
    public static final String STAT_PRIVACY_ACCURACY = "STAT_PRIVACY_ACCURACY";
    public static final String STAT_VERIFY_APPS_ENABLED = "STAT_VERIFY_APPS_ENABLED";
    public static final String STAT_APPRISK_SCAN_DATE = "STAT_APPRISK_SCAN_DATE";
    public static final String STAT_APPRISK_ENABLED = "STAT_APPRISK_ENABLED";
    public static final String STAT_COGITO_ENABLED = "STAT_COGITO_ENABLED";
    public static final String STAT_COGITO_THRESHOLD = "STAT_COGITO_THRESHOLD";
    public static final String STAT_PHISHING_THRESHOLD = "STAT_PHISHING_THRESHOLD";
    // detection flags
    public static final String STAT_DETECTION_START = "STAT_DETECTION_START";
    public static final String STAT_DETECTION_STOP = "STAT_DETECTION_STOP";
    public static final String STAT_PUSH_TOKEN = "STAT_PUSH_TOKEN";
    /**
     * The key string differs from the constant's name by a _V2 suffix; only the suffixed key is
     * read or written through this constant.
     */
    public static final String STAT_PUSH_TOKEN_REGISTERED = "STAT_PUSH_TOKEN_REGISTERED_V2";
    public static final String STAT_REFERRER_ACCEPTOR = "STAT_REFERRER_ACCEPTOR";
    public static final String STAT_CURRENT_ACCEPTOR = "STAT_CURRENT_ACCEPTOR";
    public static final String STAT_LOCATION_REQUIRED = "STAT_LOCATION_REQUIRED";
    public static final String STAT_AP_WHITELIST_UPDATE_DATE = "STAT_AP_WHITELIST_UPDATE_DATE";
    public static final String STAT_WHITELIST_DOWNLOAD_DATE = "STAT_WHITELIST_DOWNLOAD_DATE";
    public static final String STAT_TRM_DOWNLOAD_DATE = "STAT_TRM_DOWNLOAD_DATE";
    public static final String STAT_ZBLB_DOWNLOAD_DATE = "STAT_ZBLB_DOWNLOAD_DATE";
    public static final String STAT_ZBLB_DOWNLOAD_COUNT = "STAT_ZBLB_DOWNLOAD_COUNT";
    public static final String STAT_COGITO_DOWNLOAD_DATE = "STAT_COGITO_DOWNLOAD_DATE";
    public static final String STAT_PHISHING_DB_UPDATE = "STAT_PHISHING_DB_UPDATE";
    public static final String STAT_PHISHING_SAFEBROWSING_INFO = "STAT_PHISHING_SAFEBROWSING_INFO";
    public static final String STAT_PHISHING_BLACKLIST_INFO = "STAT_PHISHING_BLACKLIST_INFO";
    public static final String STAT_PHISHING_DOWNLOAD_DATE = "STAT_PHISHING_DOWNLOAD_DATE";
    public static final String STAT_PHISHING_CLASSIFIER_DOWNLOAD_DATE = "STAT_PHISHING_CLASSIFIER_DOWNLOAD_DATE";
    public static final String STAT_PHISHING_WHITELIST_INFO = "STAT_PHISHING_WHITELIST_INFO";
    public static final String STAT_PHISHING_PRINEVIA_WHITELIST_DOMAINS = "STAT_PHISHING_PRINEVIA_WHITELIST_DOMAINS";
    public static final String STAT_PHISHING_REMOTE_INSPECTION = "STAT_PHISHING_REMOTE_INSPECTION";
    public static final String STAT_PHISHING_LOCAL_CLASSIFIER_DETECTION = "STAT_PHISHING_LOCAL_CLASSIFIER_DETECTION";
    public static final String STAT_PHISHING_LOCAL_VPN = "STAT_PHISHING_LOCAL_VPN";
    public static final String STAT_PHISHING_ACTION_BLOCK = "STAT_PHISHING_ACTION_BLOCK";
    public static final String STAT_PHISHING_LOCAL_VPN_USER_CONTROL = "STAT_PHISHING_LOCAL_VPN_USER_CONTROL";
    public static final String STAT_PHISHING_URL_SHARING = "STAT_PHISHING_URL_SHARING";
    public static final String STAT_PHISHING_STATS_STEP_ = "STAT_PHISHING_STATS_STEP_";
    public static final String STAT_PHISHING_STATS_URLS = "STAT_PHISHING_STATS_URLS";
    public static final String STAT_SERVICES_CLASSIFIER_DOWNLOAD_DATE = "STAT_SERVICES_CLASSIFIER_DOWNLOAD_DATE";
    public static final String STAT_PRIVACY_DOWNLOAD_DATE = "STAT_PRIVACY_DOWNLOAD_DATE";
    public static final String STAT_Z9_DOWNLOAD_DATE = "STAT_Z9_DOWNLOAD_DATE";
    public static final String STAT_ZPROTECT_SINKHOLE_ENABLED = "STAT_ZPROTECT_SINKHOLE_ENABLED";
    public static final String STAT_ZPROTECT_PHISHING_ENABLED = "STAT_ZPROTECT_PHISHING_ENABLED";
    public static final String STAT_ZPROTECT_PHISHING_BLACKLIST = "STAT_ZPROTECT_PHISHING_BLACKLIST";
    public static final String STAT_ZPROTECT_PHISHING_WHITELIST = "STAT_ZPROTECT_PHISHING_WHITELIST";
    public static final String STAT_ZPROTECT_BLOCKED_HTML_PAGE = "STAT_ZPROTECT_BLOCKED_HTML_PAGE";
    public static final String STAT_ZPROTECT_CONFIG_ENABLED = "STAT_ZPROTECT_CONFIG_ENABLED";
    public static final String STAT_BLOCK_REMOTE_SCAN = "STAT_BLOCK_REMOTE_SCAN";
    public static final String STAT_BLOCK_ZBLB_SCAN = "STAT_BLOCK_ZBLB_SCAN";
    public static final String STAT_ZPROTECT_DISABLE_SINKHOLE_NOTIFICATIONS = "STAT_ZPROTECT_DISABLE_SINKHOLE_NOTIFICATIONS";
    public static final String STAT_ZPROTECT_DISPLAY_NAME = "STAT_ZPROTECT_DISPLAY_NAME";
    public static final String STAT_WIFI_DISCONNECTED = "STAT_WIFI_DISCONNECTED";
    public static final String STAT_WIFI_FORCE_DISCONNECT = "STAT_WIFI_FORCE_DISCONNECT";
    public static final String STAT_VPN_JUSTIFICATION_SHOWN = "STAT_VPN_JUSTIFICATION_SHOWN";
    public static final String STAT_VPN_IN_TRM_RESPONSE = "STAT_VPN_IN_TRM_RESPONSE";
    public static final String STAT_VPN_TUNNEL_IN_TRM_RESPONSE = "STAT_VPN_TUNNEL_IN_TRM_RESPONSE";
    public static final String STAT_ROGUE_CONNECTED_WIFI_BSSID = "STAT_ROGUE_CONNECTED_WIFI_BSSID";
    public static final String STAT_ROGUE_NEARBY_WIFI_BSSID = "STAT_ROGUE_NEARBY_WIFI_BSSID";
    public static final String STAT_WIFI_CONNECTED = "STAT_WIFI_CONNECTED";
    public static final String STAT_CUSTOMER_NAME = "STAT_CUSTOMER_NAME";
    public static final String STAT_ANDROID_NOT_UPDATED_ENABLED = "STAT_ANDROID_NOT_UPDATED_ENABLED";
    /**
     * A prefix, not a full key: getCollectStat appends a ThreatType value to it to form one key
     * per threat.
     */
    public static final String THREAT_COLLECTION_ = "COLLECT_";
    public static final String USER_VPN_TUNNEL_STATE = "USER_VPN_TUNNEL_STATE";

    /**
     * Shared singleton used by every static accessor. getInstance replaces it whenever it or its
     * context is null, and no lock guards it.
     */
    private static ZipsStatistics instance;

    // So we can use Preferences to save and restore this info.
    private Context context;

    /**
     * Private, so instances come only from getInstance. A null context is stored as is, which
     * makes getPreferences return null.
     */
    private ZipsStatistics(Context context) {
        this.context = context;
    }

    private static void log(String msg) {
        ZLog.i("ZipsStatistics: " + msg);
    }

    /**
     * Always resolves through getAppInstance, so static accessors use the singleton's file. The
     * singleton is built from ZDetectionInternal's app context if no usable instance exists.
     * Returns null when that context is null too.
     */
    private static SharedPreferences getSharedPreferences() {
        return ZipsStatistics.getAppInstance().getPreferences();
    }

    /**
     * Helper that makes a readable date
     * 
     * @param context
     *            used for locale-specific formatting.
     * @param millis
     *            since epoch.
     * @return readable, formatted date.
     */
    public static String formatDate(Context context, long millis) {
        try {
            Date date = new Date(millis);
            // Joins the locale's medium date format and its time format with a space. Any
            // exception is turned into "?" instead of propagating.
            return DateFormat.getMediumDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);

        } catch (Exception e) {
            return "?";
        }
    }

    public static String formatDateStatistic(Context context, String statistic) {
        // A missing stat reads as 0, so both unset and non-positive values give an empty string
        // rather than a date near the epoch.
        long date = getLStat(statistic);
        if (date > 0)
            return formatDate(context, date);
        return "";
    }

    /**
     * Shortens a number to at most one decimal digit and a unit letter (k, M, G, T, P, E). Values
     * below 1000 are returned unchanged as plain digits.
     */
    public static String formatLong(long num) {

        // Negating Long.MIN_VALUE overflows back to itself, so the value is moved up by one before
        // the sign is split off.
        if (num == Long.MIN_VALUE)
            return formatLong(Long.MIN_VALUE + 1);

        // Negative input is formatted as its magnitude with a leading minus, e.g. -1500 gives
        // "-1.5k".
        if (num < 0)
            return "-" + formatLong(-num);

        if (num < 1000)
            return Long.toString(num);

        String pre = "";

        final long base;

        if (num > 1000000000000000000L) {
            base = 1000000000000000000L;
            pre = "E";
        } else if (num > 1000000000000000L) {
            base = 1000000000000000L;
            pre = "P";
        } else if (num > 1000000000000L) {
            base = 1000000000000L;
            pre = "T";
        } else if (num > 1000000000L) {
            base = 1000000000L;
            pre = "G";
        } else if (num > 1000000L) {
            base = 1000000L;
            pre = "M";
        } else if (num >= 1000L) {
            base = 1000L;
            pre = "k";
        } else {
            base = 1L;
        }

        // one decimal digit of precision is kept in storage
        long storage = num / (base / 10);
        // A decimal is shown only below 10 units and only when the tenths digit is nonzero. For
        // 1500, storage is 15 and 1.5 differs from 1, giving "1.5k". For 2000, storage is 20 and
        // 2.0 equals 2, giving "2k". For 150000, storage is 1500, not under 100, giving "150k".
        boolean decimal = storage < 100 && (double) storage / 10d != storage / 10;

        if (decimal)
            return (storage / 10d) + pre;
        else
            return (storage / 10) + pre;
    }

    /**
     * Before reading, this overload tries to make the singleton usable. If the app context still
     * leaves it with a null context, getInstance rebuilds it from the caller's context, and later
     * static calls reuse that context.
     */
    public static boolean getBooleanStat(Context context, String statName, boolean defaultValue) {
        if (getAppInstance().context == null) {
            getInstance(context);
        }
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            return prefs.getBoolean(statName, defaultValue);
        }
        log("\tContext is still null. Returning default.");
        return defaultValue;
    }

    public static long getDeviceScanCount(int deviceScanType) {
        log("getDeviceScanCount(" + deviceScanType + ")");
        // Reads the counter from Zips; nothing here touches preferences. The malware and network
        // variants below follow the same pattern with their own Zips counters.
        long msec_pending = Zips.getDeviceCounter(deviceScanType);
        return msec_pending;
    }

    public static float getFloatStat(String statName, float defaultValue) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            return prefs.getFloat(statName, defaultValue);
        }
        log("\tContext is still null. Returning default.");
        return defaultValue;
    }

    /**
     * Get shared instance of ZipsStatistics
     * 
     * @return the shared instance
     */
    public static ZipsStatistics getInstance(Context context) {
        // Recreates the singleton only when it is absent or holds a null context. Otherwise the
        // passed context is ignored, so the first non-null context stays in use.
        if (instance == null || instance.context == null) {
            instance = new ZipsStatistics(context);
        }
        return instance;
    }

    /**
     * Retrieves a long stat using shared instance.
     * 
     * @param statName
     *            name of stat to retrieve
     * @return value of the stat or 0
     */
    public static long getLStat(String statName) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            // Gives 0 both for a missing key and for missing preferences, so callers cannot tell
            // either case from a stored 0.
            return prefs.getLong(statName, 0);
        }
        log("\tContext is still null. Returning default.");
        return 0;
    }

    public static long getMalwareScanCount(int malwareScanType) {
        log("getMalwareScanCount(" + malwareScanType + ")");
        long msec_pending = Zips.getAppsCounter(malwareScanType);
        return msec_pending;
    }

    public static long getNetworkScanCount(int networkScanType) {
        log("getNetworkScanCount(" + networkScanType + ")");
        long msec_pending = Zips.getNetworkCounter(networkScanType);
        return msec_pending;
    }

    public static long getScanTotal() {
        log("getScanTotal()");
        long total = 0;

        // Sums the network, apps and device counters, each queried with the same type code 7.
        long msec_pending = Zips.getNetworkCounter(7);
        total += msec_pending;

        msec_pending = Zips.getAppsCounter(7);
        total += msec_pending;

        msec_pending = Zips.getDeviceCounter(7);
        total += msec_pending;

        return total;
    }

    public static Set<String> getSetStat(String statName) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            // Unlike the other getters, the default here is null, so callers must handle null both
            // for a missing key and for missing preferences.
            return prefs.getStringSet(statName, null);
        }
        log("\tContext is still null. Returning default.");
        return null;
    }

    public static String getStat(String statName) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            return prefs.getString(statName, "");
        }
        log("\tContext is still null. Returning default.");
        return "";
    }

    /**
     * Increments a value for the long stat.
     * 
     * @param statName
     *            to increment
     * @param amount
     *            to increment the value
     */
    public static void incStat(String statName, long amount) {
        log("incStat: " + statName + " value:" + amount);
        // Reads, then writes: a missing stat counts as 0. On an unset key, incStat with 3 stores
        // 3; on a stored 5 it stores 8. The value goes through setStat's long overload.
        setStat(statName, getLStat(statName) + amount);
    }

    /**
     * Set a boolean stat for the given name.
     * 
     * @param statName
     *            Name of stat to set
     * @param value
     *            Value to be assigned to the stat
     */
    public static void setBooleanStat(String statName, boolean value) {
        log("setBooleanStat: " + statName + " value:" + value);
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            // apply() queues the disk write and returns at once, while the in-memory value is
            // visible to later reads straight away.
            prefs.edit().putBoolean(statName, value).apply();
        } else {
            log("\tContext is still null. Returning default.");
        }
    }

    /**
     * Set a string stat for the given name.
     * 
     * @param statName
     *            to set
     * @param value
     *            of the stat
     */
    public static void setStat(String statName, String value) {
        log("setStat: " + statName + " value:" + value);
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            prefs.edit().putString(statName, value).apply();
        } else {
            log("\tContext is still null. Returning default.");
        }
    }

    /**
     * Wraps shared preferences listener logic
     * 
     * @param listener
     *            to register
     */
    public void addListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences shared = getPreferences();
        if (shared != null) {
            // Registers on the same "zcore_stats" file the static setters write to, so the
            // listener hears changes made through any of them.
            shared.registerOnSharedPreferenceChangeListener(listener);
        } else {
            log("Failed to add SharedPreference listener: " + listener);
        }
    }

    public boolean getCollectStat(ThreatType type) {
        SharedPreferences shared = getPreferences();
        // Defaults differ by case: with no preferences the result is true, but with preferences
        // and no stored key it is false.
        boolean shouldCollect = true;
        String name = THREAT_COLLECTION_ + type.getValue();
        if (shared != null) {
            // The value is read through the static getBooleanStat, i.e. from the singleton's
            // preferences; this instance's preferences only decide which branch runs.
            shouldCollect = getBooleanStat(name, false);
            log("getCollectStat: " + name + "=" + shouldCollect);
        } else {
            log("\tSharedPreference is null." );
        }
        return shouldCollect;
    }

    // Centralized so we can coordinate how things are saved
    // and which file they come from.
    public SharedPreferences getPreferences() {
        // Every read and write in this class ends up in the private "zcore_stats" file. A null
        // context yields null, and each caller checks for it.
        if (context != null) {
            return this.context.getSharedPreferences("zcore_stats", Context.MODE_PRIVATE);
        } else {
            return null;
        }
    }

    /**
     * Wraps shared preferences listener logic
     * 
     * @param listener
     *            to unregister
     */
    public void removeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences shared = getPreferences();
        if (shared != null) {
            shared.unregisterOnSharedPreferenceChangeListener(listener);
        } else {
            log("Failed to remove SharedPreference listener: " + listener);
        }
    }

    /**
     * Removes a stat from the shared prefs
     * 
     * @param statName to remove
     */
    public void removeStat(String statName) {
        // Uses this instance's preferences rather than the singleton's. After removal the getters
        // return their defaults again, e.g. getLStat gives 0.
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            prefs.edit().remove(statName).apply();
        } else {
            log("SharedPreference is null. Can't remove: " + statName);
        }
    }

    /**
     * Get an instance of the ZipsStatistics using the app context
     * from ZDetectionInternal.
     * 
     * @return an instance of ZipsStatistics that leverages shared preferences.
     */
    private static ZipsStatistics getAppInstance() {
        // May replace the singleton as a side effect, since getInstance rebuilds it when the
        // stored context is null.
        return getInstance(ZDetectionInternal.getAppContext());
    }

    /**
     * Set an float stat from the APP Context.
     * 
     * @param statName
     *            Name of stat to set
     * @param value
     *            Value to be assigned to the stat
     */
    public static void setStat(String statName, float value) {
        log("setStat: " + statName + " value:" + value);
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            // A float stored under a key must be read back with getFloatStat, because
            // SharedPreferences throws ClassCastException when a key is read as a different type.
            prefs.edit().putFloat(statName, value).apply();
        } else {
            log("\tContext is still null. Returning default.");
        }
    }

    /**
     * Retrieves a boolean stat using shared instance.
     * 
     * @param statName
     *            name of stat to retrieve
     * @param defaultValue
     *            returned when the stat or preferences are missing
     * @return value of the stat or the default value
     */
    public static boolean getBooleanStat(String statName, boolean defaultValue) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            return prefs.getBoolean(statName, defaultValue);
        }
        log("\tContext is still null. Returning default.");
        return defaultValue;
    }

    /**
     * Set an long stat from the APP Context.
     * 
     * @param statName
     *            Name of stat to set
     * @param value
     *            Value to be assigned to the stat
     */
    public static void setStat(String statName, long value) {
        log("setStat: " + statName + " value:" + value);
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            // incStat relies on this overload, so its counters stay longs and must be read with
            // getLStat.
            prefs.edit().putLong(statName, value).apply();
        } else {
            log("\tContext is still null. Returning default.");
        }
    }

    public static void setStat(String statName, Set<String> value) {
        log("setStat: " + statName + " value:" + value);
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            // Until a set is stored under the key, getSetStat returns null for it rather than an
            // empty set.
            prefs.edit().putStringSet(statName, value).apply();
        } else {
            log("\tContext is still null. Returning default.");
        }
    }

}
