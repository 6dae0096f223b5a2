/*
 * Decides whether a TLS host name matches the peer certificate. verify takes the session's first
 * certificate and gathers its names with getHostsFromCertificates: CN values from the subject DN
 * first, then DNS subject alternative names. It compares each lowercased name with the lowercased
 * host, where a leading '*' allows exactly one extra label. getCNFromSubject is a separate helper
 * that returns the first DN segment beginning with CN=.
 */
package com.prinevia.zips;

import com.prinevia.zlog.ZLog;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class CertificateHostVerifier implements HostnameVerifier {

  private static String CN_PREFIX = "CN=";

  public static List<String> getHostsFromCertificates(Certificate cert) {
    List<String> result = new ArrayList<>();
    X509Certificate x509Cert = ((X509Certificate) cert);
    String dn = x509Cert.getSubjectDN().toString();
    String[] p = dn.split(",");
    try {
      for (String s : p) {
        // A comma-separated DN segment counts if it has CN= after optional spaces. Its value has
        // those spaces, CN= and any leading asterisks removed, so CN=*.example.com yields
        // .example.com.
        Pattern pattern = Pattern.compile("( )*" + CN_PREFIX);
        Matcher m = pattern.matcher(s);
        if (m.find()) {
          String value = s.replaceFirst("( )*" + CN_PREFIX + "(\\*)*", "");
          ZLog.d("getHostFromCertificates: " + CN_PREFIX + value);
          result.add(value);
        }
      }

      Collection<List<?>> possibleNames = x509Cert.getSubjectAlternativeNames();
      if (possibleNames != null) {
        for (List<?> name : possibleNames) {

          // Entry 0 of each alternative name is its type, and 2 is dNSName; other types, such as
          // IP addresses, are skipped.
          boolean isDns = ((Integer) name.get(0) == 2);
          if (isDns && name.get(1) instanceof String) {
            String alternativeCertName = (String) name.get(1);
            String candidate = alternativeCertName.replaceFirst("^\\*", "");
            // A SAN that is already present as a CN once its leading '*' is dropped is skipped;
            // otherwise the SAN is added with its asterisk intact.
            if (result.contains(candidate)) continue;
            result.add((String) name.get(1));
            ZLog.d("getHostFromCertificates: DNS=" + name.get(1));
          }
        }
      }
    } catch (Exception e) {
      // A failure such as a parsing error on the alternative names ends collection early, and the
      // names gathered so far are returned.
      ZLog.d("getHostFromCertificates: can't get alternative names");
    }

    return result;
  }

  public static String getCNFromSubject(Principal subjectDN) {
    String dn = subjectDN.toString();

    String[] p = dn.split(",");
    for (String s : p) {
      if (s.startsWith(CN_PREFIX)) {
        String value = s.substring(CN_PREFIX.length(), s.length());
        ZLog.d("getCNFromSubject: CN=" + value);
        return value;
      }
    }

    return null;
  }

  @Override
  public boolean verify(String host, SSLSession session) {
    Certificate cert;

    try {
      cert = session.getPeerCertificates()[0];
    } catch (SSLPeerUnverifiedException e) {
      return false;
    }

    if (host == null) {
      return false;
    }

    // accept the host only if it matches a name from the peer certificate;
    // a leading '*' matches exactly one label
    String h = host.toLowerCase(Locale.ROOT);
    for (String name : getHostsFromCertificates(cert)) {
      String n = name.toLowerCase(Locale.ROOT);
      if (n.startsWith("*")) {
        n = n.substring(1);
      }
      if (h.equals(n)) {
        return true;
      }
      // After the '*' is stripped, ".example.com" matches "a.example.com" because its first dot
      // sits at 13-12=1, but not "a.b.example.com", whose first dot is at 1, not 15-12=3.
      if (n.startsWith(".") && h.endsWith(n) && h.indexOf('.') == h.length() - n.length()
          && h.length() > n.length()) {
        return true;
      }
    }
    return false;
  }
}
