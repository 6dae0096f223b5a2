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

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SafetyNetHandler extends BaseCommand {
    public SafetyNetHandler(Context context) {
        super(context);
    }

    private Result attestFromArgs(Object[] args) {
        return wrapResult(attest2(context, toStringOrNull(args[0])));
    }

    @Override
    void registerMethods(Map<Integer, CommandExecutor> map) {
        map.put(99, args -> {
            return attestFromArgs(args);
        });
    }

    private static byte[] randomNonce() {
        SecureRandom r = new SecureRandom();
        byte[] nonce = new byte[32];
        r.nextBytes(nonce);
        return nonce;
    }

    private static SharedPreferences safetyNetPrefs(Context context) {
        return context.getSharedPreferences("safety_net", Context.MODE_PRIVATE);
    }

    static JSONObject attest2(Context context, String apikey) {
        try {
            if (apikey == null || apikey.isEmpty()) {
                apikey = safetyNetPrefs(context).getString("apikey", null);
                if (apikey == null) {
                    return JSON.put("error", "no apikey").asObj();
                }
            }
            byte[] nonce = randomNonce();
            final Task<SafetyNetApi.AttestationResponse> task = SafetyNet.getClient(context)
                    .attest(nonce, apikey);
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
                while (!done.get())
                    done.wait();
            }
            SafetyNetApi.AttestationResponse response = task.getResult();
            String jws = response.getJwsResult();
            // The JWS payload is the second dot-separated part
            String[] parts = jws.split("\\.");
            String json = new String(Base64.decode(parts[1], 0));
            return new JSONObject(json);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t ;
    }
}
