package com.prinevia.zdetection.api.v1;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.prinevia.zdetection.internal.DetectionConfiguration;
import com.prinevia.zdetection.internal.StandardDetectionConfiguration;

import java.util.List;

/**
 * Detection configuration that shows no notifications of its own and
 * delegates device id and certificate lookup to the standard configuration.
 */
public class ZiapDetectionConfiguration extends DetectionConfiguration {
    /**
     * Created once per instance; device id and certificate lookups below are delegated to this
     * standard configuration.
     */
    private final DetectionConfiguration configuration;

    public ZiapDetectionConfiguration(){
        configuration = new StandardDetectionConfiguration();
    }

    /*
     * Notification configuration
     * All notification factories return null, so no notifications are created here.
     */

    /**
     * Running notification.
     *
     * @return always null
     */
    @Override
    public Notification createRunningNotification(final Context applicationContext) {
        return null;
    }

    /**
     * Threat notification.
     *
     * @return always null
     */
    @Override
    public Notification createThreatNotification(final Context applicationContext, final Threat threat) {
        return null;
    }

    /**
     * Permission notification for the permissions detection requires.
     *
     * @param applicationContext the actual context of the application.
     * @param requiredIntent     an Intent required to start an Activity that shows a button
     *                           to enable the missing permission in the android system.
     * @param permissions        to be displayed in the notification.
     * @return always null
     */
    @Override
    public Notification createPermissionNotification(final Context applicationContext, final Intent requiredIntent, final List<String> permissions) {
        return null;
    }

    /**
     * Auto login is always attempted.
     */
    @Override
    public boolean shouldAttemptAutoLogin() {
        return true;
    }

    /**
     * No justification intent is provided.
     */
    @Override
    public Intent getJustificationIntent(Context applicationContext) {
        return null;
    }

    /**
     * Delegated so this configuration reports the same device id as StandardDetectionConfiguration
     * for the given context.
     */
    @Override
    public String getDeviceId(Context applicationContext) {
        return configuration.getDeviceId(applicationContext);
    }

    /**
     * Delegated so the supported certificates match the standard configuration. Only
     * notifications, auto login and the justification intent are overridden here.
     */
    @Override
    public String getSupportedCertificates() {
        return configuration.getSupportedCertificates();
    }
}
