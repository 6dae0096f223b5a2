/*
 * Handles the enable-device-admin event by calling enableDeviceAdmin() on the callback registered
 * with ZDetectionInternal. This happens only when KnoxManager.isKnoxDevice() is true.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.EventHandler;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zips.internal.ZipsInternal;

public class EnableDeviceAdmin implements EventHandler
{
    @Override
    public ZipsInternal.zips_event_names getEventName()
    {
        return ZipsInternal.zips_event_names.EVENT_ENABLE_DEVICE_ADMIN;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent zipsEvent, String s)
    {
        // The event is dropped without any log when the device check fails or no callback is
        // registered; the null test keeps the second getDeviceAdminCallback() call from being made
        // on a missing callback.
        if (KnoxManager.isKnoxDevice() && ZDetectionInternal.getDeviceAdminCallback() != null) {
            ZDetectionInternal.getDeviceAdminCallback().enableDeviceAdmin();
        }
    }
}
