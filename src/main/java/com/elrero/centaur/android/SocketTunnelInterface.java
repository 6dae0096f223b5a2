package com.elrero.centaur.android;

import android.net.VpnService;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Tunnel connection to a VPN server. In TcpTunnelSocketImpl, connect() comes first and
 * startRelay() afterwards; relayStarted() reports whether startRelay() ran, and close() clears it.
 * getLastTime() returns System.currentTimeMillis() stamps, which are set at connect and then moved
 * only by read() and write() calls that transfer at least one byte. probe() writes without
 * updating these stamps, so probe traffic never counts as activity.
 */
public interface SocketTunnelInterface {
    /**
     * @see SocketChannel#connect(SocketAddress remote)
     */
    public void connect(VpnService vpnService, VpnConfiguration vpnConfig) throws IOException;

    /**
     * See {@link SslTunnelSocketImpl#startRelay(VpnService vpnService, VpnConfiguration vpnConfig)}
     */
    public void startRelay(VpnService vpnService, VpnConfiguration vpnConfig);

    /**
     * @return true if startRelay() had been called.
     */
    public boolean relayStarted();

    /**
     * @see SocketChannel#read(ByteBuffer dst)
     */
    public int read(ByteBuffer dst) throws IOException;

    /**
     * @see SocketChannel#write(ByteBuffer src)
     */
    public int write(ByteBuffer src) throws IOException;

    /**
     * @see SocketChannel#write(ByteBuffer src)
     */
    public int write(ByteBuffer src, int srclimit, int srcpos) throws IOException;

    /**
     * @see SocketChannel#write(ByteBuffer src)
     */
    public int probe(ByteBuffer src) throws IOException;


    /**
     *
     * @param dnsEnabled only resolve address if true
     * @param addressMap map address
     * @param dnspacket
     * @param networkBuf re-used byte buffer for storing network packet data
     */
    void prepareDNS(boolean dnsEnabled, HashMap<InetAddress, InetAddress> addressMap, DNSPacket dnspacket, ByteBuffer networkBuf);
    /**
     * @see SocketChannel#configureBlocking(boolean block)
     */
    public void configureBlocking(boolean block) throws IOException;

    /**
     * @see SocketChannel#isBlocking()
     */
    public boolean isBlocking();

    /**
     * @see VpnService#protect(int socket)
     */
    public boolean protect(VpnService vpnService);

    /**
     * @see SocketChannel#close()
     */
    public void close();

    /**
     * @return returns a string of form: local <-> remote to be used for logging.
     */
    public String getConnInfo();

    /**
     * @return the remote socket address i.e. the aug server address
     */
    public InetSocketAddress getRemoteAddress();

    /**
     * @return the tag used for keeping track of different connections. E.g. the ssl connection to access is tagged with 'access'
     *
     * This allows to use different ssl settings and multiple different connection types over Centaur.
     */
    public Object getTag();

    /**
     * @return the FileDescriptor of the socket channel. Or null if not valid.
     */
    public FileDescriptor getFD();

    /**
     * 1: returns last read operation time
     * 2: returns last write operation time
     * any other value: returns the later of last read & write time
     *
     * all return values are Java system time in milliseconds
     */
    public long getLastTime(int rwOption);
}
