/*
 * Keeps one process-wide store of pinned CA certificates, the hosts named in them and SHA-256
 * hashes of their public keys, and hands out TLS contexts built around a ZTrustManager. The lazily
 * made instance first loads PEM text from the active configuration, or from the default
 * configuration when that is empty, and then whatever Zcloud has stored. Each certificate goes
 * into an in-memory KeyStore and into the lookup sets. The is*Valid methods answer policy checks
 * against those sets, and addCert rebuilds the TrustManagerFactory so getTrustManagers reflects
 * later additions. Both getContext variants re-initialize one shared SSLContext and inspect its
 * internals by reflection before returning it.
 */
package com.prinevia.zdetection.apisecurity;

import android.text.TextUtils;
import android.util.Base64;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.CertificateHostVerifier;
import com.prinevia.zips.ZTrustManager;
import com.prinevia.zips.Zcloud;
import com.prinevia.zlog.ZLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class PinnedCertStore {

    /**
     * Created by getInstance under the class lock; it stays null if the constructor throws, so the
     * next call tries construction again.
     */
    static private PinnedCertStore instance;

    /**
     * Every getContext call re-initializes and returns this same object rather than a new context.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");
    private TrustManagerFactory trustManagerFactory;

    /**
     * Created empty in the constructor; its entries are aliased ca1, ca2 and so on in the order
     * certificates are added.
     */
    private KeyStore keyStore = null;

    private HashSet<String> hosts = new HashSet<String>();
    private HashSet<Certificate> certificates = new HashSet<Certificate>();
    /**
     * Base64 (no wrap) SHA-256 digests of each pinned certificate's encoded public key, read by
     * isPublicKeyHashValid.
     */
    private HashSet<String> publicKeyHashes = new HashSet<String>();
    /**
     * Hashes taken from stored lines by setPublicKeyHashes; kept apart from publicKeyHashes and
     * emptied only by removePublicKeyHashes.
     */
    private HashSet<String> proxyWhitelist = new HashSet<String>();

    /**
     * Set to true when any whitelist entry is added, and reset only by removePublicKeyHashes.
     */
    private boolean hasWhitelistedCertsFlag = false;

    /**
     * ERROR means the reflective lookup failed, not that a foreign trust manager was found;
     * getContext treats it the same as Z_TRUSTED.
     */
    enum TrustState { Z_TRUSTED, NO_TRUSTED, ERROR };

    private PinnedCertStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        log("PinnedCertStore()");

        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            // initialize the key store with an empty store
            keyStore.load(null, null);

            // Configured PEM text wins; a null or empty string falls back to the default
            // configuration's certificates.
            String certs = ZDetectionInternal.getConfiguration().getSupportedCertificates();
            if (TextUtils.isEmpty(certs)){
                certs = ZDetectionInternal.getDefaultConfiguration().getSupportedCertificates();
                log("\tUsing Default certs in ziap");
            } else {
                log("\tUsing custom certs from the implemented Configuration");
            }
            addCertsFromPem(certs);
            // Configured and stored certificates must all be in keyStore before the factory below
            // is initialized from it, because the trust managers are built from the store's
            // contents at that point.
            readCertsFromStorage();

            log("\tCreate TrustManager...");

            // Initialize the TrustManager with the new key store
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
                    .getDefaultAlgorithm());
            tmf.init(keyStore);
            trustManagerFactory = tmf;
        }catch(Exception ex){
            // The exception is rethrown after logging, so getInstance propagates it and leaves
            // instance null.
            log("\tException: "+ex);
            throw ex;
        }
    }

    /**
     * Splits a PEM bundle on the BEGIN marker, puts the marker back on each piece and parses the
     * piece as X.509. For a two-certificate bundle the split gives an empty first piece, which is
     * skipped, and then two pieces stored as ca(n+1) and ca(n+2), where n is the current store
     * size. A piece that fails to parse throws out of the loop, so earlier certificates stay added
     * and later ones are not. A null pem adds nothing.
     */
    private void addCertsFromPem(String pem) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        if (pem != null){
            String split = "-----BEGIN CERTIFICATE-----";
            String[] pemList = pem.split(split);
            for (int i=0; i<pemList.length; i++) {
                log("\t"+i+":"+pemList[i]);
                if (TextUtils.isEmpty(pemList[i])){
                    log("\t\tEmpty entry...");
                    //Split will return the begin certificate as an empty String, should skip it
                    continue;
                }
                //put the certificate back, need it to build the object!
                pemList[i] = split + pemList[i];
                ByteArrayInputStream pemStream = new ByteArrayInputStream(pemList[i].getBytes("UTF-8"));

                try {
                    log("\tGenerating Certificate("+i+"): ");
                    X509Certificate caCert = (X509Certificate)cf.generateCertificate(pemStream);
                    log("\tca" + i + "=" + caCert.getSubjectDN().getName());
                    String alias = "ca" + (keyStore.size() + 1);
                    log("\tCreate a new KeyStore alias: " + alias);
                    // Aliases continue after the entries already in the key store, so a later
                    // call keeps earlier entries, as the sets below keep every certificate.
                    keyStore.setCertificateEntry(alias, caCert);

                    certificates.add(caCert); // used for checking policy

                    // A null host list adds no hosts, but the certificate is still pinned by value
                    // and by key hash.
                    List<String> hostsFromCert = CertificateHostVerifier.getHostsFromCertificates(caCert);
                    // keep track of the hosts that the certificate applies to
                    if (hostsFromCert != null){
                        log("\tAdding host: "+hostsFromCert.size());
                        hosts.addAll(hostsFromCert);
                    }

                    // The pin is computed over the DER-encoded SubjectPublicKeyInfo, and the
                    // 32-byte digest becomes a 44-character Base64 string.
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    byte[] publicKey = caCert.getPublicKey().getEncoded();
                    md.update(publicKey, 0, publicKey.length);
                    String pin = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                    log("\tPublic key hash=" + pin);
                    publicKeyHashes.add(pin); // used for checking policy
                } finally{
                    pemStream.close();
                }
            }
        }// if pem
    }

    private static void log(String txt) {
        ZLog.i("PinnedCertStore: " + txt);
    }

    /**
     * Synchronized so that concurrent first callers construct only one store.
     */
    static synchronized public PinnedCertStore getInstance() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException{
        if (instance == null) {
            instance = new PinnedCertStore();
        }
        return instance;
    }

    /**
     * Failures are logged at DEBUG and swallowed. Certificates parsed before a failure remain in
     * the store and the sets, but the factory is then not rebuilt.
     */
    public void addCert(String cert) {
        try {
            addCertsFromPem(cert);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            trustManagerFactory = tmf;
        } catch (Exception e) {
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Error adding cert to pinned cert store");
        }
    }

    /**
     * Installs the caller's trust manager, then reads back which trust manager the context
     * actually holds.
     */
    public SSLContext getContext(ZTrustManager zTrustManager) throws KeyManagementException {
        sslContext.init(null, new TrustManager[] { zTrustManager }, null);

        // the context is only handed out if the installed trust manager is a ZTrustManager,
        // or if that could not be checked
        TrustState stateTrustManager = getTrustManagerState(sslContext);
        log("[APP-TAMPERING] Trust manager state : "+stateTrustManager);

        // Returns null only for NO_TRUSTED, so callers must handle a null context.
        return ((stateTrustManager == TrustState.Z_TRUSTED) | (stateTrustManager == TrustState.ERROR))?sslContext:null;
    }

    /**
     * Reflects the most recent factory build, which addCert replaces.
     */
    public TrustManager[] getTrustManagers(){
        return trustManagerFactory != null ? trustManagerFactory.getTrustManagers() : null;
    }

    public boolean hasWhitelistedCerts() {
        return hasWhitelistedCertsFlag;
    }

    public boolean isCertInProxyWhitelist(String hash) {
        return proxyWhitelist.contains(hash);
    }

    /**
     * Certificate.equals compares encoded forms, so a single chain element identical to a pinned
     * certificate is enough. A null or empty chain gives false.
     */
    public boolean isCertValid(X509Certificate[] certs) {
        if (certs != null) {
            for(X509Certificate cert: certs) {
                if (certificates.contains(cert)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches when cn contains any pinned host as a substring; for example, cn "a.b.c" matches
     * host "b.c". With no hosts the result is false, and a null cn throws only when at least one
     * host exists.
     */
    public boolean isHostValid(String cn) {
        java.util.Iterator<String> iter = hosts.iterator();
        while (iter.hasNext()){
            String host = iter.next();
            if (cn.contains(host))
                return true;
        }
        return false;
    }

    public boolean isPublicKeyHashValid(String pinnedHash) {
        return publicKeyHashes.contains(pinnedHash);
    }

    /**
     * A certificate parse failure is logged and does not stop the hash step. No factory rebuild
     * happens here, so when this runs outside the constructor, new certificates reach the sets but
     * not getTrustManagers.
     */
    public void readCertsFromStorage() {
        String certs = Zcloud.readCerts();
        if (certs.length() > 0) {
            try {
                addCertsFromPem(certs);
            } catch (Exception e) {
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Error adding certs from storage to pinned cert store");
            }
        }
        String[] hashes = Zcloud.readPublicKeyHashes();
        if (hashes != null) {
            log("readCertsFromStorage: read hashes=" + hashes.length);
            for(String hash: hashes) {
                setPublicKeyHashes(hash);
            }
        }
    }

    public void removePublicKeyHashes() {
        proxyWhitelist.clear();
        hasWhitelistedCertsFlag = false;
    }

    /**
     * Example: "label\nABC=" adds "ABC=" and sets the flag. A line without a line break is
     * ignored, and everything after the first break, including any later breaks, becomes the key.
     */
    public void setPublicKeyHashes(String line) {
        // the hash follows the first line break; it goes into the proxy whitelist
        int idx = line.indexOf('\n');
        if (idx >= 0) {
            String key = line.substring(idx + 1);
            log("setPublicKeyHashes: add=" + key);
            proxyWhitelist.add(key);
            hasWhitelistedCertsFlag = true;
        }
    }

    /**
     * Works like getContext(ZTrustManager) with a fresh ZTrustManager, except that an init failure
     * is only logged and the state check still runs.
     */
    public SSLContext getContext() {
        try {
            sslContext.init(null, new TrustManager[] { new ZTrustManager() }, null);
        } catch (KeyManagementException e) {
            ZLog.e("PinnedCertStore: " + e.getMessage());
        }

        // the context is only handed out if the installed trust manager is a ZTrustManager,
        // or if that could not be checked
        TrustState stateTrustManager = getTrustManagerState(sslContext);
        log("[APP-TAMPERING] Trust manager state : "+stateTrustManager);

        return ((stateTrustManager == TrustState.Z_TRUSTED) | (stateTrustManager == TrustState.ERROR))?sslContext:null;
    }

    /**
     * Walks private fields by name: contextSpi on the SSLContext, sslParameters on the SPI's
     * superclass, and then x509TrustManager, and finally checks the type of the trust manager it
     * finds. If any field is absent or any value is null, the exception lands in the catch and
     * ERROR is returned.
     */
    private TrustState getTrustManagerState(SSLContext context){
        try{
            Field field = context.getClass().getDeclaredField("contextSpi");
            field.setAccessible(true);

            Object secureSSLContextSPI = field.get(context);
            field = secureSSLContextSPI.getClass().getSuperclass().getDeclaredField("sslParameters");
            field.setAccessible(true);

            Object sslParameters = field.get(secureSSLContextSPI);
            field = sslParameters.getClass().getDeclaredField("x509TrustManager");
            field.setAccessible(true);

            Object trustManager = field.get(sslParameters);
            log("[APP-TAMPERING] getTrustManagerState : object "+trustManager.getClass() +" "+(trustManager instanceof ZTrustManager));

            return (trustManager instanceof ZTrustManager) ?
                    TrustState.Z_TRUSTED:
                    TrustState.NO_TRUSTED;
        }catch (Exception ex){
            log("[APP-TAMPERING] Error verifying trust manager : "+ex.toString());
        }
        return TrustState.ERROR;
    }
}
