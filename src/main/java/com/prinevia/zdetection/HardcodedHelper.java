/*
 * Turns a Threat into user-facing alert and detail text. The two lookup methods choose a string
 * resource by threat type, and for suspected apps also by malware source, then pass it to
 * replaceVariables. replaceVariables fills placeholders with values from the threat and parses the
 * result as HTML into a Spanned. All placeholder work happens in the private
 * replaceVariablesWithString, reached either HTML-escaped through replaceVariables or raw through
 * the public two-argument overload. Every method reads the application context from
 * ZDetectionInternal; when that is null, the lookups return null and the app name placeholders
 * come out empty.
 */
package com.prinevia.zdetection;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.MalwareClassification;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.Date;

/**
 * Builds threat alert texts and descriptions from string resources, filling in threat-specific placeholders.
 */

public class HardcodedHelper  {

    /**
     * Returns the short alert text, or null when there is no context or the threat type has no
     * case here, so callers must handle null. Cases that share one resource, such as the eight
     * scan types, differ only in the threat values placed into the text.
     */
    public static Spanned getHardcodedAlertText ( Threat threat ) {
        Context context = ZDetectionInternal.getAppContext();

        // Checked before the switch because every case calls context.getString.
        if  (null == context) {
            return null;
        }

        // This switch and the one in getHardcodedDescription cover different sets of types.
        // ANDROID_NOT_UPDATED and VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION have only an alert
        // text. DANGERZONE_CONNECTED, DANGERZONE_NEARBY and TEST_THREAT_ROGUE_SSL have only a
        // description. Each method returns null for the types the other handles alone.
        switch ( threat.getThreatType() ) {
            case INTERNAL_NETWORK_ACCESS:
                // Each case loads its resource with context.getString, so the text follows the
                // device's resource configuration such as locale, and hands it to
                // replaceVariables; no case fills or escapes anything itself.
                return replaceVariables ( threat,context.getString ( R.string.alert_internal_network_access ) );
            case OUT_OF_COMPLIANCE_APP:
                return replaceVariables ( threat,context.getString ( R.string.alert_out_of_compliance_app ) );
            case DEVICE_ADMIN_ENABLED_APP:
                return replaceVariables ( threat,context.getString ( R.string.alert_device_admin_enabled ) );
            case ACCESSIBILITY_ENABLED_APP:
                return replaceVariables ( threat,context.getString ( R.string.alert_accessibility_app_enabled ) );
            // All eight scan variants, IPv4 and IPv6 alike, map to the single alert_scan resource.
            case SYN_SCAN:
                return replaceVariables ( threat, context.getString ( R.string.alert_scan ) );
            case ARP_SCAN:
                return replaceVariables ( threat, context.getString ( R.string.alert_scan ) );
            case IP_SCAN:
                return replaceVariables ( threat, context.getString ( R.string.alert_scan ) );
            case UDP_SCAN:
                return replaceVariables ( threat, context.getString ( R.string.alert_scan ) );
            case TCP_SCAN:
                return replaceVariables ( threat, context.getString ( R.string.alert_scan ) );
            case TCP_SCAN6:
                return replaceVariables ( threat, context.getString ( R.string.alert_scan ) );
            case UDP_SCAN6:
                return replaceVariables ( threat, context.getString ( R.string.alert_scan ) );
            case IP_SCAN6:
                return replaceVariables ( threat, context.getString ( R.string.alert_scan ) );
            // The six interception-type threats share alert_mitm; only the threat's own values
            // make their texts differ.
            case ARP_MITM:
                return replaceVariables ( threat, context.getString ( R.string.alert_mitm ) );
            case ICMP_REDIR_MITM:
                return replaceVariables ( threat, context.getString ( R.string.alert_mitm ) );
            case SSL_STRIP:
                return replaceVariables ( threat, context.getString ( R.string.alert_mitm ) );
            case TRAFFIC_TAMPERING:
                return replaceVariables ( threat, context.getString ( R.string.alert_mitm ) );
            case SSL_MITM:
                return replaceVariables ( threat, context.getString ( R.string.alert_mitm ) );
            case TRACEROUTE_MITM:
                return replaceVariables ( threat, context.getString ( R.string.alert_mitm ) );
            case RUNNING_AS_ROOT:
                return replaceVariables ( threat, context.getString ( R.string.alert_eop ) );
            case APK_SUSPECTED:
                // The source must equal "DOWNLOADED" exactly, case included, to get the
                // downloaded-app wording. The same rule repeats for COGITO_APK_DETECTION and
                // SUSPICIOUS_IPA below.
                if ( threat.getMalwareSource().equals( "DOWNLOADED" ) ) {
                    return replaceVariables ( threat, context.getString ( R.string.alert_malicious_app_downloaded ) );
                }

                // Fallback for APK_SUSPECTED when the source is any value other than "DOWNLOADED".
                return replaceVariables ( threat, context.getString ( R.string.alert_malicious_app ) );
            case COGITO_APK_DETECTION:
                if ( threat.getMalwareSource().equals( "DOWNLOADED" ) ) {
                    return replaceVariables ( threat, context.getString ( R.string.alert_malicious_app_downloaded ) );
                }

                return replaceVariables ( threat, context.getString ( R.string.alert_malicious_app ) );
            case SUSPICIOUS_IPA:
                if ( threat.getMalwareSource().equals( "DOWNLOADED" ) ) {
                    return replaceVariables ( threat, context.getString ( R.string.alert_malicious_app_downloaded ) );
                }

                return replaceVariables ( threat, context.getString ( R.string.alert_malicious_app ) );
            case PROXY_CHANGE:
                return replaceVariables ( threat, context.getString ( R.string.alert_proxy_change ) );
            case ABNORMAL_PROCESS_ACTIVITY:
                return replaceVariables ( threat, context.getString ( R.string.alert_abnormal_process_activity ) );
            case GATEWAY_CHANGE:
                return replaceVariables ( threat, context.getString ( R.string.alert_gateway_changed ) );
            case DNS_CHANGE:
                return replaceVariables ( threat, context.getString ( R.string.alert_dns_change ) );
            case ACCESS_POINT_CHANGE:
                return replaceVariables ( threat, context.getString ( R.string.alert_access_point_change ) );
            case FILES_SYSTEM_CHANGED:
                return replaceVariables ( threat, context.getString ( R.string.alert_file_system_changed ) );
            case NETWORK_HANDOFF:
                return replaceVariables ( threat, context.getString ( R.string.alert_network_handoff ) );
            case SYSTEM_TAMPERING:
                return replaceVariables ( threat, context.getString ( R.string.alert_system_tampering ) );
            case ROGUE_ACCESS_POINT:
                return replaceVariables ( threat, context.getString ( R.string.alert_rogue_access_point ) );
            case ROGUE_ACCESS_POINT_NEARBY:
                return replaceVariables ( threat, context.getString ( R.string.alert_rogue_access_point_nearby ) );

            // Mapped to alert_jailbroken here, while the description method uses detail_jailbreak
            // for the same type, so the two keys differ in form.
            case DEVICE_ROOTED:
                return replaceVariables ( threat, context.getString ( R.string.alert_jailbroken ) );
            case DAEMON_ANOMALY:
                return replaceVariables ( threat, context.getString ( R.string.alert_daemon_anomaly ) );
            case KERNEL_ANOMALY:
                return replaceVariables ( threat, context.getString ( R.string.alert_kernel_anomaly ) );
            case SUSPICIOUS_ROOT_PROCESS:
                return replaceVariables ( threat, context.getString ( R.string.alert_suspicious_root_process ) );
            case SUSPICIOUS_NETWORK_CONNECTION:
                return replaceVariables ( threat, context.getString ( R.string.alert_suspicious_network_connection ) );
            case FINGERPRINT_MISMATCH:
                return replaceVariables ( threat, context.getString ( R.string.alert_fingerprint_mismatch ) );

            case UNSECURED_WIFI_NETWORK:

                return replaceVariables ( threat, context.getString ( R.string.alert_unsecured_wifi_network ) );

            case CAPTIVE_PORTAL:

                return replaceVariables ( threat, context.getString ( R.string.alert_captive_portal ) );

            case BLUEBORNE_VULNERABLE:

                return replaceVariables ( threat, context.getString ( R.string.alert_blueborne ) );

            case MALICIOUS_WEBSITE:

                return replaceVariables ( threat, context.getString ( R.string.alert_malicious_website ) );

            case GOOGLE_PLAY_PROTECT_DISABLED:
                return replaceVariables ( threat, context.getString ( R.string.alert_verify_apps_disabled ) );

            case MALICIOUS_WEBSITE_OPENED:
                return replaceVariables ( threat, context.getString ( R.string.alert_malicious_website_opened ) );

            case ACCESSED_BLOCKED_DOMAIN:
                return replaceVariables ( threat, context.getString ( R.string.alert_access_blocked_domain ) );

            case ZIPS_NOT_RUNNING_ON_CONTAINER:
                return replaceVariables ( threat, context.getString ( R.string.alert_zips_not_running_on_container ) );

            case TLS_DOWNGRADE:
                return replaceVariables ( threat, context.getString ( R.string.alert_zips_tls_downgrade ) );

            case ANDROID_BASIC_INTEGRITY:
                return replaceVariables ( threat, context.getString ( R.string.alert_android_integrity ) );

            case ANDROID_COMPATIBILITY_TESTING:
                return replaceVariables ( threat, context.getString ( R.string.alert_android_compatibility ) );

            case DEVELOPER_OPTIONS_ON:
                return replaceVariables ( threat, context.getString ( R.string.alert_developer_mode_on ) );

            case SIDELOADED_APP :
                return replaceVariables ( threat, context.getString ( R.string.alert_sideloaded_app ) );

            case USB_DEBUGGING_ON:
                return replaceVariables ( threat, context.getString ( R.string.alert_usb_debugging_on ) );
            case UNKNOWN_SOURCES_ON:
                return replaceVariables ( threat, context.getString ( R.string.alert_unknown_sources ) );
            case ENCRYPTION_NOT_ENABLED:
                return replaceVariables ( threat, context.getString ( R.string.alert_encryption_not_enabled ) );
            case PASSCODE_NOT_ENABLED:
                return replaceVariables ( threat, context.getString ( R.string.alert_passcode_not_enabled ) );
            case STAGEFRIGHT_VULNERABLE:
                return replaceVariables ( threat, context.getString ( R.string.alert_stagefright_vulnerable ) );
            case ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED:
                return replaceVariables ( threat, context.getString ( R.string.alert_adb_verify_disabled ) );
            case OVER_THE_AIR_UPDATES_DISABLED:
                return replaceVariables ( threat, context.getString ( R.string.alert_ota_update_disabled ) );

            case ALWAYS_ON_VPN_APP_SET:
                return replaceVariables ( threat, context.getString ( R.string.alert_always_on_vpn_app_set ) );
            case SELINUX_DISABLED:
                return replaceVariables ( threat, context.getString ( R.string.alert_selinux_disabled ) );

            case ANDROID_NOT_UPDATED:
                return replaceVariables ( threat, context.getString ( R.string.alert_android_not_updated ) );
            case VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION:
                return replaceVariables ( threat, context.getString ( R.string.alert_android_not_updated_unupgradable ) );

        }

        // Reached for threat types with no case above, including those that only
        // getHardcodedDescription handles.
        return null;
    }

    /**
     * Returns the longer detail text, built the same way as the alert text, with null when there
     * is no context or the type has no case.
     */
    public static Spanned getHardcodedDescription ( Threat threat ) {
        Context context = ZDetectionInternal.getAppContext();

        if  (null == context) {
            return null;
        }

        // Same layout as the alert switch but over detail_ resources; a threat type needs a case
        // in both methods to get both texts.
        switch ( threat.getThreatType() ) {
            case INTERNAL_NETWORK_ACCESS:
                return replaceVariables ( threat,context.getString ( R.string.detail_internal_network_access ) );
            case OUT_OF_COMPLIANCE_APP:
                return replaceVariables ( threat,context.getString ( R.string.detail_out_of_compliance_app ) );
            case DEVICE_ADMIN_ENABLED_APP:
                return replaceVariables ( threat,context.getString ( R.string.detail_device_admin_enabled ) );
            case ACCESSIBILITY_ENABLED_APP:
                return replaceVariables ( threat,context.getString ( R.string.detail_accessibility_app_enabled ) );
            case SYN_SCAN:
                // The same eight scan types as in the alert method share the detail_wifi_scan
                // resource here.
                return replaceVariables ( threat, context.getString ( R.string.detail_wifi_scan ) );
            case ARP_SCAN:
                return replaceVariables ( threat, context.getString ( R.string.detail_wifi_scan ) );
            case IP_SCAN:
                return replaceVariables ( threat, context.getString ( R.string.detail_wifi_scan ) );
            case UDP_SCAN:
                return replaceVariables ( threat, context.getString ( R.string.detail_wifi_scan ) );
            case TCP_SCAN:
                return replaceVariables ( threat, context.getString ( R.string.detail_wifi_scan ) );
            case TCP_SCAN6:
                return replaceVariables ( threat, context.getString ( R.string.detail_wifi_scan ) );
            case UDP_SCAN6:
                return replaceVariables ( threat, context.getString ( R.string.detail_wifi_scan ) );
            case IP_SCAN6:
                return replaceVariables ( threat, context.getString ( R.string.detail_wifi_scan ) );
            case ARP_MITM:
                return replaceVariables ( threat, context.getString ( R.string.detail_mitm ) );
            case ICMP_REDIR_MITM:
                return replaceVariables ( threat, context.getString ( R.string.detail_mitm ) );
            case SSL_STRIP:
                return replaceVariables ( threat, context.getString ( R.string.detail_mitm ) );
            case TRAFFIC_TAMPERING:
                return replaceVariables ( threat, context.getString ( R.string.detail_mitm ) );
            case SSL_MITM:
                return replaceVariables ( threat, context.getString ( R.string.detail_mitm ) );
            case TRACEROUTE_MITM:
                return replaceVariables ( threat, context.getString ( R.string.detail_mitm ) );
            case RUNNING_AS_ROOT:
                return replaceVariables ( threat, context.getString ( R.string.detail_eop ) );
            case ABNORMAL_PROCESS_ACTIVITY:
                return replaceVariables ( threat, context.getString ( R.string.detail_abnormal_process_activity ) );
            // Unlike the alert method, this does not check the malware source, so every source
            // gets the same detail_malicious_app text.
            case APK_SUSPECTED:
                return replaceVariables ( threat, context.getString ( R.string.detail_malicious_app ) );
            case COGITO_APK_DETECTION:
                return replaceVariables ( threat, context.getString ( R.string.detail_malicious_app ) );
            case SUSPICIOUS_IPA:
                return replaceVariables ( threat, context.getString ( R.string.detail_malicious_app ) );
            case PROXY_CHANGE:
                return replaceVariables ( threat, context.getString ( R.string.detail_proxy_change ) );
            case GATEWAY_CHANGE:
                return replaceVariables ( threat, context.getString ( R.string.detail_gateway_changed ) );
            case DNS_CHANGE:
                return replaceVariables ( threat, context.getString ( R.string.detail_dns_change ) );
            case ACCESS_POINT_CHANGE:
                return replaceVariables ( threat, context.getString ( R.string.detail_access_point_change ) );
            case FILES_SYSTEM_CHANGED:
                return replaceVariables ( threat, context.getString ( R.string.detail_file_system_changed ) );
            case NETWORK_HANDOFF:
                return replaceVariables ( threat, context.getString ( R.string.detail_network_handoff ) );
            case SYSTEM_TAMPERING:
                return replaceVariables ( threat, context.getString ( R.string.detail_system_tampering ) );
            case ROGUE_ACCESS_POINT:
                return replaceVariables ( threat, context.getString ( R.string.detail_rogue_access_point ) );
            case ROGUE_ACCESS_POINT_NEARBY:
                return replaceVariables ( threat, context.getString ( R.string.detail_rogue_access_point_nearby ) );

            case DEVICE_ROOTED:
                return replaceVariables ( threat, context.getString ( R.string.detail_jailbreak ) );
            case DAEMON_ANOMALY:
                return replaceVariables ( threat, context.getString ( R.string.detail_daemon_anomaly ) );
            case KERNEL_ANOMALY:
                return replaceVariables ( threat, context.getString ( R.string.detail_kernel_anomaly ) );
            case SUSPICIOUS_ROOT_PROCESS:
                return replaceVariables ( threat, context.getString ( R.string.detail_suspicious_root_process ) );
            case SUSPICIOUS_NETWORK_CONNECTION:
                return replaceVariables ( threat, context.getString ( R.string.detail_suspicious_network_connection ) );
            case FINGERPRINT_MISMATCH:
                return replaceVariables ( threat, context.getString ( R.string.detail_fingerprint_mismatch ) );

            case UNSECURED_WIFI_NETWORK:

                return replaceVariables ( threat, context.getString ( R.string.detail_unsecured_wifi_network ) );

            case CAPTIVE_PORTAL:

                return replaceVariables ( threat, context.getString ( R.string.detail_captive_portal ) );

            case BLUEBORNE_VULNERABLE:

                return replaceVariables ( threat, context.getString ( R.string.detail_blueborne ) );

            case MALICIOUS_WEBSITE:

                return replaceVariables ( threat, context.getString ( R.string.detail_malicious_website ) );

            case GOOGLE_PLAY_PROTECT_DISABLED:
                return replaceVariables ( threat, context.getString ( R.string.detail_verify_apps_disabled ) );

            case MALICIOUS_WEBSITE_OPENED:
                return replaceVariables ( threat, context.getString ( R.string.detail_malicious_website_opened ) );

            case ACCESSED_BLOCKED_DOMAIN:
                return replaceVariables ( threat, context.getString ( R.string.detail_access_blocked_domain ) );

            case ZIPS_NOT_RUNNING_ON_CONTAINER:
                return replaceVariables ( threat, context.getString ( R.string.detail_zips_not_running_on_container ) );

            // These two types and TEST_THREAT_ROGUE_SSL below have a description but no alert
            // text.
            case DANGERZONE_CONNECTED:
                return replaceVariables ( threat, context.getString ( R.string.detail_dangerzone_connected ) );

            case DANGERZONE_NEARBY:
                return replaceVariables ( threat, context.getString ( R.string.detail_dangerzone_nearby ) );

            case TLS_DOWNGRADE:
                return replaceVariables ( threat, context.getString ( R.string.detail_zips_tls_downgrade ) );

            case ANDROID_BASIC_INTEGRITY:
                return replaceVariables ( threat, context.getString ( R.string.detail_android_integrity ) );

            case ANDROID_COMPATIBILITY_TESTING:
                return replaceVariables ( threat, context.getString ( R.string.detail_android_compatibility ) );

            case DEVELOPER_OPTIONS_ON:

                return replaceVariables ( threat, context.getString ( R.string.detail_developer_mode_on ) );

            case SIDELOADED_APP :

                return replaceVariables ( threat, context.getString ( R.string.detail_sideloaded_app ) );

            case USB_DEBUGGING_ON:
                return replaceVariables ( threat, context.getString ( R.string.detail_usb_debugging_on ) );
            case UNKNOWN_SOURCES_ON:
                return replaceVariables ( threat, context.getString ( R.string.detail_unknown_sources ) );
            case ENCRYPTION_NOT_ENABLED:
                return replaceVariables ( threat, context.getString ( R.string.detail_encryption_not_enabled ) );
            case PASSCODE_NOT_ENABLED:
                return replaceVariables ( threat, context.getString ( R.string.detail_passcode_not_enabled ) );
            case STAGEFRIGHT_VULNERABLE:
                return replaceVariables ( threat, context.getString ( R.string.detail_stagefright_vulnerable ) );
            case ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED:
                return replaceVariables ( threat, context.getString ( R.string.detail_adb_verify_disabled ) );
            case OVER_THE_AIR_UPDATES_DISABLED:
                return replaceVariables ( threat, context.getString ( R.string.detail_ota_update_disabled ) );

            case ALWAYS_ON_VPN_APP_SET:
                return replaceVariables ( threat, context.getString ( R.string.detail_always_on_vpn_app_set ) );
            case SELINUX_DISABLED:
                return replaceVariables ( threat, context.getString ( R.string.detail_selinux_disabled ) );


            case TEST_THREAT_ROGUE_SSL:
                return replaceVariables ( threat, context.getString ( R.string.detail_fake_ssl ) );

        }

        // Threat types not listed above fall through to null.
        return null;
    }

    /**
     * Placeholders are substituted before HTML parsing. Substituted values are HTML-escaped first,
     * so markup characters in them, such as < or & in an SSID or URL, are shown as text.
     */
    public static Spanned replaceVariables ( Threat threat, String textToReplace ) {
        // Escaping is turned on for this path because Html.fromHtml parses the substituted string
        // as markup.
        return Html.fromHtml ( (replaceVariablesWithString( threat, textToReplace, true) ) );
    }

    /**
     * Fills the same placeholders with nothing escaped, so the result is plain text. If this
     * output is later passed to Html.fromHtml, markup in threat values would be parsed, which is
     * what replaceVariables prevents.
     */
    public static String replaceVariablesWithString ( Threat threat, String textToReplace ) {
        return replaceVariablesWithString ( threat, textToReplace, false );
    }

    /**
     * TextUtils.htmlEncode turns characters such as <, >, & and quotes into entities, so "A&B"
     * becomes "A&amp;B"; with escapeHtml false the value is returned unchanged.
     */
    private static String encode ( String value, boolean escapeHtml ) {
        return escapeHtml ? TextUtils.htmlEncode ( value ) : value;
    }

    /**
     * Each placeholder is replaced only when present, and String.replace swaps every occurrence,
     * so a resource can use the same placeholder more than once. The steps run in a fixed order
     * that matters for appName, which starts as the app's own name and is later overwritten with
     * the host label.
     */
    private static String replaceVariablesWithString ( Threat threat, String textToReplace, boolean escapeHtml ) {
        Context context = ZDetectionInternal.getAppContext();
        // Starts empty so that a missing context or resource leaves the name placeholders blank
        // instead of failing the whole text.
        String appName = "";

        try {
            // With a null context this call throws, the catch keeps appName empty, and the
            // remaining steps still run.
            appName = context.getString ( R.string.app_name );
        }
        catch  ( Exception ex ) {
            appName = "";
        }

        if ( textToReplace.contains ( "[ooc_policy_names]" ) ) {
            StringBuilder policyNamesString = new StringBuilder();

            // For any other threat type the placeholder is still removed and replaced by an empty
            // string.
            if ( threat.getThreatType() == ThreatType.OUT_OF_COMPLIANCE_APP ) {

                for ( String policyName : threat.getOocPolicyNames() ) {
                    // The separator goes before every name but the first, so ["A", "B", "C"] gives
                    // "A and B and C" and an empty list gives "".
                    if ( policyNamesString.length() > 0 ) {
                        policyNamesString.append( " and " );
                    }

                    // Names are escaped one at a time before joining when called through
                    // replaceVariables.
                    policyNamesString.append( encode ( policyName, escapeHtml ) );
                }

            }

            textToReplace = textToReplace.replace ( "[ooc_policy_names]", policyNamesString.toString() );
        }

        // Only APK_SUSPECTED fills the classification. For any other type, including
        // COGITO_APK_DETECTION, a [malware_classification] placeholder stays in the text as
        // written.
        if ( threat.getThreatType() == ThreatType.APK_SUSPECTED ) {

            if ( textToReplace.contains ( "[malware_classification]" ) ) {
                double highestScore = 0;
                // Stays empty when there are no classifications, so the placeholder is then
                // replaced by "".
                String malwareFamily = "";

                // use the family of the highest-scoring classification
                for ( MalwareClassification malwareClassification : threat.getMalwareClassifications() ) {
                    // Because the comparison is strictly greater-than and starts from 0, ties keep
                    // the earlier entry and scores of 0 or below are never chosen. For example,
                    // scores 0.4, 0.9 and 0.9 for families X, Y and Z give Y. If every score is 0,
                    // the family stays "".
                    if ( malwareClassification.getScore() > highestScore ) {
                        highestScore = malwareClassification.getScore();
                        // An enum constant name is a Java identifier and holds no markup
                        // characters, so it is inserted without escaping.
                        malwareFamily = malwareClassification.getFamily().name();
                    }
                }

                textToReplace = textToReplace.replace( "[malware_classification]", malwareFamily );
            }
        }


        if ( textToReplace.contains( "[ziap_name]" ) ) {
            // Uses the name read at the top of the method, before appName is reassigned in the
            // [host_app_name] step.
            textToReplace = textToReplace.replace ( "[ziap_name]", appName );
        }

        // Every literal "zIPS" in the resource, not only bracketed placeholders, becomes the app
        // name read from resources. This step must stay before the [host_app_name] step, which
        // reassigns appName.
        if ( textToReplace.contains ( "zIPS" ) ) {
            textToReplace = textToReplace.replace ( "zIPS", appName );
        }

        if ( textToReplace.contains( "[wifi_ssid]" )) {
            // The SSID comes from the network environment, so it is escaped like the other threat
            // fields when going through replaceVariables.
            textToReplace = textToReplace.replace ( "[wifi_ssid]", encode ( threat.getSSID(), escapeHtml ) );
        }

        if ( textToReplace.contains ( "[date]" ) ) {
            // getAttackTime goes to the Date constructor, which reads milliseconds since the
            // epoch. Date.toString prints it in the default time zone using a fixed English
            // pattern of weekday, month, day, time, zone and year, not a localized format.
            textToReplace = textToReplace.replace ( "[date]", ( new Date(threat.getAttackTime())).toString() );
        }

        if ( textToReplace.contains( "[ip]" ) ) {

            // The choice is made on threatInternalId against the ZipsZcloud protocol numbers, not
            // on getThreatType. For gateway, DNS and proxy changes the address shown is the
            // configured one after the change; every other threat shows the attacker address.
            if ( threat.threatInternalId == ZipsZcloud.threat_type.GATEWAY_CHANGE.getNumber()
                    || threat.threatInternalId == ZipsZcloud.threat_type.DNS_CHANGE.getNumber()
                    || threat.threatInternalId == ZipsZcloud.threat_type.PROXY_CHANGE.getNumber() ) {

                textToReplace = textToReplace.replace ( "[ip]", encode ( threat.getConfIpAfter(), escapeHtml ) );
            }
            else {
                textToReplace = textToReplace.replace ( "[ip]", encode ( threat.getAttackerIP(), escapeHtml ) );
            }
        }

        if ( textToReplace.contains( "[system_process_name]" ) ) {
            // This step and the ones after it each copy one threat field into its placeholder,
            // escaped only on the replaceVariables path.
            textToReplace = textToReplace.replace ( "[system_process_name]", encode ( threat.getProcessName(), escapeHtml ) );
        }

        if ( textToReplace.contains ( "[app_name]" ) ) {
            textToReplace = textToReplace.replace ( "[app_name]", encode ( threat.getAppName(), escapeHtml ) );
        }

        if ( textToReplace.contains( "[os_version]" )) {
            textToReplace = textToReplace.replace( "[os_version]", encode ( threat.getOsVersion(), escapeHtml ));

            // This removes every "()" in the text, not only the pair that held the version. For
            // example, "Android ([os_version])" with an empty version becomes "Android " rather
            // than "Android ()".
            if ( TextUtils.isEmpty( threat.getOsVersion() ) ) {
                textToReplace = textToReplace.replace ( "()", "" );
            }
        }

        // The label comes from the PackageManager for the application that owns the context, not
        // from R.string.app_name.
        if ( textToReplace.contains( "[host_app_name]" ) ) {
            Context host = context;

            try  {
                // Overwrites appName, so any name step placed after this one would see the host
                // label instead of the resource name.
                appName = host.getApplicationInfo ().loadLabel ( host.getPackageManager () ).toString ();
                textToReplace = textToReplace.replace ( "[host_app_name]", appName );

            }
            catch ( Exception ex ) {
                // When the lookup throws, appName was never reassigned, so the placeholder gets
                // the resource name read at the top, or "" if that also failed.
                textToReplace = textToReplace.replace ( "[host_app_name]", appName );
            }
        }

        if ( textToReplace.contains( "[malicious_url]" ) ) {
            textToReplace = textToReplace.replace ( "[malicious_url]", encode ( threat.getMaliciousUrl(), escapeHtml ) );
        }

        if ( textToReplace.contains ( "[nearby_ssids]" ) ) {
            textToReplace = textToReplace.replace ( "[nearby_ssids]", encode ( threat.getDangerZoneNearbyNetwork(), escapeHtml ) );
        }

        if ( textToReplace.contains ( "[blocked_domain]" ) ) {
            textToReplace = textToReplace.replace ( "[blocked_domain]", encode ( threat.getBlockedDomain(), escapeHtml ) );
        }

        if ( textToReplace.contains ( "[sideloaded_developer]" ) ) {
            textToReplace = textToReplace.replace ( "[sideloaded_developer]", encode ( threat.getSideloadedAppDeveloper(), escapeHtml ) );
        }

        if ( textToReplace.contains ( "[sideloaded_app]" ) ) {
            textToReplace = textToReplace.replace ( "[sideloaded_app]", encode ( threat.getSideloadedAppName(), escapeHtml ) );
        }

        if ( textToReplace.contains ( "[sideloaded_package]" ) ) {
            textToReplace = textToReplace.replace ( "[sideloaded_package]", encode ( threat.getPackageName(), escapeHtml ) );
        }

        // Placeholders not handled above are left untouched in the returned text.
        return textToReplace;
    }

}
