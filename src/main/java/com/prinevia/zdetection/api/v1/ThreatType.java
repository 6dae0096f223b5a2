package com.prinevia.zdetection.api.v1;

import android.content.Context;

import com.prinevia.zdetection.R;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;

/**
 * Threat types. Each value is the number of the same-named constant of the cloud protobuf enum
 * ZipsZcloud.threat_type, so getValue() and getThreatType(int) agree with the numbers that
 * threats carry on the wire and in the threat table (threatInternalId).
 */
public enum ThreatType {
    ARP_MITM(4, ThreatCategory.NETWORK, R.string.threat_name_arp_mitm),
    MALICIOUS_WEBSITE(9, ThreatCategory.NETWORK, R.string.threat_name_malicious_website),
    APK_SUSPECTED(13, ThreatCategory.APPLICATION, R.string.threat_name_apk_suspected),
    SSL_STRIP(14, ThreatCategory.NETWORK, R.string.threat_name_ssl_strip),
    PROXY_CHANGE(15, ThreatCategory.NETWORK, R.string.threat_name_proxy_change),
    GATEWAY_CHANGE(16, ThreatCategory.NETWORK, R.string.threat_name_gateway_change),
    DNS_CHANGE(17, ThreatCategory.NETWORK, R.string.threat_name_dns_change),
    FILES_SYSTEM_CHANGED(23, ThreatCategory.DEVICE, R.string.threat_name_files_system_changed),
    UNKNOWN_SOURCES_ON(25, ThreatCategory.DEVICE, R.string.threat_name_unknown_sources_on),
    SSL_MITM(35, ThreatCategory.NETWORK, R.string.threat_name_ssl_mitm),
    NETWORK_HANDOFF(36, ThreatCategory.NETWORK, R.string.threat_name_network_handoff),
    SYSTEM_TAMPERING(37, ThreatCategory.DEVICE, R.string.threat_name_system_tampering),
    ROGUE_ACCESS_POINT(38, ThreatCategory.NETWORK, R.string.threat_name_rogue_access_point),
    DEVICE_ROOTED(39, ThreatCategory.DEVICE, R.string.threat_name_device_rooted),
    USB_DEBUGGING_ON(44, ThreatCategory.DEVICE, R.string.threat_name_usb_debugging_on),
    DEVELOPER_OPTIONS_ON(47, ThreatCategory.DEVICE, R.string.threat_name_developer_options_on),
    ENCRYPTION_NOT_ENABLED(49, ThreatCategory.DEVICE, R.string.threat_name_encryption_not_enabled),
    PASSCODE_NOT_ENABLED(50, ThreatCategory.DEVICE, R.string.threat_name_passcode_not_enabled),
    SELINUX_DISABLED(61, ThreatCategory.DEVICE, R.string.threat_name_selinux_disabled),
    ROGUE_ACCESS_POINT_NEARBY(65, ThreatCategory.NETWORK, R.string.threat_name_rogue_access_point_nearby),
    UNSECURED_WIFI_NETWORK(66, ThreatCategory.NETWORK, R.string.threat_name_unsecured_wifi_network),
    CAPTIVE_PORTAL(67, ThreatCategory.NETWORK, R.string.threat_name_captive_portal),
    TRACEROUTE_MITM(68, ThreatCategory.NETWORK, R.string.threat_name_traceroute_mitm),
    ANDROID_COMPATIBILITY_TESTING(70, ThreatCategory.DEVICE, R.string.threat_name_android_compatibility_testing),
    ANDROID_BASIC_INTEGRITY(71, ThreatCategory.DEVICE, R.string.threat_name_android_basic_integrity),
    MALICIOUS_WEBSITE_OPENED(72, ThreatCategory.NETWORK, R.string.threat_name_malicious_website_opened),
    APP_TAMPERING(75, ThreatCategory.DEVICE, R.string.threat_name_app_tampering),
    SIDELOADED_APP(76, ThreatCategory.APPLICATION, R.string.threat_name_sideloaded_app),
    DANGERZONE_CONNECTED(79, ThreatCategory.NETWORK, R.string.threat_name_dangerzone_connected),
    DANGERZONE_NEARBY(80, ThreatCategory.NETWORK, R.string.threat_name_dangerzone_nearby),
    GOOGLE_PLAY_PROTECT_DISABLED(84, ThreatCategory.DEVICE, R.string.threat_name_google_play_protect_disabled),
    ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED(85, ThreatCategory.DEVICE, R.string.threat_name_android_debug_bridge_apps_not_verified),
    OVER_THE_AIR_UPDATES_DISABLED(86, ThreatCategory.DEVICE, R.string.threat_name_over_the_air_updates_disabled),
    ALWAYS_ON_VPN_APP_SET(87, ThreatCategory.DEVICE, R.string.threat_name_always_on_vpn_app_set),
    DEVICE_ADMIN_ENABLED_APP(95, ThreatCategory.DEVICE, R.string.threat_name_device_admin_enabled_app),
    ACCESSIBILITY_ENABLED_APP(96, ThreatCategory.DEVICE, R.string.threat_name_accessibility_enabled_app),
    DYNAMIC_THREAT(98, ThreatCategory.DEVICE, R.string.threat_name_dynamic_threat),
    ABNORMAL_PROCESS_ACTIVITY(99, ThreatCategory.DEVICE, R.string.threat_name_abnormal_process_activity),
    ACCESSED_BLOCKED_DOMAIN(100, ThreatCategory.NETWORK, R.string.threat_name_accessed_blocked_domain),
    ACCESS_POINT_CHANGE(101, ThreatCategory.NETWORK, R.string.threat_name_access_point_change),
    ANDROID_NOT_UPDATED(102, ThreatCategory.DEVICE, R.string.threat_name_android_not_updated),
    APPLICATION_CLOSED_BY_USER(103, ThreatCategory.DEVICE, R.string.threat_name_application_closed_by_user),
    ARP_SCAN(104, ThreatCategory.NETWORK, R.string.threat_name_arp_scan),
    BENEVOLENT_PENTESTING_APP(105, ThreatCategory.APPLICATION, R.string.threat_name_benevolent_pentesting_app),
    BLUEBORNE_VULNERABLE(106, ThreatCategory.DEVICE, R.string.threat_name_blueborne_vulnerable),
    COGITO_APK_DETECTION(107, ThreatCategory.APPLICATION, R.string.threat_name_cogito_apk_detection),
    DAEMON_ANOMALY(108, ThreatCategory.DEVICE, R.string.threat_name_daemon_anomaly),
    EMAIL_SUSPECTED(109, ThreatCategory.APPLICATION, R.string.threat_name_email_suspected),
    FILE_SUSPECTED(110, ThreatCategory.APPLICATION, R.string.threat_name_file_suspected),
    FINGERPRINT_MISMATCH(111, ThreatCategory.DEVICE, R.string.threat_name_fingerprint_mismatch),
    ICMP_REDIR_MITM(112, ThreatCategory.NETWORK, R.string.threat_name_icmp_redir_mitm),
    INTERNAL_NETWORK_ACCESS(113, ThreatCategory.NETWORK, R.string.threat_name_internal_network_access),
    IP_SCAN(114, ThreatCategory.NETWORK, R.string.threat_name_ip_scan),
    IP_SCAN6(115, ThreatCategory.NETWORK, R.string.threat_name_ip_scan6),
    KERNEL_ANOMALY(116, ThreatCategory.DEVICE, R.string.threat_name_kernel_anomaly),
    OUT_OF_COMPLIANCE_APP(117, ThreatCategory.APPLICATION, R.string.threat_name_out_of_compliance_app),
    ROGUE_CELLULAR_TOWER_MITM(118, ThreatCategory.NETWORK, R.string.threat_name_rogue_cellular_tower_mitm),
    RUNNING_AS_ROOT(119, ThreatCategory.DEVICE, R.string.threat_name_running_as_root),
    SMS_CONFIG_CHANGED(120, ThreatCategory.DEVICE, R.string.threat_name_sms_config_changed),
    STAGEFRIGHT_ANOMALY(121, ThreatCategory.DEVICE, R.string.threat_name_stagefright_anomaly),
    STAGEFRIGHT_EXPLOIT(122, ThreatCategory.DEVICE, R.string.threat_name_stagefright_exploit),
    STAGEFRIGHT_VULNERABLE(123, ThreatCategory.DEVICE, R.string.threat_name_stagefright_vulnerable),
    SUSPICIOUS_CELLULAR_TOWER_CHANGE(124, ThreatCategory.NETWORK, R.string.threat_name_suspicious_cellular_tower_change),
    SUSPICIOUS_NETWORK_CONNECTION(125, ThreatCategory.NETWORK, R.string.threat_name_suspicious_network_connection),
    SUSPICIOUS_PROFILE(126, ThreatCategory.DEVICE, R.string.threat_name_suspicious_profile),
    SUSPICIOUS_ROOT_PROCESS(127, ThreatCategory.DEVICE, R.string.threat_name_suspicious_root_process),
    SUSPICIOUS_SMS(128, ThreatCategory.DEVICE, R.string.threat_name_suspicious_sms),
    SYN_SCAN(129, ThreatCategory.NETWORK, R.string.threat_name_syn_scan),
    TCP_SCAN(130, ThreatCategory.NETWORK, R.string.threat_name_tcp_scan),
    TCP_SCAN6(131, ThreatCategory.NETWORK, R.string.threat_name_tcp_scan6),
    TEST_THREAT_DEVICE_COMPROMISED(132, ThreatCategory.DEVICE, R.string.threat_name_test_threat_device_compromised),
    TEST_THREAT_MALICIOUS_APP(133, ThreatCategory.APPLICATION, R.string.threat_name_test_threat_malicious_app),
    TEST_THREAT_ROGUE_NETWORK(134, ThreatCategory.NETWORK, R.string.threat_name_test_threat_rogue_network),
    TEST_THREAT_ROGUE_SSL(135, ThreatCategory.NETWORK, R.string.threat_name_test_threat_rogue_ssl),
    TRAFFIC_TAMPERING(136, ThreatCategory.NETWORK, R.string.threat_name_traffic_tampering),
    UDP_SCAN(137, ThreatCategory.NETWORK, R.string.threat_name_udp_scan),
    UDP_SCAN6(138, ThreatCategory.NETWORK, R.string.threat_name_udp_scan6),
    UNTRUSTED_PROFILE(139, ThreatCategory.DEVICE, R.string.threat_name_untrusted_profile),
    VULNERABILITY_MITIGATION(140, ThreatCategory.DEVICE, R.string.threat_name_vulnerability_mitigation),
    VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION(141, ThreatCategory.DEVICE, R.string.threat_name_vulnerable_non_upgradeable_android_version),
    ZIPS_NOT_RUNNING_ON_CONTAINER(142, ThreatCategory.DEVICE, R.string.threat_name_zips_not_running_on_container),
    SUSPICIOUS_IPA(143, ThreatCategory.APPLICATION, R.string.threat_name_suspicious_ipa),
    TLS_DOWNGRADE(144, ThreatCategory.NETWORK, R.string.threat_name_tls_downgrade);

    private final int value;
    private final ThreatCategory threatCategory;
    private final int resourceID;

    ThreatType(final int value, final ThreatCategory threatCategory, final int resourceID) {
        this.value = value;
        this.threatCategory = threatCategory;
        this.resourceID = resourceID;
    }

    /**
     * @return the protobuf threat_type number of this type.
     */
    public int getValue() {
        return value;
    }

    public ThreatCategory getThreatCategory() {
        return threatCategory;
    }

    /**
     * @return the type with the given protobuf threat_type number, or null if no type has it.
     */
    public static ThreatType getThreatType(int value) {
        for (ThreatType threatType : ThreatType.values()) {
            if (threatType.value == value) {
                return threatType;
            }
        }
        return null;
    }

    /**
     * Retrieve the name of this threat type from the string resources.
     *
     * @param ctx the application context.
     * @return the localized name, or the constant name if no context is given.
     */
    public String getLocalizedString(Context ctx) {
        if (null == ctx) {
            return name();
        }
        return ctx.getString(resourceID);
    }
}
