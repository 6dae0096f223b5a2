package com.prinevia.zips;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.prinevia.zdetection.internal.ZDetectionInternal;

import java.security.SecureRandom;

/**
 * Store of named key material for the data encodings (threat forensics, the TRM file, AFW
 * messages). Each name gets a random secret, made once on this device and kept in the app's
 * private preferences.
 */
public class ZIAPInterface {
    private static final String PREFS_NAME = "ziap_key_material";
    private static final int SECRET_BYTES = 32;

    /**
     * Returns the secret of the given name, creating and storing it on first use. Needs the
     * library's app context (ZDetectionInternal.getAppContext()).
     */
    public static synchronized String getKeyMaterial(String name) {
        Context context = ZDetectionInternal.getAppContext();
        if (context == null) {
            throw new IllegalStateException("No app context for key material " + name);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String secret = prefs.getString(name, null);
        if (secret == null) {
            byte[] bytes = new byte[SECRET_BYTES];
            new SecureRandom().nextBytes(bytes);
            secret = Base64.encodeToString(bytes, Base64.NO_WRAP);
            prefs.edit().putString(name, secret).commit();
        }
        return secret;
    }
}
