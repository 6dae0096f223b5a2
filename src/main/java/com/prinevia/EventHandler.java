package com.prinevia;

import android.content.Context;

import com.prinevia.zips.internal.ZipsInternal;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.json.JSONException;

/**
 * Handles one zIPS event type; getEventName names it and handle processes events of that type.
 */
public interface EventHandler {
    ZipsInternal.zips_event_names getEventName();

    void handle(Context ctx, ZipsInternal.zIPSEvent pbcm, String eventName)
        throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException;
}
