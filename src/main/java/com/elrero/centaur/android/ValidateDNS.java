/*
 * Accepts every configuration: a missing or empty resolver list and a populated one both return
 * VS_VALID, and no message fields are set.
 */
package com.elrero.centaur.android;

import android.content.Context;

class ValidateDNS extends ValidationRule {

  public ValidateDNS() {
    super();
  }

  @Override
  public ProfileValidation.STATE validate(final Context context, final VpnConfiguration config) {

    if (config.getDNSResolverIPList() == null || config.getDNSResolverIPList().size() == 0) {
      return ProfileValidation.STATE.VS_VALID;
    }

    return ProfileValidation.STATE.VS_VALID;
  }
}
