/*
 * Checks each tunnel's pinned server certificate and writes fields derived from it back into the
 * configuration. A configuration with tunnel tags is checked per tagged sub-configuration.
 * Otherwise the rule warns when pinning is disabled, fails on a missing or unparsable certificate,
 * or stores the subject CN, issuer CN and encoded public key.
 */
package com.elrero.centaur.android;

import android.content.Context;

import com.elrero.common.MiLog;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

class ValidateCertificates extends ValidationRule {

  public ValidateCertificates() {
  }

  @Override
  public ProfileValidation.STATE validate(final Context context, final VpnConfiguration config) {
    return validate(context, config, VpnConfiguration.TAG_GLOBAL);
  }

  private ProfileValidation.STATE validate(final Context context, final VpnConfiguration config,
      Object tunnelTag) {
    // Tags are compared by identity. The first VS_ERROR ends the loop, and any warning makes the
    // whole result a warning, so VALID, WARNING, VALID gives WARNING.
    if (tunnelTag == VpnConfiguration.TAG_GLOBAL && !config.getTunnelTags().isEmpty()) {
      ProfileValidation.STATE result = ProfileValidation.STATE.VS_VALID;
      for (Object tag : config.getTunnelTags()) {
        ProfileValidation.STATE tagResult =
            validate(context, config.getTaggedConfiguration(tag), tag);
        if (ProfileValidation.STATE.VS_ERROR == tagResult) {
          return tagResult;
        }
        if (ProfileValidation.STATE.VS_VALID_WARNING == tagResult) {
          result = ProfileValidation.STATE.VS_VALID_WARNING;
        }
      }
      return result;
    }

    // With pinning disabled the rule returns a warning before any certificate work, so no derived
    // fields are written.
    if (!config.isDisablePinning()) {
      if (config.getDecodedServerCertificate() == null) {
        this.resourceId = R.string.vr_error_sentry_cert_empty;
        // The label is prefixed with the tunnel tag, so a tag printing as "t1" gives "t1
        // Certificate Pinning".
        this.errorText = tunnelTag + " Certificate Pinning";
        return ProfileValidation.STATE.VS_ERROR;
      }

      /* decode the certificate */
      MiLog.d("MIVpnValidation", "validating VPN Server Certificate for " + tunnelTag);

      try {
        CertificateFactory fact = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) fact
            .generateCertificate(
                new ByteArrayInputStream(config.getDecodedServerCertificate()));

        String certInfo = "\n" + tunnelTag + " Cert Subject: " + cert.getSubjectDN()
            .getName() + "\n" + tunnelTag
            + " Cert Issuer: " + cert.getIssuerDN().getName() + "\n" + tunnelTag
            + " Key Algo: " + cert.getPublicKey().getAlgorithm();

        /* populate the CN values */
        config.setServerCertificateCN(extractCN(cert.getSubjectDN().getName()));
        config.setServerCertificateIssuerCN(extractCN(cert.getIssuerDN().getName()));

        /* populate the Public Key value */
        config.setDecodedServerPublicKey(cert.getPublicKey().getEncoded());

        MiLog.d("MIVpnValidation", certInfo);
      } catch (CertificateException e) {
        this.resourceId = R.string.vr_error_sentry_cert;
        this.errorText = e.getMessage();
        return ProfileValidation.STATE.VS_ERROR;
      }
    } else {
      this.resourceId = R.string.vr_warning_pinning_disabled;
      return ProfileValidation.STATE.VS_VALID_WARNING;
    }

    return ProfileValidation.STATE.VS_VALID;
  }

  /**
   * Keeps each trimmed comma-separated part that has "CN" before an "=", key included, so
   * "CN=vpn.host, O=Org" gives "CN=vpn.host". Several matches are joined with no separator, and no
   * match gives "".
   */
  private String extractCN(String dn) {
    String[] subjectList = dn.split(",");
    String cnValue = "";
    if (subjectList.length > 0) {
      for (String subjectStr : subjectList) {
        subjectStr = subjectStr.trim();
        if (subjectStr.matches(".*CN.*=.*")) {
          cnValue += subjectStr;
        }
      }
    } else {
      cnValue = dn;
    }

    return cnValue;
  }
}
