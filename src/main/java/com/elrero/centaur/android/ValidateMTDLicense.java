/*
 * Fails with the no-license message when getMTDLicense is null or empty and passes otherwise.
 * errorText is left unchanged.
 */
package com.elrero.centaur.android;

import android.content.Context;

class ValidateMTDLicense extends ValidationRule {

  public ValidateMTDLicense() {
    super();
  }

  @Override
  public ProfileValidation.STATE validate(final Context context, final VpnConfiguration config) {

    if (config.getMTDLicense() == null || config.getMTDLicense().isEmpty()) {
      this.resourceId = R.string.vr_error_no_mtd;
      return ProfileValidation.STATE.VS_ERROR;
    }

    return ProfileValidation.STATE.VS_VALID;
  }
}
