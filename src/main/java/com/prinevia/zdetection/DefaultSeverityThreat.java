/*
 * Picks a default severity for a threat from its inherited threatType field by overriding the
 * getDefaultSeverity hook of ThreatResponseEntry. The type is tested against four fixed groups in
 * turn: LOW, IMPORTANT, CRITICAL and HIDDEN. The first group that matches decides the result. A
 * type found in no group, including a null type, also gets HIDDEN. Each call writes one log line
 * on entry and one naming the chosen level.
 */
package com.prinevia.zdetection;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zips.zcloud.ZipsZcloud.threat_type;
import com.prinevia.zlog.ZLog;

public class DefaultSeverityThreat extends ThreatResponseEntry {

    /**
     * Prefix put before every message this class logs, so its lines can be picked out of the
     * shared log.
     */
    private static final String tag = "a";

    /**
     * Package-private, so only code in com.prinevia.zdetection can create one; the id is handed
     * unchanged to the parent constructor.
     */
    DefaultSeverityThreat(Integer threatId) {
        super(threatId);
    }

    /**
     * Joins the tag and the message with a colon before passing the line to ZLog.
     */
    private static void log(String message) {
        ZLog.i(tag + ": " + message);
    }

    @Override
    protected ThreatSeverity getDefaultSeverity() {
        log("getDefaultSeverity()");
        // Types are compared with ==, so a null threatType matches nothing and falls through to
        // the final else instead of throwing. The four groups share no type, so their order does
        // not change any result today; a type added to two groups would get the earlier branch's
        // level. Similar names land far apart: MALICIOUS_WEBSITE is LOW here, while
        // MALICIOUS_WEBSITE_OPENED is CRITICAL.
        if ( threatType == threat_type.UNSECURED_WIFI_NETWORK
                || threatType == threat_type.CAPTIVE_PORTAL
                || threatType == threat_type.DANGERZONE_NEARBY
                || threatType == threat_type.ANDROID_COMPATIBILITY_TESTING
                || threatType == threat_type.SIDELOADED_APP
                || threatType == threat_type.TCP_SCAN
                || threatType == threat_type.TCP_SCAN6
                || threatType == threat_type.IP_SCAN
                || threatType == threat_type.IP_SCAN6
                || threatType == threat_type.UDP_SCAN
                || threatType == threat_type.UDP_SCAN6
                || threatType == threat_type.ARP_SCAN
                || threatType == threat_type.MALICIOUS_WEBSITE) {
            log("\tLOW");
            return ThreatSeverity.LOW;
        } else if (threatType == threat_type.EMAIL_SUSPECTED
                || threatType == threat_type.FILE_SUSPECTED
                || threatType == threat_type.ABNORMAL_PROCESS_ACTIVITY
                || threatType == threat_type.UNKNOWN_SOURCES_ON
                || threatType == threat_type.SMS_CONFIG_CHANGED
                || threatType == threat_type.STAGEFRIGHT_ANOMALY
                || threatType == threat_type.USB_DEBUGGING_ON
                || threatType == threat_type.GOOGLE_PLAY_PROTECT_DISABLED
                || threatType == threat_type.DEVELOPER_OPTIONS_ON
                || threatType == threat_type.PASSCODE_NOT_ENABLED
                || threatType == threat_type.ENCRYPTION_NOT_ENABLED
                || threatType == threat_type.ANDROID_NOT_UPDATED
                || threatType == threat_type.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION
                || threatType == threat_type.ZIPS_NOT_RUNNING_ON_CONTAINER
                || threatType == threat_type.DANGERZONE_CONNECTED
                || threatType == threat_type.ANDROID_BASIC_INTEGRITY) {
            log("\tIMPORTANT");
            return ThreatSeverity.IMPORTANT;
        } else if (threatType == threat_type.ARP_MITM
                || threatType == threat_type.ICMP_REDIR_MITM
                || threatType == threat_type.MALICIOUS_WEBSITE_OPENED
                || threatType == threat_type.ACCESSED_BLOCKED_DOMAIN
                || threatType == threat_type.RUNNING_AS_ROOT
                || threatType == threat_type.APK_SUSPECTED
                || threatType == threat_type.SSL_STRIP
                || threatType == threat_type.SUSPICIOUS_CELLULAR_TOWER_CHANGE
                || threatType == threat_type.ROGUE_CELLULAR_TOWER_MITM
                || threatType == threat_type.APPLICATION_CLOSED_BY_USER
                || threatType == threat_type.TRAFFIC_TAMPERING
                || threatType == threat_type.SYSTEM_TAMPERING
                || threatType == threat_type.SSL_MITM
                || threatType == threat_type.STAGEFRIGHT_EXPLOIT
                || threatType == threat_type.DEVICE_ROOTED
                || threatType == threat_type.STAGEFRIGHT_VULNERABLE
                || threatType == threat_type.TEST_THREAT_DEVICE_COMPROMISED
                || threatType == threat_type.TEST_THREAT_MALICIOUS_APP
                || threatType == threat_type.TEST_THREAT_ROGUE_NETWORK
                || threatType == threat_type.TEST_THREAT_ROGUE_SSL) {
            // The four TEST_THREAT_* types sit in this group, so they produce the same CRITICAL
            // level as the detections listed beside them.
            log("\tCRITICAL");
            return ThreatSeverity.CRITICAL;
        } else if (threatType == threat_type.SELINUX_DISABLED
                || threatType == threat_type.GATEWAY_CHANGE
                || threatType == threat_type.PROXY_CHANGE
                || threatType == threat_type.DNS_CHANGE
                || threatType == threat_type.FILES_SYSTEM_CHANGED
                || threatType == threat_type.NETWORK_HANDOFF
                || threatType == threat_type.ROGUE_ACCESS_POINT
                || threatType == threat_type.SUSPICIOUS_ROOT_PROCESS
                || threatType == threat_type.SUSPICIOUS_NETWORK_CONNECTION
                || threatType == threat_type.FINGERPRINT_MISMATCH
                || threatType == threat_type.BLUEBORNE_VULNERABLE
                || threatType == threat_type.SYN_SCAN
                || threatType == threat_type.ACCESS_POINT_CHANGE
                || threatType == threat_type.COGITO_APK_DETECTION
                || threatType == threat_type.SUSPICIOUS_PROFILE
                || threatType == threat_type.UNTRUSTED_PROFILE
                || threatType == threat_type.SUSPICIOUS_SMS
                || threatType == threat_type.BENEVOLENT_PENTESTING_APP
                || threatType == threat_type.VULNERABILITY_MITIGATION
                || threatType == threat_type.DAEMON_ANOMALY
                || threatType == threat_type.ROGUE_ACCESS_POINT_NEARBY
                || threatType == threat_type.INTERNAL_NETWORK_ACCESS
                || threatType == threat_type.OUT_OF_COMPLIANCE_APP
                || threatType == threat_type.KERNEL_ANOMALY){
            // Listed and unlisted types both return HIDDEN; the explicit list only changes which
            // log line is written, so the log shows a deliberate HIDDEN apart from the fallback.
            log("\tHIDDEN");
            return ThreatSeverity.HIDDEN;
        } else {
            // Fallback for any type outside all four groups and for a null threatType; a new type
            // gets a level other than HIDDEN only by being added to a group above.
            log("\tNo explicit default Severity set. Using HIDDEN.");
            return ThreatSeverity.HIDDEN;
        }
    }
}
