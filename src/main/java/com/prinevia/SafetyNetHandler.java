/*
 * Runs a SafetyNet device attestation and turns the decoded verdict into threat events. attest
 * blocks the calling thread until the Play services task completes, then base64-decodes the middle
 * JWS segment into a JSONObject. check feeds that verdict to report, which either sends a
 * threat-detected event or marks existing threats mitigated. The handler also registers attest as
 * command 99, which takes an API key as its first argument and falls back to the key stored in the
 * "safety_net" preferences.
 */
package com.prinevia;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.prinevia.zdd.Result;
import com.prinevia.zdeviceevents.JSON;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SafetyNetHandler extends BaseCommand {
    public SafetyNetHandler(Context context) {
        super(context);
    }

    private Result attestFromArgs(Object[] args) {
        return wrapResult(attest(context, toStringOrNull(args[0])));
    }

    @Override
    void registerMethods(Map<Integer, CommandExecutor> map) {
        // Command 99 expects args[0] to be the API key or null; a null or empty value makes attest
        // use the stored key.
        map.put(99, args -> {
            return attestFromArgs(args);
        });
    }

    /**
     * Each call makes 32 fresh random bytes, so every attestation request carries its own nonce.
     */
    private static byte[] randomNonce() {
        SecureRandom r = new SecureRandom();
        byte[] nonce = new byte[32];
        r.nextBytes(nonce);
        return nonce;
    }

    private static SharedPreferences safetyNetPrefs(Context context) {
        return context.getSharedPreferences("safety_net", Context.MODE_PRIVATE);
    }

    static JSONObject attest(Context context, String apikey) {
        try {
            // Only a null or empty argument triggers the stored-key lookup; a missing stored key
            // yields an {"error": ...} object rather than an exception, which check treats as a
            // quiet stop.
            if (apikey == null || apikey.isEmpty()) {
                apikey = safetyNetPrefs(context).getString("apikey", null);
                if (apikey == null) {
                    return JSON.put("error", "no apikey").asObj();
                }
            }
            byte[] nonce = randomNonce();
            final Task<SafetyNetApi.AttestationResponse> task = SafetyNet.getClient(context)
                    .attest(nonce, apikey);
            // done is both the completion flag and the monitor; the listener sets it under the
            // same lock before notifyAll, so a completion that lands before the wait loop starts
            // is still seen.
            final AtomicBoolean done = new AtomicBoolean(false);
            task.addOnCompleteListener(new OnCompleteListener<SafetyNetApi.AttestationResponse>() {
                @Override
                public void onComplete(Task<SafetyNetApi.AttestationResponse> task) {
                    synchronized (done) {
                        done.set(true);
                        done.notifyAll();
                    }
                }
            });
            // Block until the attestation task has completed
            synchronized (done) {
                // The loop guards against spurious wakeups; because Task listeners added without
                // an executor run on the main thread, attest must not be called there or it waits
                // forever.
                while (!done.get())
                    done.wait();
            }
            // getResult throws when the task failed, and the catch below rethrows that failure.
            SafetyNetApi.AttestationResponse response = task.getResult();
            String jws = response.getJwsResult();
            // The JWS payload is the second dot-separated part
            String[] parts = jws.split("\\.");
            // For a JWS of the form "h.p.s" the split gives three parts, and only p, decoded as
            // URL-safe base64, becomes the verdict JSON.
            String json = new String(Base64.decode(parts[1], Base64.URL_SAFE));
            return new JSONObject(json);
        } catch (Throwable t) {
            // Rethrows the original throwable unwrapped, so callers can see checked exceptions
            // such as InterruptedException as they are.
            throw sneakyThrow(t);
        }
    }

    /**
     * Attests the device with the stored key and raises ANDROID_BASIC_INTEGRITY and
     * ANDROID_COMPATIBILITY_TESTING while the verdict fails them, mitigating them once it passes.
     */
    public static void check(Context context) {
        JSONObject verdict = attest(context, null);
        // An error object means no attestation ran, so neither threat type is touched.
        if (verdict.has("error")) {
            ZLog.i("SafetyNetHandler: " + verdict.optString("error"));
            return;
        }
        // optBoolean returns false for a missing key, so a verdict without basicIntegrity or
        // ctsProfileMatch counts as a failure.
        report(context, ThreatType.ANDROID_BASIC_INTEGRITY, ZipsZcloud.threat_type.ANDROID_BASIC_INTEGRITY, !verdict.optBoolean("basicIntegrity"), verdict);
        report(context, ThreatType.ANDROID_COMPATIBILITY_TESTING, ZipsZcloud.threat_type.ANDROID_COMPATIBILITY_TESTING, !verdict.optBoolean("ctsProfileMatch"), verdict);
    }

    private static void report(Context context, ThreatType type, ZipsZcloud.threat_type wireType, boolean failed, JSONObject verdict) {
        List<Threat> active = ThreatUtil.getActiveThreats(type);
        // A detection is sent only when no threat of this type is active yet, so repeated failing
        // checks do not raise duplicates; the whole verdict JSON goes along as the compatibility
        // check response.
        if (failed && active.isEmpty()) {
            ZipsZcloud.zEventThreatDetected detected = ZipsZcloud.zEventThreatDetected.newBuilder()
                    .setType(wireType)
                    .setAndroidCompatibilityCheckResponse(verdict.toString())
                    .build();
            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED,
                    ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(detected).build());
        } else if (!failed) {
            for (Threat threat : active) {
                threat.setMitigated(context);
            }
        }
    }

    /**
     * The unchecked cast to T lets the compiler treat the throw as unchecked; the RuntimeException
     * return type exists only so call sites can write "throw sneakyThrow(t)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t ;
    }
}
