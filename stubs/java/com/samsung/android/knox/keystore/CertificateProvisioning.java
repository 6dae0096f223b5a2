// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): lists the certificates
// of the system keystore, which here is the trust store of the Java runtime the program runs on.
package com.samsung.android.knox.keystore;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertificateProvisioning {
    /**
     * @param keystore which keystores to read; the system keystore is the only one here.
     * @return its certificates, each marked system preloaded and enabled.
     */
    public List<CertificateInfo> getCertificatesFromKeystore(int keystore) {
        List<CertificateInfo> certificates = new ArrayList<>();
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    for (X509Certificate certificate : ((X509TrustManager) manager).getAcceptedIssuers()) {
                        certificates.add(new CertificateInfo(certificate, true, true));
                    }
                }
            }
        } catch (Exception e) {
            // No readable trust store: no certificates.
        }
        return certificates;
    }
}
