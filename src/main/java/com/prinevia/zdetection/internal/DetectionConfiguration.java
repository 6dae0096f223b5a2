package com.prinevia.zdetection.internal;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.prinevia.zdetection.api.v1.Threat;

import java.util.List;

/**
 * Hooks through which the host app shapes detection: the notifications it shows, whether auto
 * login is attempted, the device id and the certificates trusted for the cloud connection.
 */
public abstract class DetectionConfiguration {

    public abstract Notification createRunningNotification(Context context);

    public abstract Notification createThreatNotification(Context context, Threat threat);

    public abstract Notification createPermissionNotification(Context context, Intent requiredIntent, List<String> permissions);

    public abstract boolean shouldAttemptAutoLogin();

    public abstract Intent getJustificationIntent(Context context);

    public abstract String getDeviceId(Context context);

    /**
     * @return the trusted CA certificates as concatenated PEM blocks.
     */
    public abstract String getSupportedCertificates();
}
