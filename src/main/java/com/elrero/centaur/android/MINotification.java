/*
 * Shows the tunnel's state as a single notification with a fixed id, filtered by the configured
 * notification mode, and moves the service into and out of the foreground using that same id.
 * Because notify and startForeground share the id and buildNotification, a state update replaces
 * the foreground notification. startForeground registers the channel once per process on Android O
 * and later, and tapping any notification opens MainActivity.
 */
package com.elrero.centaur.android;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.elrero.common.MiLog;

public class MINotification {

    protected static final String CHANNEL_ID = "ElreRo Tunnel";

    /**
     * Order matters: the errors-only mode compares states by ordinal against NT_ERROR.
     */
    public enum NTSTATES {
        NT_STARTING,
        NT_CONNECTED,
        NT_DISCONNECTED,
        NT_ERROR,
        NT_USER_CONSENT,
        NT_RETRYING,
        NT_VALIDATION_ERROR,
        NT_CONNECTION_ERROR,
        NT_SECURITY_ERROR
    }

    /**
     * Shared by notify, startForeground and clear; MIMTDManager posts phishing alerts at ids above
     * this one so they never replace it.
     */
    protected static final int NOTIFICATION_ID = 1;
    private static Toast currentToast;
    /**
     * Starts true below Android O, where no channel is needed, so createNotificationChannel is
     * only reached on O and later.
     */
    protected static Boolean channelCreated = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;

    protected MINotification() {
    }

    public static void notify(int notificationMode, NTSTATES nstate, Context context, String message, boolean in_support_mode) {
        int title_id;

        // mode 0: never notify
        if (notificationMode == VpnConfiguration.UI_NOTIFICATION_NEVER) {
            MiLog.d("MINotification", "UI_NOTIFICATION_NEVER");
            clear(context);
            return;
        }
        // mode 1: notify on errors only
        if(   (notificationMode == VpnConfiguration.UI_NOTIFICATION_ERRORS_ONLY)
           && (nstate.compareTo(NTSTATES.NT_ERROR) < 0)) {
            MiLog.d("MINotification", "UI_NOTIFICATION_ERRORS_ONLY");
            clear(context);
            return;
        }
        switch (nstate) {
            case NT_CONNECTED:
                title_id = R.string.notification_connected;
                break;
            case NT_DISCONNECTED:
                title_id = R.string.notification_disconnected;
                break;
            case NT_ERROR:
                title_id = R.string.notification_error;
                break;
            case NT_RETRYING:
                title_id = R.string.notification_retrying;
                break;
            case NT_USER_CONSENT:
                title_id = R.string.notification_user_consent;
                break;
            case NT_CONNECTION_ERROR:
                title_id = R.string.notification_error_connection;
                break;
            case NT_VALIDATION_ERROR:
                title_id = R.string.notification_error_validation;
                break;
            case NT_SECURITY_ERROR:
                title_id = R.string.notification_error_security;
                break;
            // Only NT_STARTING reaches this branch, and it gets the started title.
            default:
                title_id = R.string.notification_started;
                break;
        }

        String title = context.getString(title_id);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing NOTIFICATION_ID replaces the current tunnel notification rather than adding
        // another one.
        manager.notify(NOTIFICATION_ID, buildNotification(context, nstate, title, message, ""));
        MiLog.d("MINotification", "notify called: '" + title + "' " + message);
    }

    /**
     * On Android O and later it enters the foreground whatever the mode; below O it does so only
     * when the mode is UI_NOTIFICATION_ALL.
     */
    public static void startForeground(int notificationMode, Service service, String message) {
        // mode 2: always notify
        if (   (VpnConfiguration.UI_NOTIFICATION_ALL == notificationMode)
            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            if(!channelCreated) {
                createNotificationChannel(service);
            }
            String title = service.getString(R.string.notification_started);
            service.startForeground(NOTIFICATION_ID, buildNotification(service, NTSTATES.NT_STARTING, title, message, ""));
            MiLog.d("MINotification", "startForeground called with '" + message + "'");
        }
    }

    public static void stopForeground(int notificationMode, Service service, String message) {
        if (   (VpnConfiguration.UI_NOTIFICATION_ALL == notificationMode)
            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            // Passing true also removes the foreground notification.
            service.stopForeground(true);
            MiLog.d("MINotification", "stopForeground called with " + message);
        }
    }


    /**
     * Cancels only the tunnel notification; phishing alerts posted at higher ids stay.
     */
    public static void clear(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }

    private static Notification buildNotification(Context context, NTSTATES nstate, String title, String message, String subText) {
        Intent startIntent = new Intent(context, MainActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Request code 0 together with FLAG_UPDATE_CURRENT makes every notification share, and
        // refresh, one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);  
        builder.setSmallIcon(R.drawable.ic_notification);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
            builder.setChannelId(CHANNEL_ID);
        }
        // A user-consent request is raised with high priority and a full-screen intent; every
        // other state only opens the activity when tapped.
        if(nstate == NTSTATES.NT_USER_CONSENT) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setFullScreenIntent(contentIntent, true);
        }
        else {
            builder.setContentIntent(contentIntent);
        }
        builder.setVibrate(null);
        // The notification is dismissed when the user taps it.
        builder.setAutoCancel(true);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSubText(subText);
        return builder.build();
    }

    /**
     * The channel uses minimum importance and has no sound or vibration, so tunnel status updates
     * stay quiet.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.notif_chan_name),
                    NotificationManager.IMPORTANCE_MIN);
            // configure the channel before registering it; later changes are ignored
            channel.setDescription(context.getString(R.string.notif_chan_desc));
            channel.setSound(null, null);
            channel.setVibrationPattern(null);
            channel.enableVibration(false);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            // Set only after registration, so startForeground does not register the channel again
            // in this process.
            channelCreated = true;
        }
    }
}
