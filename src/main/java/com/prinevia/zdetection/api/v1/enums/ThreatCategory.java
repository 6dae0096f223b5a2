package com.prinevia.zdetection.api.v1.enums;

import android.content.Context;

import com.prinevia.zdetection.R;

public enum ThreatCategory {

    UNSUPPORTED,

    UNKNOWN,

    DEVICE,

    NETWORK,

    APPLICATION,
    ;

    /**
     * Retrieve the string resource for this category.
     *
     * @param ctx the application context.
     * @return the localized string, or the name if no context is given.
     */
    public String getLocalizedString(Context ctx) {
        // Without a context the raw constant name is returned, for example "NETWORK".
        if(null == ctx) {
            return name();
        }else{
            if (this == ThreatCategory.NETWORK) {
                return ctx.getString(R.string.threat_type_network);
            } else if (this == ThreatCategory.DEVICE || this == ThreatCategory.APPLICATION ) {
                return ctx.getString(R.string.threat_type_host);
            }else{
                return ctx.getString(R.string.threat_type_unknown);
            }
        }
    }
}
