/*
 * Runs the VPN tunnel over TLS on a non-blocking SocketChannel, driven by an SSLEngineManager.
 * connect builds an SSLContext from a KeyChain client certificate and the platform trust store,
 * wrapped to add optional certificate or public-key pinning. It then opens the socket through the
 * superclass and drives the handshake before returning. After that, writeC and readC pass data
 * through the manager, each guarded by its own lock. close releases the manager, streams and
 * socket, and a null manager marks the tunnel as closed.
 */
package com.elrero.centaur.android;

import android.net.VpnService;

import com.elrero.centaur.android.sslengine.SSLEngineManager;
import com.elrero.common.MiLog;
import com.elrero.common.utils.KeyChainUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL tunnel implementation using a nio SocketChannel and Custom SSLEngine.
 */
public class NIOSslTunnelSocketImpl extends TcpTunnelSocketImpl implements SocketTunnelInterface {
    /**
     * Created only after the channel connects, and set back to null by close; reads and writes on
     * a null manager throw.
     */
    private SSLEngineManager manager;
    /**
     * The platform's default X509 trust manager. The wrapper below delegates chain checks and
     * accepted issuers to it.
     */
    private X509TrustManager x509Tm;
    /**
     * Separate locks let one reader and one writer work at the same time, while concurrent writes,
     * or concurrent reads, are serialized.
     */
    private final Lock writeLock = new ReentrantLock();
    private final Lock readLock = new ReentrantLock();
    /**
     * Set by the manager's completion callback; connect fails if it is still false after the
     * initial write.
     */
    private boolean handshakeComplete;

    /**
     * readC stops reading once the buffer position reaches 90% of its capacity.
     */
    private static final float PRETTY_FULL = 0.90f;

    public NIOSslTunnelSocketImpl(Object tag) {
        super(tag == null ? NIOSslTunnelSocketImpl.class.getSimpleName() : tag);
    }

    @Override
    public void connect(VpnService vpnService, VpnConfiguration vpnConfig) throws IOException {
        try {
            MiLog.d(tag, "nio connect");

            KeyManagerFactory certMgrFactory = KeyChainUtils.keyMangerFactoryForAlias(vpnService.getApplicationContext(), vpnConfig.getAlias(), vpnConfig.getClientCertsNumInChain());

            TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            tmFactory.init((KeyStore) null);

            for (TrustManager tm : tmFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    x509Tm = (X509TrustManager) tm;
                    break;
                }
            }
            TrustManager[] trustT = {
                    new X509TrustManager() {

                        public void checkClientTrusted(X509Certificate[] cert, String client) throws CertificateException {
                            x509Tm.checkClientTrusted(cert, client);
                        }

                        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                            MiLog.d(tag, "Checking VPN server cert trust");
                            // Standard chain validation runs first, and pinning is checked only if
                            // the chain is trusted.
                            x509Tm.checkServerTrusted(certs, authType);
                            if (certs.length < 1) {
                                throw new CertificateException("No VPN Server Certificate found");
                            }
                            MiLog.d(tag, "Found VPN Server Certificate: " + certs[0].getSubjectX500Principal().getName());
                            // verify the pinning if configured
                            if (vpnConfig.isTaggedDisablePinning(tag)) {
                                return;
                            }
                            MiLog.d(tag, "Checking VPN Certificate for pinning");
                            // Access-tagged tunnels pin the server's encoded public key; other
                            // tunnels pin the full encoded leaf certificate.
                            byte[] pinningKey = ((VpnTag)tag).isFrom(VpnConfiguration.TAG_ACCESS) ?
                                    vpnConfig.getTaggedDecodedServerPublicKey(tag) :
                                    vpnConfig.getTaggedDecodedServerCertificate(tag);
                            byte[] encoded = ((VpnTag)tag).isFrom(VpnConfiguration.TAG_ACCESS) ?
                                    certs[0].getPublicKey().getEncoded() :
                                    certs[0].getEncoded();
                            // The configured bytes must match exactly. Any difference aborts the
                            // handshake with a CertificateException.
                            if (!Arrays.equals(encoded, pinningKey)) {
                                throw new CertificateException("VPN Server Certificate pinning failed");
                            }
                        }

                        public X509Certificate[] getAcceptedIssuers() {
                            return x509Tm.getAcceptedIssuers();
                        }
                    }
            };
            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(certMgrFactory.getKeyManagers(), trustT, new SecureRandom());
            InetSocketAddress dest = resolve(vpnService, vpnConfig);
            // SNI host: for the access tunnel with device-id appending enabled, it is derived from
            // the resolved host name and device UUID; otherwise it is the configured server name.
            String sslHostname = (vpnConfig.getAccessTunnelAppendDeviceIdToTenant()
                    && tag.equals(VpnConfiguration.TAG_ACCESS))
                    ? TcpTunnelSocketImpl.sslHostNameForAccessHostname(dest.getHostName(), vpnConfig.getDeviceUUID())
                    : vpnConfig.getTaggedServer(tag);
            // The superclass opens the socket; its channel is used from here on.
            super.connect(vpnService, vpnConfig);
            SocketChannel channel = socket.getChannel();
            // Switched to non-blocking mode, so finishConnect below is polled until the connection
            // completes.
            channel.configureBlocking(false);
            SSLEngine engine = sslContext.createSSLEngine(sslHostname, dest.getPort());
            engine.setUseClientMode(true);
            handshakeComplete = false;
            while (!channel.finishConnect()) {
                MiLog.v(tag, "awaiting channel connect complete");
            }
            // The callback marks the handshake as done so that connect can check it afterwards.
            manager = new SSLEngineManager(engine, () -> {
                handshakeComplete = true;
            }, channel);
            writeLock.lock();
            try {
                // Writing an empty buffer drives the handshake without sending application data.
                // It runs under writeLock so no data write can overlap it.
                manager.write(ByteBuffer.allocate(0));
            } finally {
                writeLock.unlock();
            }
            if (!handshakeComplete) {
                throw new IOException("Error during connection to VPN: handshake failed to complete");
            }
            // Standard hostname verification runs only when pinning is disabled and the SNI name
            // equals the configured server, so a pinned or derived-host connection skips it.
            if (vpnConfig.isTaggedDisablePinning(tag) && sslHostname.equals(vpnConfig.getTaggedServer(tag))
                    && !HttpsURLConnection.getDefaultHostnameVerifier().verify(sslHostname, engine.getSession())) {
                throw new SSLPeerUnverifiedException("VPN Server hostname verification failed");
            }
        } catch (KeyManagementException | KeyStoreException | CertificateException | NoSuchAlgorithmException e) {
            MiLog.e(tag, "Could not create Tunnel to VPN Server : " + e.getMessage());
            throw new IOException("Could not create Tunnel to VPN : " + e.getMessage());
        }
    }

    @Override
    public int writeC(ByteBuffer bb) throws IOException {
        // always write entire buffer
        return writeC(bb, bb.position(), bb.limit() - bb.position());
    }

    @Override
    protected int writeC(ByteBuffer bb, int off, int len) throws IOException {
        if (manager == null) {
            throw new IOException("nio write: channel is closed");
        }
        if (!bb.hasArray()) {
            throw new IOException("ByteBuffer does not have backing byte array for write");
        }
        writeLock.lock();
        try {
            ByteBuffer wrappedBb = ByteBuffer.wrap(bb.array(), off, len);
            int written = manager.write(wrappedBb);
            bb.position(bb.position() + written);
            return written;
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public int readC(ByteBuffer bb) throws IOException {
        if (manager == null) {
            throw new IOException("nio read: channel is closed");
        }
        if (!bb.hasArray()) {
            throw new IOException("ByteBuffer does not have backing byte array for read");
        }
        readLock.lock();
        try {
            int totalRead = 0;
            while (true) {
                int mgrRead = manager.read(bb);
                totalRead += mgrRead;
                if (MiLog.isVerboseEnabled() && MiLog.logTraffic == MiLog.TV_ALL) {
                    MiLog.v(tag, "read " + mgrRead + " bytes");
                }
                // break loop when we have filled buffer too much
                float percentUsed = ((float) bb.position()) / bb.capacity();
                if (mgrRead <= 0 || percentUsed >= PRETTY_FULL) { // break when we have filled
                    break;
                }
            }
            return totalRead;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void close() {
        try {
            MiLog.d(tag, "nio closing all streams for the channel");
            if (manager != null) {
                manager.close();
                manager = null;
            }
            if (in != null) {
                in.close();
                in = null;
            }
            if (out != null) {
                out.close();
                out = null;
            }
            if (socket != null) {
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
