/*
 * Runs a started service that keeps itself in the foreground using a notification built by the
 * detection configuration, and tracks its state in the static running flag. start builds the
 * notification first and launches the service only if one is returned. onStartCommand then
 * promotes the service with that same static notification, so start has to store it before the
 * start command arrives. stop clears the flag and the notification, then stops the service.
 */
package com.prinevia.zdetection.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zlog.ZLog;

public class DetectionService extends Service
{
    /**
     * Set by start before the service exists and again in onCreate, and cleared by stop and
     * onDestroy; start and stop each return early based on it.
     */
    public static boolean running;

    private final IBinder binder = new LocalBinder();

    private static Notification runningNotification;

    private static void log(String msg, Object... args)
    {
        ZLog.i("DetectionService: " + msg, args);
    }

    public class LocalBinder extends Binder
    {

    }

    public static void stop(Context ctxt)
    {
        if (running) {
            running = false;
            ctxt.stopService(new Intent(ctxt, DetectionService.class));
            runningNotification = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
        log("onCreate");
        running = true;
    }

    @Override
    public void onDestroy()
    {
        log("onDestroy");
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        log("onStartCommand");
        if (runningNotification != null) {
            startForeground(7337, runningNotification);
        } else {
            // With no stored notification (stop already cleared it, or start never set it in this
            // process) the service cannot go foreground, so it returns START_NOT_STICKY instead of
            // START_STICKY.
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    public static void start(Context context)
    {
        if (running) return;

        runningNotification =
                ZDetectionInternal.getConfiguration().createRunningNotification(context);

        if (runningNotification == null) {
            return;
        }

        running = true;

        Intent intent = new Intent(context, DetectionService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a service started this way has to call startForeground soon after
            // starting, which onStartCommand does with the notification stored above.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
