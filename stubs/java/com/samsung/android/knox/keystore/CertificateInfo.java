// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): a certificate of a
// device keystore with its preloaded and enabled flags.
package com.samsung.android.knox.keystore;

import java.security.cert.Certificate;

public class CertificateInfo {
    private final Certificate certificate;
    private final boolean systemPreloaded;
    private final boolean enabled;

    public CertificateInfo(Certificate certificate, boolean systemPreloaded, boolean enabled) {
        this.certificate = certificate;
        this.systemPreloaded = systemPreloaded;
        this.enabled = enabled;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public boolean getSystemPreloaded() {
        return systemPreloaded;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
