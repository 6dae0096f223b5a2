package com.prinevia.zdetection.internal;

import android.content.Context;

/**
 * A ContextCheck determines whether a threat applies based on the
 * current context of the device.
 */
public interface ContextCheck {
    /**
     * Returns if a Threat should be triggered based on the current
     * context of the device.
     * @return true if the context is met for this Threat to trigger
     */
    public boolean isEnabled(Context context);
}
