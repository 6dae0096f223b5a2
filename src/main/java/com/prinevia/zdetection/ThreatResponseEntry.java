/*
 * Holds one threat type's response settings: a severity and per-language text, link and button
 * label, keyed by lowercase language code. An entry is built either from a JSON object of the
 * shape toJSON writes or from a bare threat value, in which case getDefaultSeverity picks the
 * severity from fixed lists. The getters resolve the device locale through findLocalizedEntry on
 * every call and fall back to an empty string. clear drops only the texts, so a caller can refill
 * them while the severity stays.
 */
package com.prinevia.zdetection;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class wraps the many pieces of information contained in the TRM for a particular threat.
 *
 */
public class ThreatResponseEntry {

    /**
     * One language's strings; langCode keeps the case it was given, while the map key in
     * langStrings is lowercased.
     */
    static final class LocalizedText {
        final String langCode;
        final String localizedText;
        final String moreInfoLink;
        final String localizedButtonLabel;

        LocalizedText(String langCode, String localizedText, String moreInfoLink, String localizedButtonLabel) {
            this.langCode = langCode;
            this.localizedText = localizedText;
            this.moreInfoLink = moreInfoLink;
            this.localizedButtonLabel = localizedButtonLabel;
        }

        /**
         * Writes all four fields under the same keys the JSON constructor reads from each langMap
         * element.
         */
        JSONObject toJSON() throws JSONException {
            JSONObject result = new JSONObject();

            result.put("langCode", langCode);
            result.put("localizedText", localizedText);
            result.put("moreInfoLink", moreInfoLink);
            result.put("localizedButtonLabel",localizedButtonLabel);

            return result;
        }
    }

    /**
     * Keyed by lowercased language code; a second put for the same code replaces the first, so
     * "ENG" and "eng" share one slot.
     */
    private final Map<String, LocalizedText> langStrings = new HashMap<>();

    final ZipsZcloud.threat_type threatType;
    private ThreatSeverity severity;

    /**
     * threatType is assigned first because getDefaultSeverity reads it, and that protected method,
     * which a subclass may override, runs inside this constructor. A missing threatType throws
     * JSONException, and a threatSeverity string that matches no ThreatSeverity constant throws
     * IllegalArgumentException from valueOf.
     */
    ThreatResponseEntry(JSONObject jsonObject) throws JSONException {
        // Threat kind
        this.threatType = toThreatType(jsonObject.getInt("threatType"));

        // threat severity
        severity = jsonObject.has("threatSeverity") ?
                ThreatSeverity.valueOf( jsonObject.getString("threatSeverity")) :
                getDefaultSeverity();

        // language strings
        log("Constructed from JSON: int" + jsonObject.getInt("threatType") + " json=" + jsonObject);
        log("\tSeverity: " + severity.name());
        // langMap is required and each element needs langCode, but optString turns a missing text,
        // link or label into an empty string rather than failing.
        JSONArray langMapJson = jsonObject.getJSONArray("langMap");
        for (int index = 0; index < langMapJson.length(); index++) {
            JSONObject obj = langMapJson.getJSONObject(index);
            setLangStrings(
                    obj.getString("langCode"),
                    obj.optString("localizedText"),
                    obj.optString("moreInfoLink"),
                    obj.optString("localizedButtonLabel")
            );
        }
    }

    /**
     * Used when no stored data exists for the type: no language strings, and the severity comes
     * from getDefaultSeverity.
     */
    ThreatResponseEntry(Integer awpProtoId) {
        this.threatType = toThreatType(awpProtoId);

        log("Constructed from ThreatType: " + awpProtoId);
        this.severity = getDefaultSeverity();

    }

    /**
     * The int is used as a position in values(), so a value below zero or at least values().length
     * throws ArrayIndexOutOfBoundsException.
     */
    private ZipsZcloud.threat_type toThreatType(int ordinal) {
        return ZipsZcloud.threat_type.values()[ordinal];
    }

    private void log(String msg) {
        ZLog.i("ThreatResponseEntry("+ threatType+"): "+msg);
    }

    /**
     * The lookup key is built from the default locale on each call, so a locale change takes
     * effect without rebuilding entries. A locale whose toString contains "Hans", such as
     * zh_CN_#Hans, tries "zh-hans" first and then its three-letter code "zho". Any other locale
     * uses only its three-letter code, so en_US looks up "eng". Returns null when neither key is
     * present.
     */
    private LocalizedText findLocalizedEntry() {
        LocalizedText result;
        boolean zhHans = Locale.getDefault().toString().contains("Hans");

        String lang = zhHans ? "zh-hans" : Locale.getDefault().getISO3Language().toLowerCase(Locale.US);
        result = langStrings.get(lang);
        if( result == null && zhHans) {
            log("\tNo traditional Chinese version found. Try simplified version.");
            result = langStrings.get( Locale.getDefault().getISO3Language().toLowerCase(Locale.US) );
        }

        if( result == null ) {
            log("\tNo language map available for threat, even though threat exists: " + this.toString());
        }

        return result;
    }

    /**
     * Returns an empty string when findLocalizedEntry finds nothing; getMoreInfoLink and
     * getButtonLabel follow the same pattern for their own field.
     */
    String getLocalizedText() {
        String result = "";

        LocalizedText localizedText = findLocalizedEntry();

        if( localizedText != null ) {
            result = localizedText.localizedText;
            log("\t"+result);
        }

        return result;
    }

    String getMoreInfoLink() {
        String result = "";

        LocalizedText localizedText = findLocalizedEntry();

        if( localizedText != null ) {
            result = localizedText.moreInfoLink;
            log("\t"+result);
        }

        return result;
    }

    String getButtonLabel() {
        log("getButtonLabel()");
        String result = "";

        LocalizedText localizedText = findLocalizedEntry();

        if( localizedText != null ) {
            result = localizedText.localizedButtonLabel;
            log("\t"+result);
        }

        return result;
    }

    public ThreatSeverity getThreatSeverity() {
        return this.severity;
    }

    /**
     * HIDDEN is also what getDefaultSeverity returns for any type it does not list, so an entry
     * built without an explicit severity for an unlisted type reports true here.
     */
    public boolean isHidden() {
        return this.severity == ThreatSeverity.HIDDEN;
    }

    /**
     * Language codes are stored lowercase to simplify lookups.
     */
    void setLangStrings(String langCode, String localizedText, String moreInfoLink, String localizedButtonLabel) {
        log("setLangStrings(): "+langCode+" text="+localizedText+" button="+localizedButtonLabel);
        // toLowerCase() here uses the default locale, while findLocalizedEntry lowercases with
        // Locale.US. The original langCode is kept inside LocalizedText for toJSON, and a reload
        // lowercases it again.
        this.langStrings.put(
                langCode.toLowerCase(),
                new LocalizedText(langCode, localizedText, moreInfoLink,localizedButtonLabel)
        );
    }

    /**
     * A null argument falls back to the type's default, so this setter never leaves severity null.
     */
    void setThreatSeverity(ThreatSeverity threatSeverity) {
        log("setThreatSeverity(): from:" + this.severity + " to:" + threatSeverity);

        this.severity = threatSeverity;

        if( threatSeverity == null ) {
            log("\tinvalid value. Defaulting.");
            this.severity = getDefaultSeverity();
        }
    }

    /**
     * Checks four fixed lists in the order LOW, IMPORTANT, CRITICAL, HIDDEN and returns on the
     * first match; for example, ARP_MITM misses the first two lists and returns CRITICAL. A type
     * in none of the lists also gets HIDDEN, so the explicit HIDDEN list changes only the log
     * line.
     */
    protected ThreatSeverity getDefaultSeverity() {
        log("getDefaultSeverity()");
        ZipsZcloud.threat_type threatType = this.threatType;
        // LOW
        if (threatType == ZipsZcloud.threat_type.UNSECURED_WIFI_NETWORK
                || threatType == ZipsZcloud.threat_type.CAPTIVE_PORTAL
                || threatType == ZipsZcloud.threat_type.DANGERZONE_NEARBY
                || threatType == ZipsZcloud.threat_type.ANDROID_COMPATIBILITY_TESTING
                || threatType == ZipsZcloud.threat_type.SIDELOADED_APP
                || threatType == ZipsZcloud.threat_type.IP_SCAN
                || threatType == ZipsZcloud.threat_type.IP_SCAN6
                || threatType == ZipsZcloud.threat_type.ARP_SCAN
                || threatType == ZipsZcloud.threat_type.MALICIOUS_WEBSITE
                || threatType == ZipsZcloud.threat_type.GATEWAY_CHANGE
                || threatType == ZipsZcloud.threat_type.PROXY_CHANGE
                || threatType == ZipsZcloud.threat_type.DNS_CHANGE
                || threatType == ZipsZcloud.threat_type.OUT_OF_COMPLIANCE_APP
                || threatType == ZipsZcloud.threat_type.NETWORK_HANDOFF){
            log("\tLOW");
            return ThreatSeverity.LOW;
        }

        // IMPORTANT
        if (threatType == ZipsZcloud.threat_type.TCP_SCAN
                || threatType == ZipsZcloud.threat_type.TCP_SCAN6
                || threatType == ZipsZcloud.threat_type.EMAIL_SUSPECTED
                || threatType == ZipsZcloud.threat_type.FILE_SUSPECTED
                || threatType == ZipsZcloud.threat_type.ABNORMAL_PROCESS_ACTIVITY
                || threatType == ZipsZcloud.threat_type.UNKNOWN_SOURCES_ON
                || threatType == ZipsZcloud.threat_type.SMS_CONFIG_CHANGED
                || threatType == ZipsZcloud.threat_type.STAGEFRIGHT_ANOMALY
                || threatType == ZipsZcloud.threat_type.USB_DEBUGGING_ON
                || threatType == ZipsZcloud.threat_type.GOOGLE_PLAY_PROTECT_DISABLED
                || threatType == ZipsZcloud.threat_type.DEVELOPER_OPTIONS_ON
                || threatType == ZipsZcloud.threat_type.PASSCODE_NOT_ENABLED
                || threatType == ZipsZcloud.threat_type.ENCRYPTION_NOT_ENABLED
                || threatType == ZipsZcloud.threat_type.ANDROID_NOT_UPDATED
                || threatType == ZipsZcloud.threat_type.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION
                || threatType == ZipsZcloud.threat_type.ZIPS_NOT_RUNNING_ON_CONTAINER
                || threatType == ZipsZcloud.threat_type.DANGERZONE_CONNECTED
                || threatType == ZipsZcloud.threat_type.ANDROID_BASIC_INTEGRITY
                ){
            log("\tIMPORTANT");
            return ThreatSeverity.IMPORTANT;
        }

        // CRITICAL
        if (threatType == ZipsZcloud.threat_type.ARP_MITM
                || threatType == ZipsZcloud.threat_type.ICMP_REDIR_MITM
                || threatType == ZipsZcloud.threat_type.TRACEROUTE_MITM
                || threatType == ZipsZcloud.threat_type.MALICIOUS_WEBSITE_OPENED
                || threatType == ZipsZcloud.threat_type.ACCESSED_BLOCKED_DOMAIN
                || threatType == ZipsZcloud.threat_type.RUNNING_AS_ROOT
                || threatType == ZipsZcloud.threat_type.APK_SUSPECTED
                || threatType == ZipsZcloud.threat_type.SSL_STRIP
                || threatType == ZipsZcloud.threat_type.FILES_SYSTEM_CHANGED
                || threatType == ZipsZcloud.threat_type.SUSPICIOUS_CELLULAR_TOWER_CHANGE
                || threatType == ZipsZcloud.threat_type.ROGUE_CELLULAR_TOWER_MITM
                || threatType == ZipsZcloud.threat_type.APPLICATION_CLOSED_BY_USER
                || threatType == ZipsZcloud.threat_type.TRAFFIC_TAMPERING
                || threatType == ZipsZcloud.threat_type.SYSTEM_TAMPERING
                || threatType == ZipsZcloud.threat_type.SSL_MITM
                || threatType == ZipsZcloud.threat_type.STAGEFRIGHT_EXPLOIT
                || threatType == ZipsZcloud.threat_type.ROGUE_ACCESS_POINT
                || threatType == ZipsZcloud.threat_type.DEVICE_ROOTED
                || threatType == ZipsZcloud.threat_type.STAGEFRIGHT_VULNERABLE
                || threatType == ZipsZcloud.threat_type.APP_TAMPERING
                || threatType == ZipsZcloud.threat_type.TEST_THREAT_DEVICE_COMPROMISED
                || threatType == ZipsZcloud.threat_type.TEST_THREAT_MALICIOUS_APP
                || threatType == ZipsZcloud.threat_type.TEST_THREAT_ROGUE_NETWORK
                || threatType == ZipsZcloud.threat_type.TEST_THREAT_ROGUE_SSL
                ) {
            log("\tCRITICAL");
            return ThreatSeverity.CRITICAL;
        }
        
        // HIDDEN
        if (threatType == ZipsZcloud.threat_type.SELINUX_DISABLED
                || threatType == ZipsZcloud.threat_type.SUSPICIOUS_ROOT_PROCESS
                || threatType == ZipsZcloud.threat_type.SUSPICIOUS_NETWORK_CONNECTION
                || threatType == ZipsZcloud.threat_type.FINGERPRINT_MISMATCH
                || threatType == ZipsZcloud.threat_type.BLUEBORNE_VULNERABLE
                || threatType == ZipsZcloud.threat_type.UDP_SCAN
                || threatType == ZipsZcloud.threat_type.UDP_SCAN6
                || threatType == ZipsZcloud.threat_type.SYN_SCAN
                || threatType == ZipsZcloud.threat_type.ACCESS_POINT_CHANGE
                || threatType == ZipsZcloud.threat_type.COGITO_APK_DETECTION
                || threatType == ZipsZcloud.threat_type.SUSPICIOUS_PROFILE
                || threatType == ZipsZcloud.threat_type.UNTRUSTED_PROFILE
                || threatType == ZipsZcloud.threat_type.SUSPICIOUS_SMS
                || threatType == ZipsZcloud.threat_type.BENEVOLENT_PENTESTING_APP
                || threatType == ZipsZcloud.threat_type.VULNERABILITY_MITIGATION
                || threatType == ZipsZcloud.threat_type.DAEMON_ANOMALY
                || threatType == ZipsZcloud.threat_type.INTERNAL_NETWORK_ACCESS
                || threatType == ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY
                || threatType == ZipsZcloud.threat_type.DEVICE_ADMIN_ENABLED_APP
                || threatType == ZipsZcloud.threat_type.ACCESSIBILITY_ENABLED_APP
                || threatType == ZipsZcloud.threat_type.KERNEL_ANOMALY
                ) {
            log("\tHIDDEN");
            return ThreatSeverity.HIDDEN;
        }

        log("\tNo explicit default Severity set. Using HIDDEN.");
        return ThreatSeverity.HIDDEN;
    }

    /**
     * Drops only the language strings; threatType and severity stay, and updateTRM counts on that
     * when it empties every entry before applying new messages.
     */
    void clear() {
        this.langStrings.clear();
    }

    //
    // JSON
    //

    JSONObject toJSON() throws JSONException {
        // Writes threatType as the protobuf number, threatSeverity as the constant name, and
        // langMap as an array in HashMap iteration order. org.json's put with a null value removes
        // the key, so a null severity leaves threatSeverity absent and a reload falls back to
        // getDefaultSeverity.
        JSONObject proto = new JSONObject();
        // ThreatType
        proto.put("threatType", this.threatType.getNumber());

        // ThreatSeverity
        proto.put("threatSeverity", this.severity == null ? null : this.severity.name());

        // Language strings
        JSONArray msgArray = new JSONArray();
        for( LocalizedText msg : this.langStrings.values() ) {
            msgArray.put(msg.toJSON());
        }
        proto.put("langMap", msgArray);

        return proto;
    }


    /**
     * Used in findLocalizedEntry's log line when no language matches.
     */
    @Override
    public String toString() {
        return "ThreatResponseEntry: type=" + this.threatType + " severity=" + this.severity;
    }
}
