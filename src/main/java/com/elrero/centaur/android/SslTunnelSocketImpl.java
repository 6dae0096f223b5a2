/*
 * Upgrades the parent's plain TCP tunnel to TLS, with a client certificate and a pinned server
 * certificate or key. connect lets the parent resolve and connect its plain socket, layers an SSL
 * socket over it and runs the handshake. It then replaces the parent's in and out streams with the
 * SSL streams, so the parent's read and write take their stream path and carry encrypted data. The
 * socket field here holds the SSL socket and hides the parent's plain socket, which the parent's
 * protect, getFD and blocking methods keep using. close shuts the SSL layer and then hands over to
 * the parent.
 */
package com.elrero.centaur.android;

import android.net.VpnService;

import com.elrero.common.MiLog;
import com.elrero.common.utils.KeyChainUtils;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Openssl has the following constraint in the sni hostname parameter:
 * "Server name indication, only linux standard definition: 64 chars, 63 without null-termination"
 *
 */
public class SslTunnelSocketImpl extends TcpTunnelSocketImpl implements SocketTunnelInterface {

    // the ssl socket layered over the plain socket of the super class
    protected Socket socket;

    // default trust manager, consulted before the pinning checks
    private X509TrustManager x509Tm;

    /**
     * A null tag falls back to the class name. The parent constructor also opens the unconnected
     * socket channel that connect uses later.
     */
    public SslTunnelSocketImpl(Object tag) {
        super(tag == null ? "SslTunnelSocketImpl" : tag);
    }

    /**
     * create a ssl socket with client and server authentication
     * on top of the connected plain socket
     */
    @Override
    public void connect(VpnService vpnService, VpnConfiguration vpnConfig) throws IOException {
        // Checked key, store, certificate and algorithm failures below are rethrown as an
        // IOException with the same message. Handshake errors are already IOExceptions and pass
        // through unwrapped.
        try {
            // The client key and chain come from the configured key chain alias, with the
            // configured number of chain certificates, and are offered for client authentication.
            KeyManager km = KeyChainUtils.fromAlias(vpnService.getApplicationContext(), vpnConfig.getAlias(), vpnConfig.getClientCertsNumInChain());

            TrustManagerFactory factory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore selects the platform's default trust store. The
            // first X509 trust manager found is kept in x509Tm for the wrapper below.
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    x509Tm = (X509TrustManager) tm;
                    break;
                }
            }

            // Each check first delegates to the default manager, so normal chain validation still
            // runs before any pinning.
            TrustManager[] tm = new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    x509Tm.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    MiLog.d(tag, "Checking VPN server cert trust");
                    x509Tm.checkServerTrusted(chain, authType);
                    if (chain.length < 1) {
                        throw new CertificateException("No VPN Server Certificate found");
                    }

                    MiLog.d(tag, "Found VPN Server Certificate: " + chain[0].getSubjectX500Principal().getName());

                    // Pinning compares raw encodings. For tags from the access type, only the
                    // leaf's public key must equal the stored key. For other tags, the whole leaf
                    // certificate must match byte for byte. Any difference, including a missing
                    // stored value, fails the handshake.
                    if (!vpnConfig.isTaggedDisablePinning(tag)) {
                        MiLog.d(tag, "Checking VPN Certificate for pinning");

                        // check pinned server certificate (or pinned public key for Access)
                        byte[] storedServerCert = ((VpnTag) tag).isFrom(VpnConfiguration.TAG_ACCESS)
                            ? vpnConfig.getTaggedDecodedServerPublicKey(tag) : vpnConfig.getTaggedDecodedServerCertificate(tag);
                        byte[] actualServerCert = ((VpnTag) tag).isFrom(VpnConfiguration.TAG_ACCESS)
                            ? chain[0].getPublicKey().getEncoded() : chain[0].getEncoded();
                        if (!Arrays.equals(actualServerCert, storedServerCert)) {
                            throw new CertificateException("VPN Server Certificate pinning failed");
                        }
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return x509Tm.getAcceptedIssuers();
                }
            } };

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(new KeyManager[]{km}, tm, new SecureRandom());
            SSLSocketFactory sslFactory = sc.getSocketFactory();

            // When the device id is to be appended for the access tag, the handshake's SNI name is
            // derived. For example, server tenant.example.org with device id abc becomes
            // tenant--abc.example.org. The port stays the configured one.
            if (vpnConfig.getAccessTunnelAppendDeviceIdToTenant() && tag.equals(VpnConfiguration.TAG_ACCESS)) {
                // no Openssl support, the standard limit should be followed!
                String sniHost = TcpTunnelSocketImpl.sslHostNameForAccessHostname(vpnConfig.getTaggedServer(tag), vpnConfig.getDeviceUUID());
                super.connect(vpnService, vpnConfig);
                // autoClose is false, so closing the SSL socket leaves the plain parent socket
                // open. That is why close also runs the parent's close.
                socket = sslFactory.createSocket(super.socket, sniHost, vpnConfig.getTaggedPort(tag), false);
                SSLSocket sslSocket = (SSLSocket) socket;
                // Forcing the handshake here makes trust, pinning and client-auth failures surface
                // from connect, not on the first read or write.
                sslSocket.startHandshake();
                in = socket.getInputStream();
                // From here on, the parent's read and write use these SSL streams, because they
                // prefer in and out over the raw channels.
                out = socket.getOutputStream();
            } else {
                super.connect(vpnService, vpnConfig);
                socket = sslFactory.createSocket(super.socket, vpnConfig.getTaggedServer(tag), vpnConfig.getTaggedPort(tag), false);
                SSLSocket sslSocket = (SSLSocket) socket;
                sslSocket.startHandshake();
                // Host name verification runs only when pinning is disabled for this tag. With
                // pinning on, no name check is made here.
                if (vpnConfig.isTaggedDisablePinning(tag)
                        && !HttpsURLConnection.getDefaultHostnameVerifier().verify(vpnConfig.getTaggedServer(tag), sslSocket.getSession())) {
                    throw new SSLPeerUnverifiedException("VPN Server hostname verification failed");
                }
                in = socket.getInputStream();
                out = socket.getOutputStream();
            }

        } catch (final KeyManagementException | KeyStoreException | CertificateException
                | NoSuchAlgorithmException e) {
            MiLog.e(tag, "Could not create Tunnel to VPN Server : " + e.getMessage());
            throw new IOException("Could not create Tunnel to VPN : " + e.getMessage());
        }
    }

    /**
     * Limits for the derived SNI name. 63 is the length cap stated in the class comment.
     */
    static final String SNI_HOST_SEPARATOR = "--";
    static final int SNI_HOST_MAX_LENGTH = 63;

    /**
     * Joins the first host label, the separator and the device id, cuts the result to 63
     * characters, then re-appends the domain from the first dot on. The cap applies only to the
     * first part, so the whole name can be longer.
     */
    protected static String sslHostNameForAccessHostname(final String accessHost, final String deviceUUID) {
        final String computed = accessHost.substring(0, accessHost.indexOf('.'))
            + SNI_HOST_SEPARATOR + deviceUUID;
        final String limited = StringUtils.left(computed, SNI_HOST_MAX_LENGTH);
        // keep the domain part of the host unchanged
        return limited + accessHost.substring(accessHost.indexOf('.'));

    }

    /**
     * Closes the SSL streams and socket, then always runs the parent's close in finally, which
     * closes the plain socket, the channels and the descriptor. in and out are nulled here, so the
     * parent does not close them again. An IOException skips the remaining closes in this method
     * but not the parent's.
     */
    @Override
    public void close() {
        try {
            // Since each class should be responsible for closing its own resources these need to be closed first
            if(in != null) {
                in.close();
                in = null;
            }

            if(out != null) {
                out.close();
                out = null;
            }

            if(socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            MiLog.w(tag, "Could not close socket: " + socket);
            MiLog.reportException(tag, e);
        } finally {
            super.close();
        }
    }
}
