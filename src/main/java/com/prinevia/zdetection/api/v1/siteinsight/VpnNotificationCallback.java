package com.prinevia.zdetection.api.v1.siteinsight;

import android.app.Notification;
import android.content.Context;

/**
 * Supplies the foreground notification of the local VPN service when it starts.
 */
public interface VpnNotificationCallback {
    Notification onVpnNotificationRequired(Context context);
}
