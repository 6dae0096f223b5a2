/*
 * Java side of a native detection engine that raises a traceroute MITM threat. start() starts
 * native detection, calls configure(2) on ChromeOS, stores itself in a static weak reference and
 * has the VPN service protect the native UDP sockets. The static helpers reach the last started
 * instance through that reference and do nothing once it is cleared or collected. Every entry
 * point is gated by shouldExecute. reportTRMITM packs both traceroute lists into a threat event
 * for Zcloud.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;
import android.os.Build;

import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.utils.ChromeUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class TRApi {
    private native boolean startDetection();

    private native boolean stopDetection();

    private native boolean configure(int mode);

    private native int[] getUdpSockets();

    /**
     * Weak so the static helpers never keep an instance alive; set only in start().
     */
    private static WeakReference<TRApi> lastknownApi;

    private long jniPointer = 0;

    public static float ACTIVITY_MAX = 60;
    public static float ACTIVITY_SMALL = 15;
    public static float ACTIVITY_NUDGE = 1f;

    /**
     * True on Android 10 (Q) or later, or on ChromeOS at any level.
     */
    private static boolean shouldExecute(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ChromeUtil.isChromeOs(context);
    }

    public static int[] getUdpSocketsForLatest() {
        // Checks the SDK level and ChromeOS. An empty array means no instance is reachable.
        if (!shouldExecute(ZDetectionInternal.getAppContext())) {
            return new int[0];
        }
        // Copied to a local so the null checks and get() act on one reference even if start()
        // replaces the field meanwhile.
        WeakReference<TRApi> reference = lastknownApi;
        if (reference == null) {
            return new int[0];
        }
        TRApi referencedTrApi = reference.get();
        if (referencedTrApi == null) {
            return new int[0];
        }
        return referencedTrApi.getUdpSockets();
    }

    private native void increaseActivity(float amount);


    /**
     * Silently does nothing when the gate fails or no started instance is reachable.
     */
    public static void increaseActivityForLatest(Context context, float amount) {
        if (shouldExecute(context)) {
            if (lastknownApi != null) {
                TRApi api = lastknownApi.get();
                if (api != null) { api.increaseActivity(amount); }
            }
        }
    }

    private native void resetBaseline();


    /**
     * Resets the baseline first, then adds ACTIVITY_MAX, so the new network starts from a fresh
     * baseline at full activity.
     */
    public static void onWifiChange(Context context) {
        if (shouldExecute(context)) {
            if (lastknownApi != null) {
                TRApi api = lastknownApi.get();
                if (api != null) {
                    api.resetBaseline();
                    api.increaseActivity(ACTIVITY_MAX);
                }
            }
        }
    }

    /**
     * Tests the static field, so native detection is stopped on collection once any instance has
     * started, not only this one.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (lastknownApi != null) {
            stopDetection();
        }
    }

    public void start(Context context) {
        if (shouldExecute(context)) {
            ZLog.i("TRApi start()");
            startDetection();
            if (ChromeUtil.isChromeOs(context)) {
                configure(2);
            }

            // Published after startDetection() and configure(), so the static helpers only reach
            // an instance whose native side has started.
            lastknownApi = new WeakReference<>(this);

            final int[] udpSockets = getUdpSockets();
            // Sockets are protected only if the VPN service is already running when start() runs
            // and the native call returned an array.
            if (udpSockets != null && ZVpnService.IsRunning) {
                ZVpnService.runOnVpnService(ZDetectionInternal.getAppContext(), new ZVpnService.VpnRunnable() {
                    @Override
                    public void run(ZVpnService vpnService) {
                        for (int socket : udpSockets) {
                            vpnService.protect(socket);
                        }
                    }
                });
            }
        } else {
            ZLog.i("TRApi start() IGNORED. ");
        }
    }

    /**
     * Stops the native side but leaves lastknownApi set, so the static helpers can still reach
     * this instance.
     */
    public void stop(Context context) {
        if (shouldExecute(context)) {
            ZLog.i("TRApi stop(): " + Build.VERSION.SDK_INT);
            stopDetection();
        } else {
            ZLog.i("TRApi stop() IGNORED.");
        }
    }

    /**
     * Each list becomes one Arrays.toString string, e.g. {"a","b"} gives "[a, b]" and a null array
     * gives "null".
     */
    public static void reportTRMITM(String[] baseline, String[] attack) {
        ZLog.i("TRApi Detected");
        ZLog.i("TRApi Baseline:" + Arrays.toString(baseline));
        ZLog.i("TRApi Attack:" + Arrays.toString(attack));

        ZipsZcloud.zEventThreatDetected detected =
                ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.TRACEROUTE_MITM)
                        .setBaselineTraceroute(Arrays.toString(baseline))
                        .setMitmTraceroute(Arrays.toString(attack))
                        .build();

        ZipsZcloud.zIPSEvent event =
                ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(detected)
                        .build();

        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
    }
}
