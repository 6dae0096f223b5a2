/*
 * Handles events that replace the pinned certificate public-key hashes with the list carried in
 * the event. It then records the time of the update as a statistic.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.EventHandler;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;

public class SetPublicKeyHashesCommand implements EventHandler {

    private static void log(String message) {
        ZLog.i("SetPublicKeyHashes: " + message);
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent ev, String extra)
            throws IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException {
        log("handle:" + extra);

        List<ZipsZcloud.CertDetails> certs = ev
                .getActionSetPublicKeyHashes().getCertDetailsList();
        log("handle: cert count=" + certs.size());

        // All existing hashes are removed first, so the event replaces the whole set, and an empty
        // list leaves none pinned.
        PinnedCertStore.getInstance().removePublicKeyHashes();
        for (ZipsZcloud.CertDetails cert : certs) {
            log("add public key hash=" + cert.getPublicKeyHash() + " for CN=" + cert.getCname());
            // Each entry is stored as the common name and the hash joined by a newline.
            PinnedCertStore.getInstance().setPublicKeyHashes(
                    cert.getCname() + "\n" + cert.getPublicKeyHash());
        }

        // The time is recorded only after every certificate has been added. If an exception stops
        // the loop, the entries before it stay stored and the date is not updated.
        ZipsStatistics.setStat("STAT_CERT_UPDATE_DATE", System.currentTimeMillis());
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_SET_PUBLIC_KEY_HASHES;
    }

}
