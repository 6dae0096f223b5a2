/*
 * Builds a VpnConfiguration from the managed app restrictions returned by RestrictionsManager, and
 * falls back to a copy saved earlier under the "AndroidEnterprise" VPN profile when no
 * restrictions are set. Legacy restriction keys are renamed before the bundle goes to the
 * inherited parseConfiguration. After a non-null parse, the saved copy is written or removed
 * according to the save flags. The manifest restriction check runs before the managed values are
 * read, so a package without declared restrictions fails even when a saved copy exists.
 */
package com.elrero.centaur.android;

import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.elrero.common.MiLog;
import com.elrero.common.utils.StringUtils;

import java.util.List;

/**
 *  AFW configuration obtained from the device's Restrictions Manager
 */
public final class ConfigurationParserAFW  extends ConfigurationParser
{

    @Override
    public VpnConfiguration getConfiguration(Context context) throws ConfigurationException {

        MiLog.d("ConfigurationParser", "AFW config parser");
        reset();

        // The context must be the GlobalState application object; any other Context fails this
        // cast before anything is read.
        GlobalState gs = (GlobalState) context;
        Bundle saved = null;
        VpnProfile prof = AppConfigManager.loadVPNProfile(context, "AndroidEnterprise");
        // A saved profile counts only when it has config and is not flagged inKnox. If conversion
        // fails, the error is reported and saved stays null, so the code behaves as if nothing
        // were saved.
        if (prof != null && prof.config != null && !prof.inKnox) {
            try {
                saved = json2Bundle(prof.config);
                MiLog.i("ConfigurationParser", "Loaded AFW saved configuration: " + prof.config);
            } catch (ConfigurationException e) {
                MiLog.reportException("ConfigurationParser", e);
            }
        }

        Bundle appRestrictions;

        RestrictionsManager mRestrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);

        String mPackageName;
        try {
            // The package name is looked up through PackageManager, and a lookup failure is mapped
            // to PV_ERR_INTERNAL_1.
            mPackageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_INTERNAL_1, mValidationErrorMsg);
        }

        List<RestrictionEntry> mAppRestrictions = mRestrictionsManager.getManifestRestrictions(mPackageName);
        // A null or empty list of manifest-declared restrictions gives PV_ERR_INTERNAL_2 with an
        // empty message.
        if (mAppRestrictions == null || mAppRestrictions.size() == 0) {
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_INTERNAL_2, "");
        }

        // get restrictions provided by managing app
        // If they exist we should have all the keys
        RestrictionsManager rm = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        // A null or empty bundle here means no managed values are set, and that selects the
        // saved-copy branch below.
        appRestrictions = rm.getApplicationRestrictions();

        if (appRestrictions != null && appRestrictions.size() != 0) {
            // ---- correct legacy key names to the current ones
            correctKeyNames( appRestrictions );
        // If EMM specified configuration parameters use them
        } else {
            // With neither managed values nor a saved copy, user prefs are loaded and the install
            // package name is recorded in the global VPN config before PV_ERR_WRONG_PROFILE is
            // thrown.
            if (saved == null || saved.size() == 0) {
                gs.loadUserPrefs();
                gs.getVpnConfig().setInstallVersion(GlobalState.getInstallPackageName());
                throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_WRONG_PROFILE, mValidationErrorMsg);
            } else {
                MiLog.w("ConfigurationParser", "Using saved AFW configuration");
                // appRestrictions now refers to the same object as saved, and the reference check
                // below relies on this so the saved copy is not written back.
                appRestrictions = saved;
            }
        }
        // The result may be null, and then the save, remove and device-owner steps are all
        // skipped.
        VpnConfiguration c = parseConfiguration(context, appRestrictions);

        // If either save flag is true and the values came from the manager, they are stored as
        // JSON under this process's uid. If both flags are false and a saved copy was loaded, it
        // is deleted. When the parse came from the saved copy with a flag set, nothing changes.
        if (c != null) {
            // we have configuration. Save it if we are asked to do so
            if ((c.getSaveAfwConfiguration() || GlobalState.saveAfwConfiguration) && appRestrictions != saved) {
                // store new configuration
                AppConfigManager.saveVPNProfile(context, "AndroidEnterprise", bundle2Json(appRestrictions), android.os.Process.myUid());
                MiLog.i("ConfigurationParser", "Saved AFW configuration");
            } else if (!c.getSaveAfwConfiguration() && !GlobalState.saveAfwConfiguration && saved != null) {
                // remove old configuration
                AppConfigManager.remvVPNProfile(context, "AndroidEnterprise");
                MiLog.i("ConfigurationParser", "Removed AFW configuration");
            }

            // The owner defaults to "com.elrero.emm" only when the parsed value is empty and the
            // user handle's hash code is 0.
            if( StringUtils.isEmpty(c.getEMMDeviceOwner())
                && android.os.Process.myUserHandle().hashCode() == 0 ) {
                // running as the primary user
                c.setEMMDeviceOwner("com.elrero.emm");
            }
        }
        return c;

    } // end of AFW configurator


    // Renames legacy restriction keys to their current names
    private void correctKeyNames( Bundle appRestrictions )
    {
        // sentry -> service
        if( appRestrictions.containsKey("SentryService")) {
            // Each legacy key is copied to its current name and then removed, so a value already
            // under the current name is overwritten by the legacy one.
            appRestrictions.putString("Service", appRestrictions.getString("SentryService"));
            appRestrictions.remove("SentryService");
        }

        if( appRestrictions.containsKey("SentryPort")) {
            // Port may arrive as a String or an Integer and keeps that type. A value of any other
            // type is dropped, because the legacy key is removed either way.
            Object port = appRestrictions.get("SentryPort");
            if( port instanceof String ) {
                appRestrictions.putString("Port", (String) port);
            } else if( port instanceof Integer ) {
                appRestrictions.putInt("Port",(Integer)port);

            }
            appRestrictions.remove("SentryPort");
        }


        if( appRestrictions.containsKey("SentryCertificate")) {
            appRestrictions.putString("ServerCertificate", appRestrictions.getString("SentryCertificate"));
            appRestrictions.remove("SentryCertificate");
        }

        if( appRestrictions.containsKey("SplitDNSDeviceIP")) {
            // SplitDNSDeviceIP is carried over under the InternalDebugOptions key.
            appRestrictions.putString("InternalDebugOptions", appRestrictions.getString("SplitDNSDeviceIP"));
            appRestrictions.remove("SplitDNSDeviceIP");
        }
    }


} // end of AFW parser
