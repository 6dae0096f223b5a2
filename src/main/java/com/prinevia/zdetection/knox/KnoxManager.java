/*
 * Wraps Knox enterprise device APIs behind static methods that store license keys, track license
 * state and apply device restrictions when threats call for them. setApiKey saves a key in the
 * private "knox" preferences, activateLicense hands it to the license manager, and the
 * license-status broadcast handled by mReceiver writes the knox_mtd_enabled or
 * knox_standard_enabled flag that gates nearly every policy method.
 * updateDataLossPreventionActions records which interfaces to restrict,
 * applyDataLossPreventionActions reads those flags to block them, and
 * mitigateDataLossPreventionActions lifts them. Shared static state holds the last context, the
 * context the receiver is registered on, and a cached Knox-availability result.
 */
package com.prinevia.zdetection.knox;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallRule;
import com.samsung.android.knox.net.nap.NetworkAnalytics;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.prinevia.Protocol;
import com.prinevia.zdetection.R;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatResponse;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to make it easy to work with the KNOX MTD apis to connect to the Knox Service.
 *
 */
public class KnoxManager
{
    public static final String DEVICEADMIN_ANDROID_PERMISSION = "prinevia.mock.permission.deviceadmin";
    /**
     * Used as the broadcast permission when registerReceiver attaches mReceiver to the application
     * context.
     */
    public static final String KNOX_ANDROID_PERMISSION = "prinevia.mock.permission.knox";

    /**
     * Set on the first isKnoxDevice call so the class-loading probe runs once per process; later
     * calls return the cached answer without probing again.
     */
    private static boolean checkedClasses = false;

    /**
     * Cached probe result; it only carries meaning once checkedClasses is true.
     */
    private static boolean isKnoxDevice = false;

    private static final String TAG = "ZKNOX";

    /**
     * Last context handed to activateLicense or setApiKey. registerReceiver reads this field
     * rather than a parameter, and activateLicense uses it for preferences and the license
     * manager. Being static, it holds whichever context came in most recently.
     */
    private static Context context;

    /**
     * The application context mReceiver is registered on, so registerReceiver registers it once.
     */
    private static Context receiverContext;

    /**
     * Attempts to activate the MTD KNOX License. If the apikey is not set, this function returns immediately without doing anything.
     * @param appContext app context.
     */
    public static void activateLicense( Context appContext )
    {
        // The context is stored before registerReceiver because that method reads the static
        // field; registering first means mReceiver is listening before the license request can
        // report back.
        context = appContext;
        registerReceiver();
        try {
            // The ADVANCED_MTD key takes precedence and the STANDARD key is read only when no
            // mtd_apikey is stored. Example: with both keys stored, the MTD key is activated and
            // the standard key is not used.
            String key = getPrefs(context).getString("mtd_apikey", null);
            if(key == null) {
                key = getPrefs(context).getString("standard_apikey", null);
                info("activating license with STANDARD apikey");
            } else {
                info("activating license with ADVANCED_MTD apikey");
            }
            // With neither key stored nothing is sent to the license manager, and only the log
            // line above records the attempt.
            if (key != null) {
                KnoxEnterpriseLicenseManager mgr = KnoxEnterpriseLicenseManager.getInstance(context);
                // The outcome is not returned by this call; it arrives later as a
                // KNOX_LICENSE_STATUS broadcast that mReceiver turns into the stored enabled flags
                // and state events.
                mgr.activateLicense(key);

                // Both helpers check isActivated, which reads flags written by mReceiver on a
                // successful license broadcast, so they take effect here only if a flag is already
                // stored from an earlier activation.
                addPackageToForceStopBlackList(context, context.getPackageName());
                addPackageToBatteryOptimizationWhiteList(context, context.getPackageName());
            }
        } catch (Throwable e) {
            info("error activating KNOX license with apikey : " + e.toString());
        }
    }

    /**
     * Whitelists the package for battery optimization through the application policy and reports
     * true only when the policy returns 0; any other result counts as failure. Returns false when
     * no license flag is set or the call throws. The AppIdentity carries the package name with no
     * signature.
     */
    public static boolean addPackageToBatteryOptimizationWhiteList( Context context, String packageName )
    {
        info("addPackageToBatteryOptimizationWhiteList: " + packageName);
        if (isActivated(context))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance( context );

                AppIdentity app = new AppIdentity( packageName, null );

                int result = edm.getApplicationPolicy().addPackageToBatteryOptimizationWhiteList( app );

                info("\tResult: " + result);
                return result == 0;
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }
        return false;
    }

    /**
     * Adds the given package to the force stop blacklist.
     * @param packageName package name.
     */
    private static void addPackageToForceStopBlackList( Context context, String packageName )
    {
        info("addPackageToForceStopBlackList: " + packageName);
        if( isActivated( context ))
        {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);

            try
            {
                // The current blacklist is fetched first so an already-listed package is not added
                // a second time; in that case neither Added nor Not Added is logged.
                if (!edm.getApplicationPolicy().getPackagesFromForceStopBlackList().contains(packageName))
                {
                    // The policy call takes a list, so the single package is wrapped in a
                    // one-element list.
                    List<String> packages = new ArrayList<String>();
                    packages.add(packageName);
                    boolean result = edm.getApplicationPolicy().addPackagesToForceStopBlackList(packages);
                    if (result)
                    {
                        info("\tAdded");
                    }
                    else
                    {
                        info("\tNot Added");
                    }
                }
            }
            catch (Exception e)
            {
                info(TAG, "Exception: " + e);
            }
        }
        else
        {
            info("\tNot activated. Can't add to blacklist.");
        }
    }

    /**
     * allow the given package to run
     * @param appContext app context.
     * @param packageName package name.
     */
    public static void allowApp( Context appContext, String packageName )
    {
        info("allowApp: " + packageName);
        // Gated on the MTD flag alone, unlike blockApp, which accepts either license; with only a
        // STANDARD license, a package blacklisted by blockApp is not removed here.
        if( isMtdActivated(appContext))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                edm.getApplicationPolicy().removeAppPackageNameFromBlackList( packageName );
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * allow data to be unencrypted on this device
     * @param appContext app context.
     */
    public static void allowDataUnencrypted( Context appContext)
    {
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                // Reverses forceDataEncrypted by dropping both the external and internal storage
                // encryption requirement; if the first call throws, the second is skipped and the
                // exception is logged.
                edm.getDeviceSecurityPolicy().setExternalStorageEncryption( false );
                edm.getDeviceSecurityPolicy().setInternalStorageEncryption( false );
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }

    }

    /**
     * allow minimum wifi security on this device
     * @param appContext app context.
     */
    public static void allowMinimumWifiSecurity( Context appContext )
    {
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance( appContext );
                // Pairs with forceMinimumWifiSecurity, which sets 3; this method writes 0 to the
                // same Wi-Fi policy setting.
                edm.getWifiPolicy().setMinimumRequiredSecurity( 0 );
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }

    }

    /**
     * allow traffic from the given package
     * @param appContext app context.
     * @param packageName package name.
     */
    public static void allowPackageTraffic( Context appContext, String packageName )
    {
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                Firewall firewall = edm.getFirewall();

                // The rule is built the same way denyPackageTraffic built it, DENY over IPv4 for
                // the same AppIdentity without a signature, because removeRules receives this new
                // object rather than the stored one. Changing how either method builds its rule
                // can leave rules the other no longer matches.
                FirewallRule rule = new FirewallRule( FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4 );
                rule.setApplication( new AppIdentity(packageName, null) );
                FirewallRule[] rules = new FirewallRule[]{rule};
                firewall.removeRules( rules );
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * allow Vpns on this device
     * @param appContext app context.
     */
    public static void allowVpns( Context appContext )
    {
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
                // Pairs with blockVpns, which sets the same restriction to false.
                restrictionPolicy.allowVpn( true );
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * check for actions based on active threats
     * @param appContext app context.
     */
    public static void applyActionsForActiveThreats(Context appContext )
    {
        info("applyActionsForActiveThreats()");
        // Every active threat is scanned and its responses logged; the scan stops at the first
        // threat whose responses include KNOX_DATA_LOSS_PREVENTION, so data loss prevention is
        // applied at most once per call. Example: threats A without the response, then B and C
        // with it, give a single apply call right after B is checked, and C is never logged.
        List<Threat> activeThreats = ThreatUtil.getAllActiveThreats();
        for(Threat item : activeThreats ) {
            List<ThreatResponse> responses = item.getResponseList();
            info("looking up active threat : " + item.getThreatType());
            for(ThreatResponse mitig : responses)
            {
                info("  - response : " + mitig);
            }
            if(responses.contains( ThreatResponse.KNOX_DATA_LOSS_PREVENTION)) {
                applyDataLossPreventionActions(appContext);
                break;
            }
        }
    }

    /**
     * apply data loss prevention actions
     * @param appContext app context.
     */
    public static void applyDataLossPreventionActions(Context appContext )
    {
        // Requires the MTD license flag; a STANDARD license alone applies nothing here even though
        // the individual block methods would accept it. Each restriction runs only if its
        // knox_mtd_restrict_* flag, written by updateDataLossPreventionActions, is true, and a
        // missing key reads as false.
        if( isMtdActivated( appContext ))
        {
            if(getPrefs(appContext).getBoolean("knox_mtd_restrict_wifi", false)) {
                blockWifiInterface(appContext);
            }
            if(getPrefs(appContext).getBoolean("knox_mtd_restrict_nfc", false)) {
                blockNfcInterface( appContext );
            }
            if( getPrefs(appContext).getBoolean("knox_mtd_restrict_bluetooth", false)) {
                blockAllBluetooth( appContext );
            }
            if( getPrefs(appContext).getBoolean("knox_mtd_restrict_cellular", false))
            {
                blockCellularData( appContext );
            }
            if( getPrefs(appContext).getBoolean("knox_mtd_restrict_beam", false))
            {
                blockBeamInterface( appContext );
            }
            if( getPrefs(appContext).getBoolean("knox_mtd_restrict_bluetooth_sharing", false))
            {
                blockBluetoothSharing( appContext );
            }
            if( getPrefs(appContext).getBoolean("knox_mtd_restrict_clipboard", false))
            {
                blockClipboard( appContext );
            }
            if( getPrefs(appContext).getBoolean("knox_mtd_restrict_sdcard", false))
            {
                blockSdCardTransfer( appContext );
            }
            if( getPrefs(appContext).getBoolean("knox_mtd_restrict_screen_capture", false))
            {
                blockScreenCapture( appContext );
            }
            // The wipe flag is checked last, after every other enabled restriction in this method
            // has been attempted.
            if( getPrefs(appContext).getBoolean("knox_mtd_wipe_device", false))
            {
                wipeDevice( appContext );
            }
        }
    }

    /**
     * block all bluetooth
     * @param appContext app context.
     */
    public static void blockAllBluetooth( Context appContext ) //KNOX BLUETOOTH ON DEVICE
    {
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
                // This is the device-wide Bluetooth restriction driven by
                // knox_mtd_restrict_bluetooth; Bluetooth data transfer is handled separately by
                // blockBluetoothSharing under its own flag.
                restrictionPolicy.allowBluetooth( false );
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }

    }

    /**
     * block all network with the firewall
     * @param appContext app context.
     */
    public static void blockAllNetworkWithFirewall(Context appContext)
    {
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                Firewall firewall = edm.getFirewall();
                // The rule names neither an application nor an address, making it the catch-all
                // DENY rule that unblockAllNetworkWithFirewall removes by building an identical
                // rule.
                FirewallRule rule = new FirewallRule( FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4 );
                firewall.addRules( new FirewallRule[]{rule} );
                // Rules are added before the firewall is enabled; denyPackageTraffic and
                // firewallIP use the same order.
                firewall.enableFirewall( true );
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * block the given app from running
     * @param appContext app context.
     * @param packageName package name.
     */
    public static void blockApp(Context appContext, String packageName)
    {
        info("blockApp: " + packageName);
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                // Accepted with either license flag, while the matching allowApp needs the MTD
                // flag.
                edm.getApplicationPolicy().addAppPackageNameToBlackList( packageName );
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * disable beam interface on this device
     * @param appContext app context.
     */
    public static void blockBeamInterface( Context appContext) //KNOX BEAM ON DEVICE
    {
        if( isActivated( appContext ))
        {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
            RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
            try {
                // Only SecurityException is caught here, unlike most methods that catch Exception,
                // so other runtime failures from allowSBeam reach the caller.
                restrictionPolicy.allowSBeam( false );
            }
            catch(SecurityException e) {
                String message = "blockBeamInterface SecurityException: "+ e;
            }
        }
    }

    /**
     * block bluetooth sharing on this device
     * @param appContext app context.
     */
    public static void blockBluetoothSharing( Context appContext) //KNOX BLUETOOTH SHARING ON DEVICE
    {
        if( isActivated( appContext ))
        {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
            try {
                // Restricts Bluetooth data transfer only; the Bluetooth radio itself is governed
                // by blockAllBluetooth and a separate preference flag.
                edm.getBluetoothPolicy().setAllowBluetoothDataTransfer( false );
            }
            catch(SecurityException e) {
                String message = "blockBluetoothSharing SecurityException: "+ e;
            }
        }
    }

    /**
     * block cellular data on this device
     * @param appContext app context.
     */
    public static void blockCellularData( Context appContext)
    {
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                // Gated by either license here, while unblockCellularData requires the MTD flag.
                edm.getRestrictionPolicy().setCellularData( false );
            }
            catch(Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * block clipboard use on this device
     * @param appContext app context.
     */
    public static void blockClipboard( Context appContext)
    {
        if( isActivated( appContext ))
        {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
            try {
                // Pairs with unblockClipboard; as with the other SecurityException-only methods,
                // other exceptions from the policy call are not caught.
                edm.getRestrictionPolicy().setClipboardEnabled( false );
            }
            catch(SecurityException e) {
                String message = "blockClipboard SecurityException: "+ e;
            }
        }

    }

    /**
     * block NFC Interface on this device
     * @param appContext app context.
     */
    public static void blockNfcInterface( Context appContext)
    {
        if(isActivated(appContext))
        {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext);
            try {
                // NFC is stopped first and then state changes are disallowed so it cannot be
                // turned back on; unblockNfcInterface lifts only the second restriction and does
                // not restart NFC.
                edm.getNfcPolicy().startNFC( false );
                edm.getNfcPolicy().allowNFCStateChange( false );
            }
            catch(SecurityException e) {
                String message = "blockNfcInterface SecurityException: " + e;
            }
        }
    }

    /**
     * block phonecalls on this device
     * @param appContext app context.
     */
    public static void blockPhonecalls(Context appContext)
    {
        if( isMtdActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                // Requires the MTD flag, whereas unblockPhonecalls accepts either license.
                edm.getPhoneRestrictionPolicy().setEmergencyCallOnly( true );
            }
            catch(Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * block sms from being sent on this device
     * @param appContext app context.
     */
    public static void blockSMS(Context appContext)
    {
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                // Incoming and outgoing SMS and MMS are restricted in four separate calls; a throw
                // from one skips the calls after it, leaving only the earlier restrictions
                // applied, and the exception is logged.
                edm.getPhoneRestrictionPolicy().allowIncomingSms( false );
                edm.getPhoneRestrictionPolicy().allowIncomingMms( false );

                edm.getPhoneRestrictionPolicy().allowOutgoingSms( false );
                edm.getPhoneRestrictionPolicy().allowOutgoingMms( false );
            }
            catch(Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * block screen capture on this device
     * @param appContext app context.
     */
    public static void blockScreenCapture(Context appContext) //BLOCK SCREEN CAPTURE
    {
        if( isActivated( appContext ))
        {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
            try {
                // Pairs with unblockScreenCapture, driven by the knox_mtd_restrict_screen_capture
                // flag.
                edm.getRestrictionPolicy().setScreenCapture( false );
            }
            catch(SecurityException e) {
                String message = "blockScreenCapture SecurityException: "+ e;
            }
        }
    }

    /**
     * block SD card write permission on this device
     * @param appContext app context.
     */
    public static void blockSdCardTransfer( Context appContext) //BLOCK SDCARD TRANSFER
    {
        if( isActivated( appContext ))
        {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
            try {
                // SD card state is turned off and then writes are disallowed;
                // unblockSdCardTransfer reverses both in the same order.
                edm.getRestrictionPolicy().setSdCardState( false );
                edm.getRestrictionPolicy().allowSDCardWrite( false );
            }
            catch(SecurityException e) {
                String message = "blockSdCardTransfer SecurityException: "+ e;
            }
        }
    }

    /**
     * block Vpns on this device
     * @param appContext app context.
     */
    public static void blockVpns( Context appContext )
    {
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
                // Pairs with allowVpns, which sets the same restriction back to true.
                restrictionPolicy.allowVpn( false );
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * block wifi hardware on this device
     * @param appContext app context.
     */
    public static void blockWifiInterface( Context appContext)
    {
        if( isActivated( appContext ))
        {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext);
            RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
            try {
                // The radio is switched off through the platform WifiManager, obtained from the
                // application context, before allowWiFi(false) applies the Knox restriction; if
                // turning it off throws a SecurityException, the restriction is not applied.
                WifiManager mWifiManager = (WifiManager) appContext.getApplicationContext().getSystemService( Context.WIFI_SERVICE );
                mWifiManager.setWifiEnabled(false);
                restrictionPolicy.allowWiFi( false );
            }
            catch(SecurityException e) {
                String message = "blockWifiInterface SecurityException: "+ e;
            }
        }
    }

    /**
     * block a specific Wifi network on this device
     * @param appContext app context.
     * @param ssid ssid.
     */
    public static void blockWifiSSID(Context appContext, String ssid)
    {
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                // The SSID string is passed as given; unblockWifiSSID must receive the same value
                // to remove the entry.
                edm.getWifiPolicy().addBlockedNetwork( ssid );
            }
            catch(Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * calls into the KNOX API so that the classloader throws if the KNOX classes cannot be loaded.
     */
    private static void checkClasses()
    {
        // The return value is discarded: referencing EnterpriseDeviceManager forces the class to
        // load, and where the Knox SDK is absent the resulting linkage error is caught as
        // Throwable by isKnoxDevice.
        EnterpriseDeviceManager.getAPILevel();
    }


    /**
     * Deactivates the Knox License.
     * @param appContext app context.
     */
    public static void deActivateLicense( Context appContext ) {
        try {
            // Mirrors the choice in activateLicense: the MTD key is used when present, otherwise
            // the standard key. Only the chosen key's preference entry is removed, and that
            // happens before deactivation is requested.
            String key = getPrefs(appContext).getString("mtd_apikey", null);
            if (key == null) {
                info("deactivating license with STANDARD apikey");
                key = getPrefs(appContext).getString("standard_apikey", null);
                getPrefs(appContext).edit().remove("standard_apikey").apply();
            } else {
                info("deactivating license with ADVANCED_MTD apikey");
                getPrefs(appContext).edit().remove("mtd_apikey").apply();
            }

            if (key != null) {
                KnoxEnterpriseLicenseManager mgr = KnoxEnterpriseLicenseManager.getInstance(appContext);
                // With mtd_apikey removed or never stored, mReceiver reads a null key when the
                // deactivation broadcast arrives, so it sends the DEACTIVATED event and none of
                // the activation or error events.
                mgr.deActivateLicense(key);

                //Set License state to false (off).
                getPrefs(appContext).edit().putBoolean("knox_mtd_enabled", false).apply();
                // Only the MTD flag and statistic are cleared; knox_standard_enabled keeps its
                // stored value, so isActivated can still return true after this call.
                ZipsStatistics.setBooleanStat("STAT_KNOX_ADVANCED_MTD_ENABLED", false);
            }
        } catch ( Throwable e ) {
            info("error deactivating KNOX license with apikey : " + e.toString());
        }
    }

    /**
     * deny traffic for the given package on this device
     * @param appContext app context.
     * @param packageName package name.
     */
    public static void denyPackageTraffic(Context appContext, String packageName)
    {
        info("denyPackageTraffic: " + packageName);
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                Firewall firewall = edm.getFirewall();

                // DENY over IPv4 bound to the package's AppIdentity with no signature;
                // allowPackageTraffic removes a rule built the same way.
                FirewallRule rule = new FirewallRule( FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4 );
                rule.setApplication( new AppIdentity(packageName, null) );
                firewall.addRules( new FirewallRule[]{rule} );
                // The firewall is enabled after each added rule; calling it again when already
                // enabled is part of the same sequence used by the other deny methods.
                firewall.enableFirewall( true );
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * disable an app on this device
     * @param appContext app context.
     * @param packageName package name.
     */
    public static void disableApplication(Context appContext, String packageName)
    {
        info("disableApplication: " + packageName);
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext);
                // The boolean result of setDisableApplication is not checked, so the threat
                // updates below run whenever the call does not throw.
                edm.getApplicationPolicy().setDisableApplication(packageName);

                // Only these three threat types are matched against the package; other active
                // threats for the same package are left as they are.
                List<ThreatType> threatTypes = new ArrayList<ThreatType>();
                threatTypes.add(ThreatType.APK_SUSPECTED);
                threatTypes.add(ThreatType.OUT_OF_COMPLIANCE_APP);
                threatTypes.add(ThreatType.SIDELOADED_APP);

                for (Threat threat : ThreatUtil.getActiveThreats(threatTypes)) {
                    // A threat whose package name is null throws here; the catch below logs it and
                    // ends the loop, leaving later threats unmarked.
                    if (threat.getPackageName().equals(packageName)) {
                        // Threats whose malware path lies in the download directory stay active;
                        // the others for this package are marked mitigated with reason
                        // UNINSTALLED.
                        if(!ApkUtil.isInDownloadDirectory(threat.getMalwarePath())) {
                            threat.setAppMitigated(appContext, Threat.AppMitigationReason.UNINSTALLED);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * Re-enables a package previously disabled by disableApplication; threats marked mitigated
     * there are not reopened by this method.
     */
    public static void enableApp( Context appContext, String packageName )
    {
        info("enableApp: " + packageName);
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                edm.getApplicationPolicy().setEnableApplication( packageName );
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * Makes SIDefaultCheckActivity the default handler for the open-URL task. The variable named
     * packageName holds a class name, which ComponentName pairs with appContext's own package.
     */
    public static void enforceSiteInsight(Context appContext)
    {
        if(isActivated(appContext))
        {
            try {
                String packageName = "com.prinevia.zips.insight.SIDefaultCheckActivity";
                ComponentName component = new ComponentName(appContext, packageName);
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext);
                edm.getApplicationPolicy().setDefaultApplication(ApplicationPolicy.OPEN_URL_TASK, component);
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * add this IP to the firewall on this device
     * @param appContext app context.
     * @param ipAddress ip address.
     */
    public static void firewallIP(Context appContext, String ipAddress)
    {
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext);
                Firewall firewall = edm.getFirewall();

                // Matches traffic to or from the given IPv4 address; unfirewallIP removes a rule
                // built with the same type and address.
                FirewallRule rule = new FirewallRule( FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4 );
                rule.setIpAddress( ipAddress );
                FirewallRule[] rules = new FirewallRule[]{rule};
                firewall.addRules( rules );
                firewall.enableFirewall( true );
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * force all data on this device to be encrypted
     * @param appContext app context.
     */
    public static void forceDataEncrypted( Context appContext )
    {
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                edm.getDeviceSecurityPolicy().setExternalStorageEncryption( true );
                edm.getDeviceSecurityPolicy().setInternalStorageEncryption( true );
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * force minimum wifi security on this device
     * @param appContext app context.
     */
    public static void forceMinimumWifiSecurity( Context appContext )
    {
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance( appContext );
                // The value 3 is passed straight to the Wi-Fi policy; allowMinimumWifiSecurity
                // writes 0 to the same setting.
                edm.getWifiPolicy().setMinimumRequiredSecurity( 3 );
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * Reports true, meaning enabled, when no license flag is set or the query throws, so callers
     * see an unlicensed device as having the app enabled.
     */
    public static boolean getApplicationStateEnabled(Context appContext, String packageName)
    {
        if (isActivated(appContext))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext);
                return edm.getApplicationPolicy().getApplicationStateEnabled(packageName);
            }
            catch (Exception ex)
            {
                info("\tException: " + ex);
            }
        }
        return true;
    }

    /**
     * get the SharedPrefs for this
     * @param c context.
     */
    private static SharedPreferences getPrefs(Context c) {
        // All persisted state lives in the private "knox" preferences file: the two API keys, the
        // knox_mtd_enabled and knox_standard_enabled flags, and the knox_mtd_restrict_* and
        // knox_mtd_wipe_device toggles.
        return c.getSharedPreferences("knox", Context.MODE_PRIVATE);
    }

    /**
     * log info
     * @param s string to log.
     */
    private static void info( String s, Object... params ) {
        // Messages are prefixed with the ZKNOX tag and any params are passed on to ZLog.i
        // unchanged.
        ZLog.i(TAG + ": " + s, params);
    }

    /**
     * initialize network collection for the Knox network analytics api
     * @param context context.
     */
    public static void initNetworkCollection(Context context) {
        try {
            NetworkAnalytics mNetworkAnalytics = EnterpriseKnoxManager.getInstance(context).getNetworkAnalytics();
            // Registration is skipped only when isProfileActivated returns 1 for the profile; any
            // other value leads to a new registration.
            if(mNetworkAnalytics.isProfileActivated("Z_NETWORK_COLLECTION") != 1) {
                PackageInfo packInfo = null;
                // The first signing signature, as a character string, identifies this package to
                // the analytics service together with its package name.
                packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                String signature = packInfo.signatures[0].toCharsString();
                context.getPackageName();
                // The request nests three objects: NETWORK_ANALYTICS_PARAMETERS holds
                // profile_attribute, which holds the profile name, package name, signature and
                // flags set to 0.
                JSONObject jProfile = new JSONObject();
                jProfile.put("profile_name","Z_NETWORK_COLLECTION");
                jProfile.put("package_name", context.getPackageName());
                jProfile.put("package_signature", signature);
                jProfile.put("flags", 0);
                JSONObject jParam = new JSONObject();
                jParam.put("profile_attribute", jProfile);

                JSONObject jNetworkAnalytics = new JSONObject();
                jNetworkAnalytics.put("NETWORK_ANALYTICS_PARAMETERS", jParam);

                // The NPA_STATUS branch of mReceiver starts collection for this profile once a
                // registration status of 0 arrives.
                mNetworkAnalytics.registerNetworkMonitorProfile(jNetworkAnalytics.toString());
            }
        } catch (JSONException e) {
            String message = "JSONException: "+ e;
        } catch (SecurityException e) {
            String message = "SecurityException: "+ e;
        } catch (NoSuchMethodError e) {
            // NoSuchMethodError covers Knox SDK builds that lack these analytics methods and is
            // the only case logged as an error; runtime exceptions other than SecurityException
            // are not caught and reach the caller.
            ZLog.e(TAG, "NoSuchMethodErrors: " + e);
        } catch (PackageManager.NameNotFoundException e) {
            String message = "NameNotFoundException: "+ e;
        }
    }

    /**
     * flag to determine license is activated.
     * @param context context.
     **/
    public static boolean isActivated(Context context) {
        // Either license flag suffices; most policy methods use this gate, while the data loss
        // prevention entry points and a few others use isMtdActivated alone.
        return isMtdActivated(context) || isStandardActivated(context);
    }

    /**
     * Returns true only when the package appears in the whitelist read from the application
     * policy; no license flag, a failed query or an absent package all give false.
     */
    public static boolean isBatteryOptimizationWhiteListed(Context context, String packageName)
    {
        info("isInOptimizationWhiteList: " + packageName);
        if(isActivated(context))
        {
            try
            {
                List<String> list = EnterpriseDeviceManager.getInstance(context).getApplicationPolicy().getPackagesFromBatteryOptimizationWhiteList();
                return list.contains(packageName);
            }
            catch(Exception ex)
            {
                info("\tException: " + ex);
            }
        }
        else
        {
            info("\tThis KNOX is not activated.");
        }
        return false;
    }

    /**
     * discover if knox exists on this device
     */
    public static boolean isKnoxDevice() {
        // After the first call the cached answer is returned; the probe below runs once.
        if(checkedClasses) return isKnoxDevice;
        checkedClasses = true;
        // Throwable rather than Exception is caught because a missing Knox SDK fails class loading
        // with an Error.
        try {
            KnoxManager.checkClasses();
            isKnoxDevice = true;
            return true;
        } catch (Throwable e) {
            isKnoxDevice = false;
            return false;
        }
    }

    /**
     * flag to determine whenever the MTD license has been activated.
     * @param context context.
     **/
    public static boolean isMtdActivated(Context context) {
        // Written true by mReceiver on a successful activation while an MTD key is stored, and
        // cleared by deActivateLicense.
        return getPrefs(context).getBoolean("knox_mtd_enabled", false);
    }

    /**
     * flag to determine whenever the STANDARD license has been activated.
     * @param context context.
     **/
    public static boolean isStandardActivated(Context context) {
        // Written true by mReceiver on a successful activation without an MTD key, or on any
        // successful activation where MTD is not supported.
        return getPrefs(context).getBoolean("knox_standard_enabled", false);
    }

    /**
     * Undoes applyDataLossPreventionActions for each interface whose restrict flag is still true,
     * under the same MTD gate. The flags are read but not cleared, so a later apply call restricts
     * the same interfaces again; the wipe flag has no counterpart here.
     */
    public static void mitigateDataLossPreventionActions(Context appContext )
    {
        if( isMtdActivated( appContext ))
        {
            if(getPrefs(appContext).getBoolean("knox_mtd_restrict_wifi", false)) {
                unblockWifiInterface(appContext);
            }
            if(getPrefs(appContext).getBoolean("knox_mtd_restrict_nfc", false)) {
                unblockNfcInterface(appContext);
            }
            if( getPrefs(appContext).getBoolean("knox_mtd_restrict_bluetooth", false)) {
                unblockAllBluetooth( appContext );
            }
            if( getPrefs(appContext).getBoolean("knox_mtd_restrict_cellular", false))
            {
                unblockCellularData( appContext );
            }
            if( getPrefs(appContext).getBoolean("knox_mtd_restrict_beam", false))
            {
                unblockBeamInterface( appContext );
            }
            if( getPrefs(appContext).getBoolean("knox_mtd_restrict_bluetooth_sharing", false))
            {
                unblockBluetoothSharing( appContext );
            }
            if( getPrefs(appContext).getBoolean("knox_mtd_restrict_clipboard", false))
            {
                unblockClipboard( appContext );
            }
            if( getPrefs(appContext).getBoolean("knox_mtd_restrict_sdcard", false))
            {
                unblockSdCardTransfer( appContext );
            }
            if( getPrefs(appContext).getBoolean("knox_mtd_restrict_screen_capture", false))
            {
                unblockScreenCapture( appContext );
            }
        }
    }

    /**
     * Handles three Knox broadcasts on the main thread: license status, audit dump results and
     * network-analytics registration status. It reads preferences through the context passed to
     * onReceive, not the static field.
     */
    private static BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /*
             * Broadcast Event called when a KNOX license registration, de-registration,
             * activation or de-activation attempt was made from the calling application
             */
            if (action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
                Bundle extras = intent.getExtras();
                // -1 is the fallback when an extra is missing, so a broadcast without a code or
                // result type matches none of the success checks; errorMsg has no fallback and is
                // compared directly.
                int errorCode = extras.getInt("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", -1);
                String errorMsg = extras.getString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                int resultType = extras.getInt("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", -1);

                // Read once per broadcast; a stored MTD key marks the ADVANCED_MTD path. Example:
                // success with result type 800 and a stored key sets knox_mtd_enabled, while the
                // same broadcast with no MTD key sets knox_standard_enabled.
                String apikey = KnoxManager.getPrefs( context ).getString("mtd_apikey", null );
                /*
                 * error code 0 means the license request succeeded; result type 800 is an activation
                 */
                if (errorCode == 0 && errorMsg.equals("success") && resultType == 800) {
                    // Where MTD is not supported, a successful activation is recorded as STANDARD,
                    // network collection is not started and no threat actions run.
                    if(KnoxWrapper.isKnoxMtdSupported()) {
                        initNetworkCollection(context);
                        if(apikey != null) {
                            //on success when its Advanced MTD, and we have a key, enable it and store setting.
                            KnoxManager.getPrefs(context).edit().putBoolean( "knox_mtd_enabled", true ).apply();
                            ZipsStatistics.setBooleanStat("STAT_KNOX_ADVANCED_MTD_ENABLED", true );
                        } else {
                            //if we get success without an API Key, then we know its STANDARD
                            KnoxManager.getPrefs(context).edit().putBoolean( "knox_standard_enabled", true ).apply();
                        }
                        // Runs after the flag is written; SharedPreferences apply() updates the
                        // in-memory values at once, so the isMtdActivated check inside
                        // applyDataLossPreventionActions already sees true.
                        applyActionsForActiveThreats(context);
                    } else {
                        KnoxManager.getPrefs(context).edit().putBoolean( "knox_standard_enabled", true ).apply();
                    }
                }

                // result type 802 is a deactivation
                if (KnoxWrapper.isKnoxMtdSupported() && errorCode == 0 && resultType == 802)
                {
                    // Sent without checking apikey, so it still fires after deActivateLicense has
                    // removed the key.
                    sendKnoxStateEvent( context, Protocol.KnoxEvents.KnoxState.DEACTIVATED, "" );
                }

                if(KnoxWrapper.isKnoxMtdSupported()) {
                    if (apikey != null) {
                        if (errorCode == 0) {
                            // With error code 0, result types 800 and 801 both send ACTIVATED, but
                            // only 800 set an enabled flag above. This whole block runs only while
                            // an MTD key is stored, so a STANDARD-only activation sends no state
                            // event.
                            if (resultType == 800 || resultType == 801) {
                                sendKnoxStateEvent(context, Protocol.KnoxEvents.KnoxState.ACTIVATED, "");
                            }
                        } else if (errorCode == 101) {
                            // Each listed error code maps to a fixed message, and 601 sends
                            // EULA_REJECTED instead of ERROR. Example: code 201 sends ERROR with
                            // "Invalid License"; an unlisted code such as 999 falls to the last
                            // branch with "Unknown Error".
                            sendKnoxStateEvent(context, Protocol.KnoxEvents.KnoxState.ERROR, "Parameter Error");
                        } else if (errorCode == 102) {
                            sendKnoxStateEvent(context, Protocol.KnoxEvents.KnoxState.ERROR, "Unknown Error");
                        } else if (errorCode == 301) {
                            sendKnoxStateEvent(context, Protocol.KnoxEvents.KnoxState.ERROR, "Internal Error");
                        } else if (errorCode == 201) {
                            sendKnoxStateEvent(context, Protocol.KnoxEvents.KnoxState.ERROR, "Invalid License");
                        } else if (errorCode == 401) {
                            sendKnoxStateEvent(context, Protocol.KnoxEvents.KnoxState.ERROR, "Internal Server Error");
                        } else if (errorCode == 502) {
                            sendKnoxStateEvent(context, Protocol.KnoxEvents.KnoxState.ERROR, "Network Error");
                        } else if (errorCode == 601) {
                            sendKnoxStateEvent(context, Protocol.KnoxEvents.KnoxState.EULA_REJECTED, "User disagrees with KNOX license EULA");
                        } else if (errorCode == 203) {
                            sendKnoxStateEvent(context, Protocol.KnoxEvents.KnoxState.ERROR, "License Terminated");
                        } else if (errorCode == 204) {
                            sendKnoxStateEvent(context, Protocol.KnoxEvents.KnoxState.ERROR, "Invalid Package Name");
                        } else if (errorCode == 205) {
                            sendKnoxStateEvent(context, Protocol.KnoxEvents.KnoxState.ERROR, "Date Error");
                        } else if (errorCode == 501) {
                            sendKnoxStateEvent(context, Protocol.KnoxEvents.KnoxState.ERROR, "Network Disconnected");
                        } else {
                            KnoxManager.sendKnoxStateEvent(context, Protocol.KnoxEvents.KnoxState.ERROR, "Unknown Error");
                        }
                    }
                }
            } else if (action.equals("com.samsung.android.knox.intent.action.DUMP_LOG_RESULT")) {
                Bundle extras = intent.getExtras();
                int err_code = extras.getInt("com.samsung.android.knox.intent.extra.AUDIT_RESULT", -1);
                String log = extras.getString("com.samsung.android.knox.intent.extra.AUDIT_RESULT");

                // The audit dump is read from dump.gz in the app's private files directory and
                // copied to a fixed path on shared storage.
                File oldFile = context.getFileStreamPath("dump.gz");
                File newFile = new File("/sdcard/dump_audit.gz");
                String oldPath = oldFile.getAbsolutePath();
                String newPath = newFile.getAbsolutePath();

                FileInputStream fis = null;
                OutputStream fos = null;

                try {
                    fis = new FileInputStream(oldPath);
                    fos = new FileOutputStream(newPath);

                    int read = 0;
                    // Copies in 1024-byte chunks; read returns -1 at end of stream, and each pass
                    // writes only the bytes actually read, so a short final chunk is copied
                    // exactly.
                    byte[] bufferData = new byte[1024];

                    while( (read = fis.read( bufferData )) != -1 )
                        fos.write( bufferData, 0, read );
                    fos.flush();

                    // The source is deleted only after the whole copy and flush succeed; an
                    // exception skips this line and leaves dump.gz in place.
                    new File( oldPath ).delete();
                } catch (FileNotFoundException e) {
                    e.getMessage();
                } catch (IOException ioe) {
                    ioe.getMessage();
                } finally {
                    // The streams are closed in separate try blocks so a failure closing the
                    // output still lets the input close.
                    try {
                        if( fos != null )
                            fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        if( fis != null )
                            fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            /*
             * Registration status 0 means the network analytics profile was registered
             */
            else if( action.equals("com.samsung.android.knox.intent.action.NPA_STATUS" ) ) {
                Bundle bundle = intent.getExtras();
                // The default of 1 treats a missing status as failure, so collection starts only
                // on an explicit 0.
                int errorCode = bundle.getInt( "com.samsung.android.knox.intent.extra.REGISTRATION_STATUS", 1 );

                if( errorCode == 0 ) {
                    NetworkAnalytics networkAnalytics = EnterpriseKnoxManager.getInstance( context ).getNetworkAnalytics();
                    try {
                        bundle = new Bundle();
                        // record_type is passed as 1 in the start parameters for the
                        // Z_NETWORK_COLLECTION profile registered by initNetworkCollection.
                        bundle.putInt( "record_type", 1 );

                        int supportsNPA = networkAnalytics.start("Z_NETWORK_COLLECTION", bundle);
                        // on -19 the profile is unregistered and registered again
                        if(supportsNPA == -19) {
                            // The profile is unregistered first, then initNetworkCollection runs
                            // its usual activation check and registration for the same profile
                            // name.
                            networkAnalytics.unregisterNetworkMonitorProfile("Z_NETWORK_COLLECTION");
                            initNetworkCollection(context);
                        }
                    } catch ( SecurityException e ) {
                        String message = "SecurityException: " + e;
                    }
                }
            }
        }
    };

    public static boolean removePackageFromBatteryOptimizationWhiteList(Context context, String packageName)
    {
        info("removePackageFromBatteryOptimizationWhiteList: " + packageName);
        if (isActivated(context))
        {
            try
            {
                AppIdentity ai = null;
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
                String signature = ApkUtil.getApkSignature(context, packageName);
                ai = new AppIdentity(packageName, signature);
            }
            catch(Exception ex)
            {
                info("\tException: " + ex);
            }
        }
        return false;
    }

    public static void removeRuntimePermissions(Context appContext, String packageName)
    {
        if(isActivated(appContext)) {
            try {
                PackageManager pm = appContext.getPackageManager();
                // GET_PERMISSIONS fills requestedPermissions with what the target package
                // declares; a package that requests none leaves it null, Arrays.asList then
                // throws, and the catch logs it.
                PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                String[] perms = pi.requestedPermissions;

                AppIdentity appIdentity = new AppIdentity(packageName, null);

                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext);
                // Every requested permission is passed in one call with state 1, under an
                // AppIdentity that has no signature.
                edm.getApplicationPolicy().applyRuntimePermissions(appIdentity, Arrays.asList(perms),  1);
            } catch (Exception e) {
                info("\tException: " + e);
            }
        }
    }

    /**
     * sends a knox state event
     * @param appContext app context.
     * @param status knox state
     * @param message message
     */
    public static void sendKnoxStateEvent( Context appContext, Protocol.KnoxEvents.KnoxState status, String message )
    {
        String logMessage = "sendKnoxStateEvent " + status + " - " + message;
        try
        {
            // The event is wrapped three levels deep: KnoxEvents with state and message, inside a
            // CommandResultEnvelope, inside a ZipsEventEnvelope whose header marks it as a
            // GENERIC_EVENT named EVENT_KNOX_MTD_STATE_UPDATE.
            Protocol.KnoxEvents knoxEvent = Protocol.KnoxEvents.newBuilder()
                    .setState( status )
                    .setMessage( message )
                    .build();

            Protocol.CommandResultEnvelope knoxStateEvent = Protocol.CommandResultEnvelope.newBuilder()
                    .setKnoxEvents( knoxEvent )
                    .build();

            Protocol.ZipsEventHeader headerObj = Protocol.ZipsEventHeader.newBuilder()
                    .setEventType( Protocol.EventType.GENERIC_EVENT )
                    .setEventName( Protocol.EventName.EVENT_KNOX_MTD_STATE_UPDATE )
                    .build();

            Protocol.ZipsEventEnvelope zipsEvent = Protocol.ZipsEventEnvelope.newBuilder()
                    .setHeader( headerObj )
                    .setCommandResultEnvelope( knoxStateEvent )
                    .build();

            // Exceptions from building or sending are caught here, so a failed notification does
            // not reach callers such as mReceiver.
            Zcloud.notifyEventObj( zipsEvent );
        }
        catch (Exception e)
        {
            e.toString();
        }
    }

    /**
     * configure the KNOX apikey to activate the KNOX license.
     * @param context context.
     * @param key key.
     */
    public static void setApiKey(Context context, String key, KnoxKeyType keyType) {
        // The context is stored and the receiver registered even when the key is rejected below.
        KnoxManager.context = context;
        registerReceiver();

        // Null and empty keys are rejected with a log line, and stored keys stay unchanged.
        if (key != null && !key.isEmpty()) {
            // A null keyType throws here. Storing a key of one type leaves the other type's key in
            // place, and activateLicense then prefers mtd_apikey when both exist.
            if(keyType.equals(KnoxKeyType.STANDARD)) {
                info("Received new STANDARD apikey");
                // The key is only stored here. SetThreatResponseCommand then calls activateLicense.
                getPrefs(context).edit().putString( "standard_apikey", key).apply();
            } else if(keyType.equals(KnoxKeyType.ADVANCED_MTD)) {
                info("Received new ADVANCED_MTD apikey");
                getPrefs(context).edit().putString( "mtd_apikey", key).apply();
            }
        } else {
            info("Error, attempting to set blank apikey from TRM");
        }
    }

    /**
     * Allows KNOX bluetooth on this device.
     * @param appContext app context.
     */
    public static void unblockAllBluetooth( Context appContext ) ////KNOX BLUETOOTH ON DEVICE
    {
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
                // Pairs with blockAllBluetooth; mitigateDataLossPreventionActions and
                // updateDataLossPreventionActions call it when knox_mtd_restrict_bluetooth was
                // true.
                restrictionPolicy.allowBluetooth( true );
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }

    }

    public static void unblockAllNetworkWithFirewall(Context appContext)
    {
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                Firewall firewall = edm.getFirewall();
                // Rebuilds the catch-all DENY rule added by blockAllNetworkWithFirewall; the
                // firewall itself is left enabled, so rules added by denyPackageTraffic or
                // firewallIP stay in force.
                FirewallRule rule = new FirewallRule( FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4 );
                firewall.removeRules(new FirewallRule[]{rule});
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * allow beam interface on this device
     * @param appContext app context.
     */
    public static void unblockBeamInterface( Context appContext) //KNOX BEAM ON DEVICE
    {
        if( isActivated( appContext ))
        {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
            RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
            try {
                restrictionPolicy.allowSBeam( true );
            }
            catch(SecurityException e) {
                String message = "unblockBeamInterface SecurityException: "+ e;
            }
        }
    }

    /**
     * allow bluetooth sharing on this device
     * @param appContext app context.
     */
    public static void unblockBluetoothSharing( Context appContext) //KNOX BLUETOOTH SHARING ON DEVICE
    {
        if( isActivated( appContext ))
        {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
            try {
                // Pairs with blockBluetoothSharing and lifts only the data-transfer restriction.
                edm.getBluetoothPolicy().setAllowBluetoothDataTransfer( true );
            }
            catch(SecurityException e) {
                String message = "unblockBluetoothSharing SecurityException: "+ e;
            }
        }
    }

    /**
     * allow cellular data on this device
     * @param appContext app context.
     */
    public static void unblockCellularData( Context appContext)
    {
        // Requires the MTD flag, unlike blockCellularData; with only a STANDARD license, cellular
        // data restricted earlier stays restricted after this call.
        if( isMtdActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                edm.getRestrictionPolicy().setCellularData( true );
            }
            catch(Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * unblock clipboard permissions on this device
     * @param appContext app context.
     */
    public static void unblockClipboard( Context appContext)
    {
        if( isActivated( appContext ))
        {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
            try {
                edm.getRestrictionPolicy().setClipboardEnabled( true );
            }
            catch(SecurityException e) {
                String message = "unblockClipboard SecurityException: "+ e;
            }
        }
    }

    /**
     * unblock NFC interface on this device
     * @param appContext app context.
     */
    public static void unblockNfcInterface( Context appContext)
    {
        if(isActivated(appContext))
        {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext);
            try
            {
                // Only the ability to change NFC state is restored; NFC stopped by
                // blockNfcInterface is not started again here.
                edm.getNfcPolicy().allowNFCStateChange( true );
            }
            catch(SecurityException e)
            {
                String message = "unblockNfcInterface SecurityException: " + e;
            }
        }
    }


    /**
     * unblock phonecalls on this device
     * @param appContext app context.
     */
    public static void unblockPhonecalls(Context appContext)
    {
        // Accepts either license, while blockPhonecalls needs the MTD flag.
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                edm.getPhoneRestrictionPolicy().setEmergencyCallOnly( false );
            }
            catch(Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * allow sms on this device
     * @param appContext app context.
     */
    public static void unblockSMS(Context appContext)
    {
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                // Lifts the four SMS and MMS restrictions in the same order blockSMS set them; a
                // throw skips the remaining calls.
                edm.getPhoneRestrictionPolicy().allowIncomingSms( true );
                edm.getPhoneRestrictionPolicy().allowIncomingMms( true );

                edm.getPhoneRestrictionPolicy().allowOutgoingSms( true );
                edm.getPhoneRestrictionPolicy().allowOutgoingMms( true );
            }
            catch(Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * allow screen capture on this device
     * @param appContext app context.
     */
    public static void unblockScreenCapture(Context appContext)
    {
        if( isActivated( appContext ))
        {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
            try {
                edm.getRestrictionPolicy().setScreenCapture( true );
            }
            catch(SecurityException e) {
                String message = "unblockScreenCapture SecurityException: "+ e;
            }
        }
    }

    /**
     * unblock SD card permissions on this device
     * @param appContext app context.
     */
    public static void unblockSdCardTransfer( Context appContext)
    {
        if( isActivated( appContext ))
        {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
            try {
                // Reverses blockSdCardTransfer: the card is enabled first, then writes are allowed
                // again.
                edm.getRestrictionPolicy().setSdCardState( true );
                edm.getRestrictionPolicy().allowSDCardWrite( true );
            }
            catch(SecurityException e) {
                String message = "unblockSdCardTransfer SecurityException: "+ e;
            }
        }
    }

    /**
     * unblock wifi interface on this device
     * @param appContext app context.
     */
    public static void unblockWifiInterface( Context appContext )
    {
        if( isActivated( appContext ))
        {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext);
            RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
            try {
                // Only the Knox restriction is lifted; Wi-Fi switched off by blockWifiInterface is
                // not switched back on here.
                restrictionPolicy.allowWiFi( true );
            }
            catch(SecurityException e) {
                String message = "unblockWifiInterface SecurityException: "+ e;
            }
        }
    }

    /**
     * unblock wifi using a specific SSID on this device
     * @param appContext app context.
     * @param ssid ssid.
     */
    public static void unblockWifiSSID(Context appContext, String ssid)
    {
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext );
                // Removes the entry added by blockWifiSSID; the SSID must match the string given
                // there.
                edm.getWifiPolicy().removeBlockedNetwork( ssid );
            }
            catch(Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    public static void unfirewallIP(Context appContext, String ipAddress)
    {
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext);
                Firewall firewall = edm.getFirewall();

                // Built like the rule firewallIP added for the same address, DENY over IPv4, so
                // the firewall can match it for removal; the firewall stays enabled.
                FirewallRule rule = new FirewallRule( FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4 );
                rule.setIpAddress( ipAddress );
                FirewallRule[] rules = new FirewallRule[]{rule};
                firewall.removeRules( rules );
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * uninstall the given application on this device
     * @param appContext app context.
     * @param packageName package name.
     * @param flags uninstall flag.
     */
    public static void uninstallApplication(Context appContext, String packageName, boolean flags)
    {
        info("uninstallApplication: " + packageName);
        if( isActivated( appContext ))
        {
            try
            {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(appContext);
                // Threats are updated only when uninstallApplication returns true; on false only
                // the failure is logged. flags is passed to the policy unchanged.
                if(edm.getApplicationPolicy().uninstallApplication(packageName, flags)) {
                    ZLog.i("Knox uninstallApplication success");

                    List<ThreatType> threatTypes = new ArrayList<ThreatType>();
                    threatTypes.add(ThreatType.APK_SUSPECTED);
                    threatTypes.add(ThreatType.OUT_OF_COMPLIANCE_APP);
                    threatTypes.add(ThreatType.SIDELOADED_APP);

                    // Same matching as disableApplication: the three package-bound threat types
                    // for this package, skipping those whose malware path is in the download
                    // directory.
                    for (Threat threat : ThreatUtil.getActiveThreats(threatTypes)) {
                        if (threat.getPackageName().equals(packageName)) {
                            if(!ApkUtil.isInDownloadDirectory(threat.getMalwarePath())) {
                                threat.setAppMitigated(appContext, Threat.AppMitigationReason.UNINSTALLED);
                            }
                        }
                    }
                } else {
                    ZLog.i("Knox uninstallApplication fail");
                }
            }
            catch (Exception e)
            {
                info("\tException: " + e);
            }
        }
    }

    /**
     * this updates the stat of what is turned on and off. Knox will still need turned to take effect.
     * @param appContext context.
     * @param cmd data loss prevention command.
     */
    public static void updateDataLossPreventionActions(Context appContext, ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention cmd )
    {
        // The timestamp is recorded before the command is read, whatever it contains.
        ZipsStatistics.setStat("STAT_KNOX_ADVANCED_MTD_ENABLED_DATE", System.currentTimeMillis());

        // Collects the localized label of each restriction turned on, for the statistic written at
        // the end; a HashSet keeps one label even if an interface appears twice in the toggle
        // list.
        Set<String> dataLossPreventionTypes = new HashSet<String>();
        for (ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention.ToggleInterface iface : cmd.getToggleInterfacesList()) {
            // Interface values other than these five match no case and are ignored. An interface
            // missing from the list keeps its stored flag, so the toggle list only changes the
            // interfaces it names.
            switch(iface.getIface()) {
                case WIFI:
                    // Turning a restriction on only stores the flag and label; the block itself
                    // happens later in applyDataLossPreventionActions.
                    if(iface.getRestrict()) {
                        getPrefs( appContext ).edit().putBoolean( "knox_mtd_restrict_wifi", true ).apply();
                        dataLossPreventionTypes.add(appContext.getString( R.string.knox_mtd_disable_wifi_interface ));
                    } else {
                        // The old flag is read before being overwritten so unblocking runs only
                        // for an interface that was restricted. Example: knox_mtd_restrict_wifi
                        // true and a toggle with restrict false call unblockWifiInterface and then
                        // store false; with the flag already false only the store happens.
                        if(getPrefs(appContext).getBoolean("knox_mtd_restrict_wifi", false)) {
                            unblockWifiInterface(appContext);
                        }
                        getPrefs( appContext ).edit().putBoolean( "knox_mtd_restrict_wifi", false ).apply();
                    }
                    break;
                case NFC:
                    if( iface.getRestrict() ) {
                        getPrefs( appContext ).edit().putBoolean( "knox_mtd_restrict_nfc", true ).apply();
                        dataLossPreventionTypes.add(appContext.getString( R.string.knox_mtd_disable_nfc_interface));
                    } else {
                        if(getPrefs(appContext).getBoolean("knox_mtd_restrict_nfc", false)) {
                            unblockNfcInterface(appContext);
                        }
                        getPrefs( appContext ).edit().putBoolean( "knox_mtd_restrict_nfc", false ).apply();
                    }
                    break;
                case BLUETOOTH:
                    if( iface.getRestrict() ) {
                        getPrefs( appContext ).edit().putBoolean( "knox_mtd_restrict_bluetooth", true ).apply();
                        dataLossPreventionTypes.add(appContext.getString( R.string.knox_mtd_disable_bluetooth_interface ));
                    } else {
                        if(getPrefs(appContext).getBoolean("knox_mtd_restrict_bluetooth", false)) {
                            unblockAllBluetooth(appContext);
                        }
                        getPrefs( appContext ).edit().putBoolean( "knox_mtd_restrict_bluetooth", false ).apply();
                    }
                    break;
                case CELLULAR:
                    if( iface.getRestrict() ) {
                        getPrefs( appContext ).edit().putBoolean( "knox_mtd_restrict_cellular", true ).apply();
                        dataLossPreventionTypes.add(appContext.getString( R.string.knox_mtd_disable_cellular_interface ));
                    } else {
                        if(getPrefs(appContext).getBoolean("knox_mtd_restrict_cellular", false)) {
                            unblockCellularData(appContext);
                        }
                        getPrefs( appContext ).edit().putBoolean( "knox_mtd_restrict_cellular", false ).apply();
                    }
                    break;
                case BEAM:
                    if( iface.getRestrict() ) {
                        getPrefs( appContext ).edit().putBoolean( "knox_mtd_restrict_beam", true ).apply();
                        dataLossPreventionTypes.add(appContext.getString( R.string.knox_mtd_disable_beam_interface ));
                    } else {
                        if(getPrefs(appContext).getBoolean("knox_mtd_restrict_beam", false)) {
                            unblockBeamInterface(appContext);
                        }
                        getPrefs( appContext ).edit().putBoolean( "knox_mtd_restrict_beam", false ).apply();
                    }
                    break;
            }
        }

        // Bluetooth sharing, clipboard, SD card, screen capture and wipe come from single fields
        // rather than the toggle list, so each command writes all five of these flags.
        if( cmd.getRestrictBluetooth() ) {
            getPrefs( appContext ).edit().putBoolean( "knox_mtd_restrict_bluetooth_sharing", true ).apply();
            dataLossPreventionTypes.add(appContext.getString( R.string.knox_mtd_restrict_bluetooth_sharing ));
        } else {
            if(getPrefs(appContext).getBoolean("knox_mtd_restrict_bluetooth_sharing", false)) {
                unblockBluetoothSharing(appContext);
            }
            getPrefs( appContext ).edit().putBoolean( "knox_mtd_restrict_bluetooth_sharing", false ).apply();
        }
        if( cmd.getRestrictClipboard() ) {
            getPrefs( appContext ).edit().putBoolean( "knox_mtd_restrict_clipboard", true ).apply();
            dataLossPreventionTypes.add(appContext.getString( R.string.knox_mtd_restrict_clipboard ));
        } else {
            if(getPrefs(appContext).getBoolean("knox_mtd_restrict_clipboard", false)) {
                unblockClipboard(appContext);
            }
            getPrefs( appContext ).edit().putBoolean( "knox_mtd_restrict_clipboard", false ).apply();
        }
        if( cmd.getRestrictSdCard() ) {
            getPrefs( appContext ).edit().putBoolean( "knox_mtd_restrict_sdcard", true ).apply();
            dataLossPreventionTypes.add(appContext.getString( R.string.knox_mtd_restrict_sdcard_transfer ));
        } else {
            if(getPrefs(appContext).getBoolean("knox_mtd_restrict_sdcard", false)) {
                unblockSdCardTransfer(appContext);
            }
            getPrefs( appContext ).edit().putBoolean( "knox_mtd_restrict_sdcard", false ).apply();
        }
        if( cmd.getRestrictScreenCapture() ) {
            getPrefs( appContext ).edit().putBoolean( "knox_mtd_restrict_screen_capture", true ).apply();
            dataLossPreventionTypes.add(appContext.getString( R.string.knox_mtd_restrict_screen_capture ));
        } else {
            if(getPrefs(appContext).getBoolean("knox_mtd_restrict_screen_capture", false)) {
                unblockScreenCapture(appContext);
            }
            getPrefs( appContext ).edit().putBoolean( "knox_mtd_restrict_screen_capture", false ).apply();
        }
        // Clearing the wipe flag only stores false and calls no other method.
        if ( cmd.getWipeData() ) {
            getPrefs( appContext ).edit().putBoolean( "knox_mtd_wipe_device", true ).apply();
            dataLossPreventionTypes.add(appContext.getString( R.string.knox_mtd_wipe_device_data ));
        } else {
            getPrefs( appContext ).edit().putBoolean( "knox_mtd_wipe_device", false ).apply();
        }

        // Example: a command restricting Wi-Fi and the clipboard stores a set of exactly those two
        // labels; a command restricting nothing stores an empty set.
        ZipsStatistics.setStat("STAT_KNOX_ADVANCED_MTD_DATA_LOSS_PREVENTION", dataLossPreventionTypes);
    }

    /**
     * Any license flag allows the wipe here, though applyDataLossPreventionActions reaches it only
     * with the MTD flag and knox_mtd_wipe_device set. The argument 3 goes to the policy as given,
     * and only SecurityException is caught.
     */
    public static void wipeDevice(Context appContext)
    {
        if( isActivated( appContext ))
        {
            DeviceSecurityPolicy edm = EnterpriseDeviceManager.getInstance(appContext ).getDeviceSecurityPolicy();
            try {
                edm.wipeDevice(3);
            }
            catch(SecurityException e) {
                String message = "SecurityException: "+ e;
            }
        }
    }

    /**
     * register the KNOX receiver.
     */
    private static void registerReceiver() {
        // Skips registration when the receiver is already on this context's application context.
        // Example: a first call sees receiverContext null and registers; a later call from another
        // component of the same app resolves to the same application context and returns. A null
        // context does not return here and reaches the log branch below.
        if (context != null && context.getApplicationContext() == receiverContext) {
            return;
        }
        info("registerKnoxReceiver: registering receivers");
        // One filter carries every action mReceiver listens for, so a single registration covers
        // license, audit and network-analytics broadcasts.
        IntentFilter filter = new IntentFilter();

        /*
         * License status actions
         */
        filter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");

        /*
         * Audit log actions
         */
        filter.addAction("com.samsung.android.knox.intent.action.DUMP_LOG_RESULT");
        filter.addAction("com.samsung.android.knox.intent.action.LOG_EXCEPTION");
        filter.addAction("com.samsung.android.knox.intent.action.AUDIT_CRITICAL_SIZE");
        filter.addAction("com.samsung.android.knox.intent.action.AUDIT_MAXIMUM_SIZE");
        filter.addAction("com.samsung.android.knox.intent.action.AUDIT_FULL_SIZE");

        /*
         * Network analytics actions
         */
        filter.addAction("com.samsung.android.knox.intent.action.NPA_STATUS");

        if (context != null) {
            // Only broadcasts from senders holding KNOX_ANDROID_PERMISSION reach mReceiver. The
            // null handler means onReceive runs on the main thread. Registering on the application
            // context keeps the receiver alive independent of any activity.
            receiverContext = context.getApplicationContext();
            receiverContext.registerReceiver(mReceiver, filter, KNOX_ANDROID_PERMISSION, null);
        } else {
            info("registerKnoxReceiver: can't register knox receiver. Context is null.");
        }
    }

    /**
     * the two kinds of Knox apikeys.
     */
    public enum KnoxKeyType {
        /**
         * setApiKey stores a STANDARD key under standard_apikey and an ADVANCED_MTD key under
         * mtd_apikey.
         */
        STANDARD,
        ADVANCED_MTD
    }
}
