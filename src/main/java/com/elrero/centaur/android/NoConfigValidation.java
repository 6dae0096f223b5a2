/*
 * Validation rule that fails with the vr_error_no_mtd message resource when AppConfigManager
 * reports no configuration, and passes otherwise.
 */
package com.elrero.centaur.android;

import android.content.Context;

class NoConfigValidation extends ValidationRule {

    public NoConfigValidation() {}

    @Override
    public ProfileValidation.STATE validate(Context rsrcCtx, VpnConfiguration vpnCfg) {
        if (!AppConfigManager.isConfigured()) {
            this.resourceId = R.string.vr_error_no_mtd;
            return ProfileValidation.STATE.VS_ERROR;
        }
        return ProfileValidation.STATE.VS_VALID;
    }
}
