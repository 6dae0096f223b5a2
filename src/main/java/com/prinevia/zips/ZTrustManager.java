package com.prinevia.zips;

import android.util.Base64;

import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zlog.ZLog;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what PinnedCertStore's key store trusts. It remembers the last chain it was shown, even a
 * rejected one, so the caller can report it or fetch the certificate of an unknown host, and
 * whether that chain holds a certificate whose public key hash is in the store's proxy whitelist.
 */
public class ZTrustManager implements X509TrustManager {

    private X509Certificate[] certAccepted;
    private boolean hasWhitelistedCert = false;

    public X509Certificate[] getCertAccepted() {
        return certAccepted;
    }

    public boolean HasWhitelistedCert() {
        return hasWhitelistedCert;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        getPinnedTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        certAccepted = chain;
        hasWhitelistedCert = false;
        PinnedCertStore store = getStore();
        if (chain != null && store.hasWhitelistedCerts()) {
            for (X509Certificate cert : chain) {
                if (store.isCertInProxyWhitelist(publicKeyHash(cert))) {
                    hasWhitelistedCert = true;
                }
            }
        }
        getPinnedTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return getPinnedTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            return new X509Certificate[0];
        }
    }

    /**
     * Base64 of SHA-256 over the encoded public key, the form PinnedCertStore keeps.
     */
    private static String publicKeyHash(X509Certificate cert) throws CertificateException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return Base64.encodeToString(md.digest(cert.getPublicKey().getEncoded()), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new CertificateException(e);
        }
    }

    private static PinnedCertStore getStore() throws CertificateException {
        try {
            return PinnedCertStore.getInstance();
        } catch (CertificateException e) {
            throw e;
        } catch (Exception e) {
            throw new CertificateException(e);
        }
    }

    private static X509TrustManager getPinnedTrustManager() throws CertificateException {
        TrustManager[] managers = getStore().getTrustManagers();
        if (managers != null) {
            for (TrustManager manager : managers) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        }
        ZLog.e("ZTrustManager: no pinned trust manager");
        throw new CertificateException("No pinned trust manager");
    }
}
