/*
 * Requires a server name, a positive port and a service name. When tunnel tags exist they are
 * checked in each tagged sub-configuration, otherwise in the configuration itself. The first
 * missing value fails, with a tag-prefixed label such as "t1 Port".
 */
package com.elrero.centaur.android;

import android.content.Context;

class ValidateServer extends ValidationRule {

  public ValidateServer() {
    super();
  }

  @Override
  public ProfileValidation.STATE validate(final Context context, final VpnConfiguration config) {
    return validate(context, config, VpnConfiguration.TAG_GLOBAL);
  }

  private ProfileValidation.STATE validate(final Context context, final VpnConfiguration config,
      Object tunnelTag) {
    if (tunnelTag == VpnConfiguration.TAG_GLOBAL && !config.getTunnelTags().isEmpty()) {
      ProfileValidation.STATE result = ProfileValidation.STATE.VS_VALID;
      for (Object tag : config.getTunnelTags()) {
        // Each result overwrites the one before. Since this rule returns only VS_VALID or
        // VS_ERROR, the loop yields the first error or else VS_VALID.
        result = validate(context, config.getTaggedConfiguration(tag), tag);
        if (ProfileValidation.STATE.VS_ERROR == result) {
          return result;
        }
      }
      return result;
    }

    if (config.getServer() == null || config.getServer().length() == 0) {
      this.resourceId = R.string.vr_error_missing_param;
      this.errorText = tunnelTag + " FQDN";
      return ProfileValidation.STATE.VS_ERROR;
    }

    // The null check comes first, so a null, 0 or negative port fails rather than throwing.
    if (config.getPort() == null || config.getPort() <= 0) {
      this.resourceId = R.string.vr_error_missing_param;
      this.errorText = tunnelTag + " Port";
      return ProfileValidation.STATE.VS_ERROR;
    }

    if (config.getService() == null || config.getService().isEmpty()) {
      this.resourceId = R.string.vr_error_missing_param;
      this.errorText = tunnelTag + " Service";
      return ProfileValidation.STATE.VS_ERROR;
    }

    return ProfileValidation.STATE.VS_VALID;
  }
}
