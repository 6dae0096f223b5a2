/*
 * Holds process-wide tunnel settings in static fields and turns a managed configuration into a
 * validated result. processConfiguration tries configuration parsers in order and stores the first
 * configuration read in GlobalState. It then prepares that configuration and hands it to
 * validateConfig, whose ProfileValidation outcome becomes a status code and display text that are
 * also reported back through the parser. The mode, type, environment, domain and prefix fields are
 * written through the setters and read through the is/get methods. Per-user profiles live in
 * SharedPreferences files named "PF-" plus the user name, keyed by a "config" entry.
 */
package com.elrero.centaur.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrero.centaur.android.ConfigurationParser.ConfigurationException;
import com.elrero.centaur.android.ConfigurationParserFactory.CfgParserType;
import com.elrero.centaur.android.Constants.ValidationStatusCode;
import com.elrero.centaur.android.ProfileValidation.STATE;
import com.elrero.common.MiLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppConfigManager {

	public enum ACMTYPE {
		ACM_UNKNOWN ("unknown"),
		ACM_AFW ("AndroidEnterprise"),
		ACM_NATIVE ("Native"),
		ACM_KNOX ("KNOX"),
		ACM_DEVICE_OWNER ("DeviceOwner"),
		ACM_DEVICE_PROFILE ("DeviceOwner+AE");

		private String name;

		ACMTYPE(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public enum TUNNELTYPE {
		TT_UNKNOWN("Unknown"),
		TT_SENTRY("Sentry"),
		TT_ACCESS("Access"),
		TT_ACCESS_SENTRY("Access,Sentry"),
		TT_SENTRY_SENTRY("Sentry,Sentry");

		private String name;

		TUNNELTYPE(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}
	
	public enum TUNNELMODE {
		TM_UNKNOWN("Unknown"),
		TM_VPN("VPN only"),
		TM_MTD("MTD only"),
		TM_VPN_MTD("VPN + MTD");

		private String name;

		TUNNELMODE(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}
	
	private static final String TAG = "AppConfigManager";

	/**
	 * Built by validateConfig from ProfileValidation errors plus any parsing errors, and appended
	 * to the display message.
	 */
	private static String mValidationErrorMsg = "";       // errors that prevent from using the service
	private static String mValidationWarningMsg = "";		 // just warnings about non-working restrictions

	private static ACMTYPE mCurrentEnvironment = ACMTYPE.ACM_UNKNOWN;			// KNOX, KNOX2 mode, AfW.
	private static TUNNELTYPE mTunnelType = TUNNELTYPE.TT_UNKNOWN;				// Forwarding type, the way to EMM Server & Access
	private static TUNNELMODE mTunnelMode = TUNNELMODE.TM_VPN;					// VPN by default
	/**
	 * Kept apart from mTunnelMode and not cleared by reset; the debug getter and setter read and
	 * write it as the ints 0 to 3.
	 */
	private static TUNNELMODE mDebugTunnelMode = TUNNELMODE.TM_UNKNOWN;
	private static String accessDomain = "";                    // config about access of this device
	private static String emmPrefix = "";						// config about emm prefix value


	private AppConfigManager() {}

	/**
	 * Restores defaults for every static field except mDebugTunnelMode; the mode returns to
	 * TM_VPN, not TM_UNKNOWN.
	 */
	public static void reset() {
		mCurrentEnvironment = ACMTYPE.ACM_UNKNOWN;
		mTunnelType = TUNNELTYPE.TT_UNKNOWN;
		mTunnelMode = TUNNELMODE.TM_VPN;
		accessDomain = "";
		emmPrefix = "";
		mValidationErrorMsg = "";
		mValidationWarningMsg = "";
	}
	
	public static boolean isMTDOnly() {
		return mTunnelMode == TUNNELMODE.TM_MTD;
	}

	public static boolean isMTDVPN() {
		return mTunnelMode == TUNNELMODE.TM_VPN_MTD;
	}
	
	public static boolean isVPN() {
		return mTunnelMode == TUNNELMODE.TM_VPN ||
				mTunnelMode == TUNNELMODE.TM_VPN_MTD;
	}

	/**
	 * False only once TM_UNKNOWN has been set, since the default and reset both give TM_VPN.
	 */
	public static boolean isConfigured() {
		return mTunnelMode != TUNNELMODE.TM_UNKNOWN;
	}
	
	public static boolean isVPNOnly() {
		return mTunnelMode == TUNNELMODE.TM_VPN;
	}

	public static boolean isMTD() {
		return getTunnelMode() == TUNNELMODE.TM_MTD || getTunnelMode() == TUNNELMODE.TM_VPN_MTD;
	}

    public static ACMTYPE getCurrentEnvironment() {
		return mCurrentEnvironment;
	}

	public static void setCurrentEnvironment(ACMTYPE val) {
		mCurrentEnvironment = val;
	}
	
	public static String getAccessDomain() {
		return accessDomain;
	}

	public static void setAccessDomain(String value) {
		accessDomain = value;	
	}

	public static String getEmmPrefix() {
		return emmPrefix;
	}

	public static void setEmmPrefix(String val) {
		emmPrefix = val;
	}

	public static ConfigValidationResult processConfiguration (Context ctx, CfgParserType type) {
		ConfigurationParser cp;
		VpnConfiguration cfg = null;
		List<CfgParserType> enumSet = new ArrayList<CfgParserType>();
		
		// one specific source only
		if(type != CfgParserType.NONE) {
			enumSet.add(type);
		}
		else {
			// With type NONE the order is FILE (left out of release packages), KNOX, AFW, JSON;
			// the first parser whose getConfiguration does not throw wins.
			if(!GlobalState.isReleasePackage()) {
				enumSet.add(CfgParserType.FILE);
			}
			enumSet.add(CfgParserType.KNOX);
			enumSet.add(CfgParserType.AFW);
			enumSet.add(CfgParserType.JSON);
		}
		
		cp = null;
		for (CfgParserType element : enumSet) {
			try {
				cp = ConfigurationParserFactory.getParser(element);
				cfg = cp.getConfiguration(ctx);
				break; // cfg read
			} catch (ConfigurationException ex) {
				MiLog.d(TAG, "config parser exception code : " + ex.validationStatusCode + " - " + ex.validationErrorMsg);
				// A throwing parser is only logged, so later sources still get a chance.
				continue;
			}
		}
		
		// Nothing found by any parser
		if (cfg == null) {
			// Either every parser threw, or the first one that did not throw returned null.
			ConfigValidationResult res = new ConfigValidationResult();
			res.setValidationStatusCode(ValidationStatusCode.PV_ERR_NOT_FOUND);
			res.setDisplayMsg("Configuration not received from EMM client");
			return res;						
		}
		
		// Found config, save and process as necessary
		((GlobalState)ctx).setVpnConfig(cfg);

		// The configuration is stored before this check, so a deleted one still replaces the
		// previous one in GlobalState; ctx must be the GlobalState instance for these casts.
		if (cfg.isDeleted()) {
			ConfigValidationResult res = new ConfigValidationResult();
			MiLog.i(TAG, "EMM client has removed Tunnel configuration");
			res.setValidationStatusCode(ValidationStatusCode.PV_DELETED);
			res.setDisplayMsg("EMM client has removed Tunnel configuration");
			return res;						
		}

		((GlobalState)ctx).applyDebugLevel();

		((GlobalState)ctx).getVpnConfig().setInstallVersion(GlobalState.getInstallPackageName());

		((GlobalState)ctx).loadUserPrefs();

		// Validate config and report
		ConfigValidationResult rs = validateConfig (ctx);
		// validateConfig reads the configuration stored in GlobalState, so storing it, the debug
		// level, the install version and the user prefs come first; cp here is the parser that
		// produced cfg.
		if (cp != null) {
			cp.reportConfigStatusToSender(ctx, rs.isError(), rs.getDisplayMsg());
		}

		return rs;
	}

	public static ConfigValidationResult validateConfig (Context ctx) {
		GlobalState globalState = (GlobalState) ctx;
		ValidationStatusCode statusCode;
		ConfigValidationResult rc = new ConfigValidationResult ();
		// Cleared first so a warning from an earlier validation never outlives this run.
		GlobalState.warningConfigurationMessage = "";

		ProfileValidation ca = new ProfileValidation(ctx, globalState.getVpnConfig());
		try {
			// get() blocks the caller until ProfileValidation has finished.
			ca.execute().get();

			if(ca.validationSuccess == STATE.VS_ERROR) { // this is one of critical errors
				statusCode = ValidationStatusCode.PV_ERR_INVALID;
			}
			else { // this is potentially recoverable situation such as ignored values and so on
				// Any state other than VS_ERROR starts as PV_OK_WARNING; VS_VALID is upgraded to
				// PV_OK below.
				statusCode = ValidationStatusCode.PV_OK_WARNING;
			}
		} catch (InterruptedException ex1) {
			MiLog.e(TAG, "Cannot validate :" + ex1.getMessage());
			statusCode = ValidationStatusCode.PV_ERR_INTERNAL_3;
		}
		catch (ExecutionException ex3) {
			MiLog.e(TAG, "Cannot validate :" + ex3.getMessage());
			statusCode = ValidationStatusCode.PV_ERR_INTERNAL_3;
		} // end try

		// Runs after the catch blocks too, so VS_VALID gives PV_OK even if get() threw.
		if(ca.validationSuccess == STATE.VS_VALID) {
			statusCode = ValidationStatusCode.PV_OK;
		}

		// Capture stays on only when the configuration's allow-capture flag is Boolean TRUE; null
		// or false switch it off.
		if (GlobalState.isTrafficCaptureOn() && 
				(globalState.getVpnConfig().getAllowCapture() == null || 
				globalState.getVpnConfig().getAllowCapture() == false)) {
			GlobalState.setTrafficCaptureOn(false);
		}

		// return messages (if any)
		mValidationWarningMsg = ca.sbOutcomeWarningMessage.toString();
		mValidationErrorMsg = ca.sbOutcomeErrorMessage.toString();

		// if found some parsing errors
		if (globalState.getVpnConfig().getParsingError().length() > 0) {
			mValidationErrorMsg += "\n" + ctx.getString(R.string.vr_error_parsing_ui_message) + ":\n";
			mValidationErrorMsg += globalState.getVpnConfig().getParsingError();
		}
		
		rc.setValidationStatusCode(statusCode);
		// The display text is the status string, followed by a newline and the collected errors if
		// there are any.
		String dmsg =  ctx.getString(AppConfigManager.getStatusString(statusCode));
		if (mValidationErrorMsg.length() > 0) {
			dmsg += "\n" + mValidationErrorMsg;
		}
		rc.setDisplayMsg(dmsg);
		
		mValidationWarningMsg = mValidationWarningMsg.trim();
		// Trimmed first, so whitespace-only warnings leave the global message empty.
		if (mValidationWarningMsg.length() > 0) {
			GlobalState.warningConfigurationMessage = "\n" + 
				ctx.getString(R.string.ok_cfg_warning) + " :\n" + mValidationWarningMsg; 
		}
					
		return rc;
	}

	/**
	 * @param status : status code of the Enum ValidationStatusCode 
	 * @return : id of the string corresponding to the case of ValidationStatusCode
	 */
	public static int getStatusString(ValidationStatusCode status) {
		// PV_OK and PV_OK_WARNING share the same text; codes without a case, such as
		// PV_ERR_NOT_FOUND or PV_ERR_INTERNAL_3, fall through to the generic error_cfg.
		int stringId = R.string.ok_cfg;
		switch(status) {
		  case PV_OK: // ignore common case fall-through of warn and ok
		  case PV_OK_WARNING:
			  stringId = R.string.ok_cfg;
			  break;
		  case PV_ERR_INTERNAL_1:
			  stringId = R.string.error_cfg_package;
			  break;
		  case PV_ERR_INTERNAL_2:
			  stringId = R.string.error_cfg_manifest;
			  break;
		  case PV_ERR_WRONG_PROFILE:
			  stringId = R.string.error_cfg_restrictions;
			  break;
		  case PV_ERR_INVALID:
			  stringId = R.string.error_cfg_validation;
			  break;
		  case PV_DELETED:
			  stringId = R.string.error_cfg_deleted;
			  break;
		  default:
			  stringId = R.string.error_cfg;
			  break;
		}
		
		return stringId;
	}
	
	public static TUNNELMODE getTunnelMode() {
		return mTunnelMode;
	}

	public static void setTunnelMode(TUNNELMODE val) {
		MiLog.i(TAG, "set tunnel mode '" + val + "'");
		mTunnelMode = val;
	}

	public static int getDebugTunnelMode() {
		// Maps the debug mode to an int: 0 unknown, 1 MTD, 2 VPN, 3 VPN plus MTD;
		// setDebugTunnelMode(int) applies the inverse.
		switch(mDebugTunnelMode) {
		case TM_MTD:
			return 1;
		case TM_VPN:
			return 2;
		case TM_VPN_MTD:
			return 3;
		case TM_UNKNOWN:
		default:
			return 0;
		}
	}

	public static void setDebugTunnelMode(int val) {
		// Any value outside 1 to 3, e.g. 5, becomes TM_UNKNOWN, so getDebugTunnelMode then returns
		// 0.
		switch (val) {
		case 2: // vpn
			mDebugTunnelMode = TUNNELMODE.TM_VPN;
			break;
		case 1:
			mDebugTunnelMode = TUNNELMODE.TM_MTD;
			break;
		case 3:
			mDebugTunnelMode = TUNNELMODE.TM_VPN_MTD;
			break;
		case 0:
		default:
			mDebugTunnelMode = TUNNELMODE.TM_UNKNOWN;
			break;
		}
	}

	public static void setDebugTunnelMode(TUNNELMODE val) {
		mDebugTunnelMode = val;
	}
	
	public static TUNNELTYPE getTunnelType() {
		return mTunnelType;
	}

	public static void setTunnelType(TUNNELTYPE val) {
		mTunnelType = val;
	}

	public static void saveVPNProfile(Context ctx, String userName, JSONObject config, int tag) {
		MiLog.d(TAG, "saveVPNProfile " + userName + " from " + tag);
		String pname = "PF-" + userName;
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences shfPreferences = ctx.getSharedPreferences(pname, 0);
		VpnProfile profile;
        // An existing profile keeps its other stored fields and only gets the new config; if the
        // stored data cannot be imported, a fresh profile built from config is written over it.
        if (shfPreferences.contains("config")) {
            // we first grab all the other profile json fields from the stored profile,
            // and then add the new config
            try {
                profile = new VpnProfile();
                profile.importFrom(shfPreferences);
                profile.config = config;
            } catch (JSONException e) {
                profile = new VpnProfile(config);
            }
        } else {
            profile = new VpnProfile(config);
        }
		// Only the tag value 1000 marks the profile as in KNOX.
		profile.inKnox = tag == 1000;
		profile.exportTo(shfPreferences);
	}

	/**
	 * Returns null when the user has no stored "config" entry or the stored profile fails to
	 * import.
	 */
	public static VpnProfile loadVPNProfile(Context ctx, String userName) {
		VpnProfile profile = null;
		MiLog.d(TAG, " loadVPNProfile: " + userName);
		SharedPreferences shfPreferences = ctx.getSharedPreferences("PF-" + userName, 0);
		if (shfPreferences.contains("config")) {
			MiLog.d(TAG, "Has the profile " + userName + " in preferences, loading...");
            try {
				profile = new VpnProfile();
				profile.importFrom(shfPreferences);
			} catch (JSONException ex) {
				String ms = "JSON exception in loadVPNProfile " + userName;
				MiLog.e(TAG, ms);          
				MiLog.reportException(TAG, ex);
				// something irredeemable in the preferences: clear them
				shfPreferences.edit().clear().apply();
				profile = null;
			}
		}
		return (profile);
	}

	public static void remvVPNProfile(Context ctx, String userName) {
		MiLog.d(TAG, " remvVPNProfile: " + userName);
		SharedPreferences shfPreferences = ctx.getSharedPreferences("PF-" + userName, 0);
		// apply() writes asynchronously; files without a "config" entry are left untouched.
		if (shfPreferences.contains("config")) {
			shfPreferences.edit().clear().apply();
		}
	}

	
}
