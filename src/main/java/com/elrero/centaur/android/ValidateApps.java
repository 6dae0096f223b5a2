/*
 * Fails with the apps-in-both message when both the allowed and the disallowed app lists are
 * non-empty; any other combination, including both empty, passes.
 */
package com.elrero.centaur.android;

import android.content.Context;

class ValidateApps extends ValidationRule {

  public ValidateApps() {
    super();
  }

  @Override
  public ProfileValidation.STATE validate(final Context context, final VpnConfiguration config) {
    if (config.getAllowedAppList().size() > 0 && config.getDisallowedAppList().size() > 0) {
      resourceId = R.string.vr_error_apps_in_both;
      return ProfileValidation.STATE.VS_ERROR;
    }

    return ProfileValidation.STATE.VS_VALID;
  }
}
