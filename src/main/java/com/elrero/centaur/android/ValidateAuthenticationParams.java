/*
 * Requires four identity fields in a fixed order: AuthName, ConfigUUID, DeviceUUID and then the
 * client certificate alias. The first one that is null or empty sets the missing-parameter
 * message, puts that field's label in errorText and fails, so only one missing field is reported
 * per run. The rule returns VS_VALID only when all four are present.
 */
package com.elrero.centaur.android;

import android.content.Context;

class ValidateAuthenticationParams extends ValidationRule {

  public ValidateAuthenticationParams() {
    super();
  }

  @Override
  public ProfileValidation.STATE validate(final Context context, final VpnConfiguration config) {
    if (config.getAuthName() == null || config.getAuthName().isEmpty()) {
      this.resourceId = R.string.vr_error_missing_param;
      this.errorText = "AuthName";
      return ProfileValidation.STATE.VS_ERROR;
    }

    if (config.getConfigUUID() == null || config.getConfigUUID().isEmpty()) {
      this.resourceId = R.string.vr_error_missing_param;
      this.errorText = "ConfigUUID";
      return ProfileValidation.STATE.VS_ERROR;
    }

    if (config.getDeviceUUID() == null || config.getDeviceUUID().isEmpty()) {
      this.resourceId = R.string.vr_error_missing_param;
      this.errorText = "DeviceUUID";
      return ProfileValidation.STATE.VS_ERROR;
    }

    if (config.getClientCertificateCN() == null || config.getClientCertificateCN().isEmpty()) {
      this.resourceId = R.string.vr_error_missing_param;
      this.errorText = "Client Certificate Alias";
      return ProfileValidation.STATE.VS_ERROR;
    }

    return ProfileValidation.STATE.VS_VALID;
  }
}
