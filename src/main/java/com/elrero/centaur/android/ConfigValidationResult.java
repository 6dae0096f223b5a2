/*
 * Carries a validation status code and the message to show for it from AppConfigManager to its
 * callers.
 */
package com.elrero.centaur.android;

import com.elrero.centaur.android.Constants.ValidationStatusCode;

public class ConfigValidationResult {

	private ValidationStatusCode validationStatusCode;
	private String displayMsg = "";
	
	
	String getDisplayMsg() {
		return displayMsg;
	}
	void setDisplayMsg(String displayMsg) {
		this.displayMsg = displayMsg;
	}
	ValidationStatusCode getValidationStatusCode() {
		return validationStatusCode;
	}
	void setValidationStatusCode(ValidationStatusCode validationStatusCode) {
		this.validationStatusCode = validationStatusCode;
	}
	
	
	/**
	 * Anything but PV_OK or PV_OK_WARNING counts as an error, including a status that was never
	 * set (null).
	 */
	public boolean isError() {
		return this.validationStatusCode != ValidationStatusCode.PV_OK &&
				this.validationStatusCode != ValidationStatusCode.PV_OK_WARNING;
	}
}
