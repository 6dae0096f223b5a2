package com.elrero.centaur.android;

import android.content.Context;
import android.os.AsyncTask;

import com.elrero.common.MiLog;

import java.util.ArrayList;

/**
 * Vpn Profile Validator
 *
 * Runs the VPN and MTD validation rule sets against a configuration,
 * collects their error and warning messages and derives the tunnel mode.
 */

public class ProfileValidation extends AsyncTask<Void, Void, Void> {
	public static final String TAG 			= "MIVpnValidation";
	public static boolean deepValidation 	= true;

	/**
	 * Success of each profile validation step.
	 */
	public enum STATE { VS_UNKNOWN, VS_VALID, VS_VALID_WARNING, VS_ERROR};

	/**
	 * Rules run in list order, which is also the order of their messages.
	 */
	public ArrayList<ValidationRule> rulesVpnList = new ArrayList<>();
	public ArrayList<ValidationRule> rulesMtdList = new ArrayList<>();

	// Resource to get localize message
	Context rsrCtx;
	// VpnConfig to validate
	VpnConfiguration vpnCfg;

	// Messages accumulated from broken rules into a single string
	public StringBuilder 				sbOutcomeErrorMessage   = new StringBuilder();
	public StringBuilder 				sbOutcomeWarningMessage  = new StringBuilder();

	// Result of the validation
	public STATE 						validationSuccess = STATE.VS_UNKNOWN;
	/**
	 * Stays TM_UNKNOWN until validate has run.
	 */
	public AppConfigManager.TUNNELMODE 	tunnelMode = AppConfigManager.TUNNELMODE.TM_UNKNOWN;

	public ProfileValidation (Context rsrcCtx, VpnConfiguration vpn) {
		rsrCtx 		= rsrcCtx;
		vpnCfg 		= vpn;

		/*
			Add necessary validation rules
		*/
		rulesVpnList.add(new ValidateServer());
		rulesVpnList.add(new ValidateAuthenticationParams());
		rulesVpnList.add(new ValidateCertificates());
		rulesVpnList.add(new ValidateDNS());
		rulesVpnList.add(new ValidateRoute());
		rulesVpnList.add(new ValidateApps());
		rulesMtdList.add(new ValidateMTDLicense());
		rulesMtdList.add(new NoConfigValidation());
	}

	/**
	 * Validate the VPN and MTD rule sets and returns the aggregated result
	 * Both sets VS_ERROR	-> VS_ERROR, unknown tunnel mode
	 * Neither set VS_ERROR	-> VS_VALID or VS_VALID_WARNING, VPN and MTD mode
	 * Otherwise			-> result of the set that did not fail, its mode
	 * A configuration that failed to parse is VS_ERROR whatever the sets give.
	 *
	 * @return STATE
	 */
	public STATE validate () {
		STATE w1, w2, vstatus = vpnCfg.isParsingError() ? STATE.VS_ERROR : STATE.VS_VALID;

		MiLog.d(TAG, "validating VPN configuration, rules=" + rulesVpnList.size());
		// Both sets always run, so error and warning texts from both are collected. The builders
		// are never cleared, so a second validate call appends to them again.
		w1 = validateRules(rulesVpnList);
		MiLog.d(TAG, "validating MTD configuration, rules=" + rulesMtdList.size());
		w2 = validateRules(rulesMtdList);
		validationSuccess = vstatus;
		if ((w1 == STATE.VS_ERROR) && (w2 == STATE.VS_ERROR)) {
			validationSuccess = STATE.VS_ERROR;
			tunnelMode = AppConfigManager.TUNNELMODE.TM_UNKNOWN;
		} else if ((w1 != STATE.VS_ERROR) && (w2 != STATE.VS_ERROR)) {
				// Here both results are VS_VALID or VS_VALID_WARNING, so VS_VALID only when both
				// are VS_VALID. Any warning yields VS_VALID_WARNING.
				validationSuccess =
						((w1 == w2) && (w1 != STATE.VS_VALID_WARNING)) ? STATE.VS_VALID : STATE.VS_VALID_WARNING;
				tunnelMode = AppConfigManager.TUNNELMODE.TM_VPN_MTD;
		} else if (w1 != STATE.VS_ERROR) {
				validationSuccess = w1;
				tunnelMode = AppConfigManager.TUNNELMODE.TM_VPN;
		} else if (w2 != STATE.VS_ERROR) {
			validationSuccess = w2;
			tunnelMode = AppConfigManager.TUNNELMODE.TM_MTD;
		}
		if (vstatus == STATE.VS_ERROR) {
			validationSuccess = STATE.VS_ERROR;
		}

		MiLog.d(TAG, "config valid=" + validationSuccess + " mode=" + tunnelMode);
		return validationSuccess;
	}

	/**
	 * Every rule runs even after one fails, so all messages are gathered. The result is the worst
	 * outcome seen: VS_ERROR over VS_VALID_WARNING over VS_VALID.
	 */
	private STATE validateRules(ArrayList<ValidationRule> rules) {
		STATE ret = STATE.VS_VALID;
		for (ValidationRule currentRule : rules) {
			STATE res;
			MiLog.d(TAG,"rule:" + currentRule.getClass().getName());
			if ((res = currentRule.validate(rsrCtx, vpnCfg)) !=
					STATE.VS_VALID) {
				if (res == STATE.VS_ERROR) {
					MiLog.e(TAG, "rule failed : " + currentRule.getClass().getSimpleName());
					if (ret != STATE.VS_ERROR) {
						ret = STATE.VS_ERROR;
					}
					// Entries are prefixed "- " and separated by a blank line.
					if (sbOutcomeErrorMessage.length() > 0) {
						sbOutcomeErrorMessage.append("\n\n");
					}
					sbOutcomeErrorMessage.append("- ");
					// With a resource id, the rule's text fills the localized format string.
					// Otherwise the raw text is used.
					if (currentRule.getMessageResourceId() > 0) {
						sbOutcomeErrorMessage.append(String.format(rsrCtx.getString(
								currentRule.getMessageResourceId()),
								currentRule.getErrorText()));
					} else {
						sbOutcomeErrorMessage.append(currentRule.getErrorText());
					}
				} else if (res == STATE.VS_VALID_WARNING) {
					MiLog.i(TAG, "rule succeeded with warning : " +
							currentRule.getClass().getSimpleName());
					if (ret == STATE.VS_VALID) {
						ret = STATE.VS_VALID_WARNING;
					}
					if (sbOutcomeWarningMessage.length() > 0) {
						sbOutcomeWarningMessage.append("\n\n");
					}
					sbOutcomeWarningMessage.append("- ");
					if (currentRule.getMessageResourceId() > 0) {
						sbOutcomeWarningMessage.append(String.format(rsrCtx.getString(
								currentRule.getMessageResourceId()),
								currentRule.getWarningText()));
					} else {
						sbOutcomeWarningMessage.append(currentRule.getWarningText());
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Runs validation off the UI thread. Callers read the outcome from the public fields.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		validate();
		return null;
	}

	@SuppressWarnings("EmptyMethod")
	protected Void onPostExecute() {
		MiLog.d(TAG, "validation done");
		return null;
	}
}
