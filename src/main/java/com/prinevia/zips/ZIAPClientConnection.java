/*
 * Sends HTTP or HTTPS requests for native callers and returns the status, headers, body and any
 * failure text in a JniHTTPResponse. ziapHTTPSConnection optionally installs the PinnedCertStore
 * socket factory. On a handshake failure for a host the store does not recognise, it fetches that
 * server's certificate through downloadCert, adds it to the store and retries once.
 * checkSSLDowngrade and the TlsSocketFactory wrapper open raw TLS sockets with TLSv1, TLSv1.1 and
 * TLSv1.2 enabled explicitly. The helpers turn a captured certificate chain into PEM-like bytes
 * and a SHA-256 hex hash for the response.
 */
package com.prinevia.zips;

import android.net.TrafficStats;
import android.os.Build;
import android.util.Base64;

import com.prinevia.config.Version;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zlog.ZLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Holds only static methods and nested types, so it keeps no per-instance state between calls.
 */
public class ZIAPClientConnection {

    public static final String LOG_TAG = "ZIAPClientConnection";

    /**
     * Set as the thread's TrafficStats tag before each request, so sockets opened on that thread
     * are counted under this tag.
     */
    private static final int SOCKET_TAG = 0x1234;

    /**
     * Host that downloadCert queries over HTTPS on port 443 for a per-host public certificate.
     */
    private static final String CERT_SERVER    = "certs.vendor.example";

    /**
     * Gives two uppercase hex digits per byte, so the output is always twice as long as the input;
     * an empty array gives an empty string.
     */
    private static String bytesToHex(byte[] bytes)   {
        char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking removes sign extension: byte -1 becomes 255, which maps to hexArray[15]
            // twice and gives "FF", while 0x0A gives "0A".
            v = bytes[j] & 0xFF;
            hexChars[j*2] = hexArray[v/16];
            hexChars[j*2 + 1] = hexArray[v%16];
        }
        return new String(hexChars);
    }

    /**
     * Returns an empty string when the handshake succeeds or cannot be attempted, and a stack
     * trace only for a handshake failure whose cause is something other than a certificate error.
     */
    public static String checkSSLDowngrade(String aSite, int port) {
        String lSSLException = "";
        SSLContext lContext;
        SSLSocket lSocket = null;

        // Port 0 means the caller gave no port, so it falls back to the standard HTTPS port.
        if (port==0) {
            port = 443;
        }

        try
        {
            lContext = SSLContext.getInstance("TLS");
            // Null arguments make the context use the platform's default key managers, trust
            // managers and random source.
            lContext.init(null, null, null);

            // Wrapping the factory makes the unconnected socket from createSocket() come back with
            // TLSv1 through TLSv1.2 enabled before connecting.
            SSLSocketFactory lSSLSocketFactory = new TlsSocketFactory(lContext.getSocketFactory());
            lSocket = (SSLSocket) lSSLSocketFactory.createSocket();

            InetAddress lAddress = InetAddress.getByName(aSite);
            InetSocketAddress lServer = new InetSocketAddress(lAddress, port);

            lSocket.connect(lServer);

            // Forces the handshake now, so a protocol failure surfaces as SSLHandshakeException
            // here rather than on the first write.
            lSocket.startHandshake();

            OutputStream lOut = lSocket.getOutputStream();
            lOut.flush();
            lOut.close();

        } catch (NoSuchAlgorithmException lException) {
            // check not possible, nothing to report
        } catch (KeyManagementException lException) {
            // check not possible, nothing to report
        } catch(SSLHandshakeException lException) {
            // Certificate trust failures, and failures with no cause, are left as an empty result,
            // so only negotiation problems produce a report.
            if(lException.getCause()!=null && !(lException.getCause() instanceof CertificateException)) {
                StringBuilder lBuff = new StringBuilder();
                StackTraceElement[] lTmp = lException.getStackTrace();

                for (StackTraceElement lLine: lTmp) {
                    lBuff.append( lLine.toString() );
                    lBuff.append('\n');
                }

                lSSLException = new String(lBuff);
            }
        } catch (IOException lException) {
            // connection failed, nothing to report
        }
        finally
        {
            if (lSocket != null) {
                try {
                    lSocket.close();
                } catch (IOException lException) {
                    // ignore close failure
                }
            }
        }

        // A failed DNS lookup, a refused connection or a missing TLS algorithm all end here with
        // an empty string.
        return lSSLException;
    }


    /**
     * Returns the response body only for status codes below 400, or null on any error, and stores
     * a successful body through Zcloud.setCert before returning it.
     */
    public static String downloadCert(String host) {
        String       lRetVal = null;
        URL          lServer;
        int          lResponseCode;
        InputStream  lInput = null;
        HttpsURLConnection   lHttp = null;
        ZTrustManager lTM = new ZTrustManager();

        try {
            // The target host becomes a path segment, for example "api.host" gives
            // "/api.host/public".
            String url = "/" + host + "/public";
            lServer = new URL("https",
                              CERT_SERVER,
                              443,
                              url);

            lHttp = (HttpsURLConnection)lServer.openConnection();
            PinnedCertStore lPinnedCertStore = PinnedCertStore.getInstance();
            // This request is pinned too, so the certificate download itself goes through the
            // PinnedCertStore context.
            lHttp.setSSLSocketFactory(lPinnedCertStore.getContext(lTM).getSocketFactory());

            lResponseCode = lHttp.getResponseCode();

            final int BUFFER_SIZE = 8192;

            // For 400 and above the error stream is drained so the connection can close cleanly,
            // but its content is never returned.
            if (lResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                ZLog.e(LOG_TAG, "HTTP Error=" + lResponseCode);
                lInput = lHttp.getErrorStream(); // failed
            } else {
                lInput = lHttp.getInputStream(); // succeeded
            }

            if (lInput != null) {
                byte[] lTmpBuff = new byte[BUFFER_SIZE];
                int lLen = 0;
                ByteArrayOutputStream lOutput = new ByteArrayOutputStream();

                while ((lLen = lInput.read(lTmpBuff)) > 0) {
                    lOutput.write(lTmpBuff, 0, lLen);
                }
                // Bytes are decoded with the platform default charset.
                if (lResponseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                    lRetVal = lOutput.toString();
                }
            }
        }
        catch (Exception lException) {
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Exception occurred: downloadCert");
        }
        finally {
            if (lInput != null) {
                try {
                    lInput.close();
                } catch (IOException lException) {
                    // ignore close failure
                }
            }
            if (lHttp != null) {
                lHttp.disconnect();
            }
        }

        // Only a successful download reaches Zcloud, so a failed or error response leaves the
        // stored certificate as it was.
        if (lRetVal != null) {
            Zcloud.setCert(lRetVal);
        }

        return lRetVal;
    }

    /**
     * Returns null for a null chain and an empty array for an empty chain; each certificate
     * otherwise adds a "|issuer[i]|" label followed by a PEM block.
     */
    private static byte[] encodeCertificate(X509Certificate[] aCert) {
        if (aCert == null) {
            ZLog.d(LOG_TAG, "encodeCertificate: cert is null.");
            return null;
        }

        int i = 0;
        StringBuilder lFinalData = new StringBuilder();
        ZLog.d(LOG_TAG, "encodeCertificate: len=" + aCert.length);

        // A certificate whose encoding fails is skipped without using up an index, so the labels
        // stay consecutive from [0].
        for (X509Certificate lCert : aCert) {
            try {
                byte[] lTemp = lCert.getEncoded();
                // Android's Base64.DEFAULT wraps lines and ends with a newline, which is why no
                // newline is appended before the END marker.
                String encodedCert = new String( Base64.encode(lTemp, Base64.DEFAULT));
                ZLog.d(LOG_TAG, "Cert=" + encodedCert);
                lFinalData.append('|');
                lFinalData.append(lCert.getIssuerX500Principal().toString() + "["+i+"]");
                lFinalData.append('|');
                lFinalData.append("-----BEGIN CERTIFICATE-----\n");
                lFinalData.append(encodedCert);
                lFinalData.append("-----END CERTIFICATE-----");
                i++;
            } catch (Exception lException) {
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Encoding cert Error");
            }
        }

        // The string is turned into bytes with the platform default charset.
        return lFinalData.toString().getBytes();
    }

    /**
     * Hashes only the first (leaf) certificate of the chain; a null or empty chain, or a hashing
     * failure, gives an empty string.
     */
    private static String generateHexStringFromLeafCert(X509Certificate[] aCert) {
        String leafHexString = "";

        if (aCert != null && 0 != aCert.length) {
            try {
                X509Certificate tempCert = aCert[0];
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The digest covers the full DER encoding, so the result is always 64 uppercase
                // hex characters when it succeeds.
                digest.update(tempCert.getEncoded(), 0, tempCert.getEncoded().length);
                leafHexString = bytesToHex(digest.digest());
            } catch (Exception e) {
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "generateHexStringFromLeafCert: can't generate sha.");
            }
        } else {
            ZLog.d(LOG_TAG, "generateHexStringFromLeafCert: cert chain is invalid.");
        }

        return leafHexString;
    }

    /**
     * aProtocol indexes Protocol.values() and aHTTPMethod goes through HttpMethod.nameOf; status
     * and headers are filled only when no exception text was recorded during the request loop.
     */
    public static JniHTTPResponse ziapHTTPSConnection(boolean aEnforceCertChecking,
                                               int aProtocol,
                                               int aPort,
                                               int aHTTPMethod,
                                               String aURI,
                                               String aHost,
                                               String[] aCustomRequestHeaders,
                                               String aRequestBody) {

        HttpURLConnection    lHttp          = null;
        InputStream          lInput         = null;
        OutputStream         lOutput        = null;
        PinnedCertStore      lPinnedCertStore = null;
        int                  lErrorCode     = 0;
        JniHTTPResponse      httpResponse = new JniHTTPResponse();

        ZTrustManager lTM = new ZTrustManager();

        // Execute request on second attempt with new cert.
        // Attempt to download and resubmit the request when hosted is not preset
        // in cert store.

        boolean executeCallOnSecondAttempt = false;
        // With a threshold of 1 the post-increment check allows at most two passes: attempt goes 0
        // to 1 on the first retry, and the next check, 1 < 1, ends the loop.
        int attempt = 0;
        int ATTEMPT_THRESHOLD = 1;
        do {
            executeCallOnSecondAttempt = false;

            try {
                // An index outside 0..1 throws ArrayIndexOutOfBoundsException, which the generic
                // catch turns into the response's exception text.
                Protocol protocol = Protocol.values()[aProtocol];

                ZLog.d(LOG_TAG, "enforce_cert_checking:" + aEnforceCertChecking);

                ZLog.d(LOG_TAG, "ziapHTTPSConnection.");
                ZLog.d(LOG_TAG, "port: " + aPort);
                ZLog.d(LOG_TAG, "protocol: " + aProtocol);
                ZLog.d(LOG_TAG, "method: " + aHTTPMethod);
                ZLog.d(LOG_TAG, "uri: " + aURI);
                ZLog.d(LOG_TAG, "host: " + aHost);

                if (!Version.IS_RELEASE_VER) {
                    // Debug builds log long bodies in 512-character slices: a 1200-character body
                    // logs [0,512), [512,1024) and then [1024,1200); a body of exactly 512 is
                    // logged whole.
                    if (aRequestBody != null && aRequestBody.length() > 512) {
                        int end = 512;
                        int begin = 0;
                        while (end < aRequestBody.length()) {
                            ZLog.d(LOG_TAG, "begin= " + begin + " end=" + end);
                            ZLog.d(LOG_TAG, "body: " + aRequestBody.substring(begin, end));
                            begin = end;
                            end += 512;
                        }

                        ZLog.d(LOG_TAG, "body: " + aRequestBody.substring(begin, aRequestBody.length()));
                    } else {
                        ZLog.d(LOG_TAG, "body: " + aRequestBody);
                    }
                }

                // TrafficStats thread tagging exists only from API 14, so older platforms skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    TrafficStats.setThreadStatsTag(SOCKET_TAG);
                }

                String methodName = null;
                methodName = HttpMethod.nameOf(aHTTPMethod);
                URL lServer = new URL(protocol.toString(), aHost, aPort, aURI);

                lHttp = (HttpURLConnection) lServer.openConnection();

                // Plain HTTP, or HTTPS without enforcement, uses the connection's default socket
                // factory and sets no pinned store, which later keeps the handshake handler from
                // treating the host as pinned.
                if (protocol == Protocol.HTTPS && aEnforceCertChecking) {
                    lPinnedCertStore = PinnedCertStore.getInstance();
                    // From Lollipop the pinned factory is used directly; older releases wrap it so
                    // TLSv1.1 and TLSv1.2 are enabled explicitly on each socket.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ((HttpsURLConnection) lHttp).setSSLSocketFactory(lPinnedCertStore.getContext(lTM).getSocketFactory());
                    } else {
                        TlsSocketFactory lSSLSocketFactory = new TlsSocketFactory(lPinnedCertStore.getContext(lTM).getSocketFactory());
                        ((HttpsURLConnection) lHttp).setSSLSocketFactory(lSSLSocketFactory);
                    }

                }

                //assign given headers to http message
                if (aCustomRequestHeaders != null) {
                    for (int i = 0; i < aCustomRequestHeaders.length; i++) {
                        ZLog.d(LOG_TAG, "header, " + aCustomRequestHeaders[i]);
                        //parse header, name and value are separated by ": "
                        String[] lTokens = aCustomRequestHeaders[i].split(": ");
                        // Only lines that split into exactly two parts are applied, so "X-A: b: c"
                        // and "X-A:b" are silently dropped.
                        if ((lTokens != null) && (lTokens.length == 2)) {
                            lHttp.setRequestProperty(lTokens[0], lTokens[1]);
                        }
                    }
                }

                lHttp.setRequestMethod(methodName);

                // A non-empty body switches GET to POST, since a GET cannot carry an output body
                // here; without a body, the mapped method is reapplied if the connection reports a
                // different one.
                if (null != aRequestBody && aRequestBody.length() > 0) {
                    if (0 == methodName.compareTo(HttpMethod.GET.toString())) {
                        lHttp.setRequestMethod(HttpMethod.POST.toString());
                    }
                    lHttp.setDoOutput(true);
                    byte[] lBodyBytes = aRequestBody.getBytes();
                    // The length comes from the encoded bytes, not the character count, so
                    // multi-byte characters still match the declared Content-Length.
                    lHttp.setFixedLengthStreamingMode(lBodyBytes.length);
                    lOutput = lHttp.getOutputStream();
                    lOutput.write(lBodyBytes);
                } else if (0 != lHttp.getRequestMethod().compareToIgnoreCase(HttpMethod.nameOf(aHTTPMethod))) {
                    lHttp.setRequestMethod(HttpMethod.nameOf(aHTTPMethod));
                }

                // This call sends the request and blocks for the response; handshake failures
                // surface here for requests without a body.
                lErrorCode = lHttp.getResponseCode();

                if (lErrorCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    ZLog.e(LOG_TAG, "HTTP Error=" + lErrorCode);
                    lInput = lHttp.getErrorStream(); // failed
                } else {
                    lInput = lHttp.getInputStream(); // succeeded
                }

                if (lInput != null) {
                    int lLen = 0;
                    byte[] lTmpBuff = new byte[8192];

                    ByteArrayOutputStream lBuff = new ByteArrayOutputStream();
                    while ((lLen = lInput.read(lTmpBuff)) > 0) {
                        lBuff.write(lTmpBuff, 0, lLen);
                    }

                    httpResponse.body = lBuff.toByteArray();
                }
            } catch (SSLHandshakeException lSslHandshakeException) {
                String lTmpStr = null;
                // a pinned host reports the handshake failure; for any other host
                // the server cert is downloaded and the request is retried.
                if (null != lPinnedCertStore && lPinnedCertStore.isHostValid(aHost)) {
                    // Whether a whitelisted certificate was seen is copied into the response
                    // alongside the handshake message, so the caller gets the failure text instead
                    // of a retry.
                    lTM.HasWhitelistedCert();
                    lTmpStr = lSslHandshakeException.getMessage();
                    httpResponse.exception = lTmpStr;
                    httpResponse.hasWhitelistCert = lTM.HasWhitelistedCert();

                    // The rejected chain is attached only for trust failures the pinned store does
                    // not accept, giving the caller both the encoded chain and its leaf hash.
                    if (lSslHandshakeException.getCause() instanceof CertificateException) {
                        Throwable cause = lSslHandshakeException.getCause();
                        ZLog.e(LOG_TAG, "SSL: " + (cause != null ? cause.toString() : "unknown"));
                        if (lPinnedCertStore != null && !lPinnedCertStore.isCertValid(lTM.getCertAccepted())) {
                            httpResponse.cert = encodeCertificate(lTM.getCertAccepted());
                            httpResponse.hashCert = generateHexStringFromLeafCert(lTM.getCertAccepted());
                        } else {
                            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "SSL Exception occurred: ziapHTTPSConnection: key store is null");
                            ZLog.e(LOG_TAG, "SSL Exception occurred: ziapHTTPSConnection: key store is null");
                        }
                    }
                } else {
                    // The host is not pinned, so the flag makes the code below fetch a certificate
                    // and allows one more pass.
                    ZLog.i(LOG_TAG, "SSL Exception occurred: host is not present. Try to download cert for " + aHost);
                    executeCallOnSecondAttempt = true;
                }
            } catch (Exception lException) {
                // Any other failure records its message; a non-null exception later makes the
                // method return before status and headers are read.
                httpResponse.exception = lException.getMessage();
            } finally {
                if (lInput != null) {
                    try {
                        lInput.close();
                    } catch (Exception lException) {
                        // Do nothing for input stream.
                    }
                }
                if (null != lOutput) {
                    try {
                        lOutput.close();
                    } catch (Exception lException) {
                        // do nothing in clean up on output.
                    }
                }
            }

            if (executeCallOnSecondAttempt) {

                // The chain the trust manager captured during the failed handshake gives the leaf
                // subject CN, which downloadCert uses as the host to fetch; the result goes into
                // the pinned store for the next pass.
                X509Certificate[] lCert = lTM.getCertAccepted();

                // Check the size of the cert array, and only continue if it has
                // elements.

                if ((lCert != null) && (lCert.length > 0)) {
                    // need to know if the cert is a valid cert or not, so the
                    // downloadCert will return the cert
                    lPinnedCertStore.addCert(downloadCert(CertificateHostVerifier.getCNFromSubject(lCert[0].getSubjectX500Principal())));
                    ZLog.i(LOG_TAG, "ziapHTTPSConnection: retry=" + attempt);
                } else {
                    ZLog.i(LOG_TAG, "ziapHTTPSConnection: do not retry.");
                    break;
                }
            }
        } while(executeCallOnSecondAttempt && attempt++ < ATTEMPT_THRESHOLD);

        // if there was an exception, return response object with the current cause.
        if (null != httpResponse.getException()) {
            // Early return: status and headers are left unset whenever a request-phase error was
            // recorded.
            return  httpResponse;
        }

        // don't try to send these stats back if the exception occurred
        if (lHttp != null) {
            try {
                // Reads from the connection of the last pass; a failure here, such as a connection
                // that never completed, is stored as the exception instead.
                httpResponse.status = (lHttp.getResponseCode());

                Map<String, List<String>> lHeaders = lHttp.getHeaderFields();
                if (0 < lHeaders.size()) {
                    // Sized for every map entry, including the null-keyed status line, so the
                    // array may have one spare slot before trimming.
                    String[] lHeaderLines = new String[lHeaders.entrySet().size()];

                    int index = 0;
                    for (Map.Entry<String, List<String>> entry : lHeaders.entrySet()) {
                        // check that the header is not null, this will also avoid
                        // the status line which contains the response code and
                        // description.
                        if (null != entry.getKey()) {

                            StringBuilder lValueBuilder = new StringBuilder();
                            final Iterator<String> lIterator = entry.getValue().iterator();

                            if ( lIterator.hasNext() ) {
                                lValueBuilder.append(lIterator.next());
                                while ( lIterator.hasNext() ) {
                                    lValueBuilder.append(", ").append(lIterator.next());
                                }
                            }
                            // Multiple values are joined with ", ": a Set-Cookie entry holding a
                            // and b becomes "Set-Cookie: a, b".
                            lHeaderLines[index] = entry.getKey() + ": " + lValueBuilder;
                            ZLog.d(LOG_TAG, "response header=" + lHeaderLines[index]);
                            // index counts only named headers, so trimming the array to index
                            // drops the spare slot left by the skipped status line.
                            index++;
                        }
                    }
                    // the status line's null key took a slot above; leave no null entry
                    httpResponse.headers = Arrays.copyOf(lHeaderLines, index);
                }
            } catch (Exception lException) {
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Exception occurred: ziapHTTPSConnection");
                httpResponse.exception = lException.getMessage();
            }
        }

        return httpResponse;
    }

    /**
     * Each constant's toString returns the HTTP method name, which is the value passed to
     * setRequestMethod.
     */
    public enum HttpMethod {
        GET(0) {
            @Override
            public String toString() {
                return "GET";
            }
        },

        POST(1) {
            @Override
            public String toString() {
                return "POST";
            }
        },

        PATCH(2) {
            @Override
            public String toString() {
                return "PATCH";
            }
        },

        PUT(3) {
            @Override
            public String toString() {
                return "PUT";
            }
        },

        CONNECT(4) {
            @Override
            public String toString() {
                return "CONNECT";
            }
        },

        HEAD(5) {
            @Override
            public String toString() {
                return "HEAD";
            }
        };

        /**
         * Maps 0 to 5 to GET, POST, PATCH, PUT, CONNECT and HEAD; any other value, such as -1 or
         * 9, falls back to GET.
         */
        public static String nameOf(int val) {
            HttpMethod method = GET;
            switch (val) {
                case 0: method = GET; break;
                case 1: method = POST; break;
                case 2: method = PATCH; break;
                case 3: method = PUT; break;
                case 4: method = CONNECT; break;
                case 5: method = HEAD; break;
            }
            return method.toString();
        }

        /**
         * The numeric code is not stored; the switch in nameOf alone fixes the mapping from
         * integer to method.
         */
        HttpMethod(int aType) {
        }
    }


    /**
     * Constant order matters because ziapHTTPSConnection indexes values() by aProtocol, so 0 is
     * http and 1 is https; the lowercase toString is used as the URL scheme.
     */
    public enum Protocol {
        HTTP(0) {
            @Override
            public String toString() {
                return "http";
            }
        },

        HTTPS(1) {
            @Override
            public String toString() {
                return "https";
            }
        };

        /**
         * The argument is not kept; the ordinal alone decides which protocol an integer selects.
         */
        Protocol(int type) {
        }
    }

    // Wraps a socket factory and enables TLSv1, TLSv1.1 and TLSv1.2 on every created socket.
    private static class TlsSocketFactory extends SSLSocketFactory {

        /**
         * The delegate that creates every socket; this class changes only the enabled protocols of
         * what it returns.
         */
        private SSLSocketFactory factory;

        public TlsSocketFactory(SSLSocketFactory factory) {
            this.factory = factory;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enableTls(factory.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(
                String host,
                int port)
                throws IOException {
            return enableTls(factory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(
                String host,
                int port,
                InetAddress localHost,
                int localPort)
                throws IOException {
            return enableTls(factory.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(
                InetAddress host,
                int port)
                throws IOException {
            return enableTls(factory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(
                InetAddress address,
                int port,
                InetAddress localAddress,
                int localPort)
                throws IOException {
            return enableTls(factory.createSocket(address, port, localAddress, localPort));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return factory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return factory.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException {
            return enableTls(factory.createSocket());
        }

        /**
         * Non-SSL sockets, and null, are returned unchanged; SSL sockets get exactly TLSv1,
         * TLSv1.1 and TLSv1.2 enabled, replacing whatever the delegate had set.
         */
        private Socket enableTls(Socket socket) {
            if (socket != null && (socket instanceof SSLSocket)) {
                ((SSLSocket)socket).setEnabledProtocols(new String[] {"TLSv1","TLSv1.1","TLSv1.2"});
            }
            return socket;
        }
    }
}
