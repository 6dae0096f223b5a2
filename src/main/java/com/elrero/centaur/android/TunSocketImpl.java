/*
 * Makes the inherited TCP tunnel socket work on the Linux tun device: connect takes the tun file
 * descriptor from the VPN service and opens the inherited input and output channels (cin, cout) on
 * it in place of a network socket. connect must run before getFD or configureBlocking, which use
 * the stored descriptor. Protection, DNS preparation and probing do nothing here.
 */
package com.elrero.centaur.android;

import android.net.VpnService;

import com.elrero.common.MiLog;
import com.elrero.common.utils.StringUtils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 *  Implements a SocketTunnelInterface (albeit a partial such implementation) to route traffic directly to the linux
 *  tun device.
 */
public class TunSocketImpl extends TcpTunnelSocketImpl implements SocketTunnelInterface {
    private static final String TAG="TunSocketImpl";
    protected FileDescriptor fd;
    protected boolean blocking = false;

    @SuppressWarnings("unused")
    public TunSocketImpl(Object tag) {
        super(tag!=null?tag:TAG, false );
    }

    /**
     * Throws a RuntimeException on a null descriptor, so cin and cout are never built from a
     * missing fd; both channels share the one descriptor for reading and writing.
     */
    protected void connect(FileDescriptor fd) {
        this.fd = fd;
        if( this.fd == null ) {
            MiLog.d( tag, "Tun FD is null");
            throw new RuntimeException( "Tun FD is null" );
        }
        cin = new FileInputStream( fd ).getChannel();
        cout = new FileOutputStream( fd ).getChannel();
    }

    @Override
    public void connect(VpnService vpn, VpnConfiguration config) throws IOException {
        // The remote address is only the tun IP with port 0; when the configuration has no tun IP,
        // a fixed default address is used.
        remoteAddr = new InetSocketAddress( !StringUtils.isEmpty(config.getTunIP()) ? config.getTunIP() : "172.16.13.9", 0 );
        connect( ((MIVpnService)vpn).getOsTunIntfFD() );
    }

    @Override
    public void configureBlocking(boolean shouldBeBlocking) throws IOException {
        // Remembers the last mode set, so a repeated call with the same value skips setFDBlocking;
        // the descriptor is assumed non-blocking at first.
        if( blocking != shouldBeBlocking ) {
            setFDBlocking( fd, shouldBeBlocking );
            blocking = shouldBeBlocking;
        }
    }

    @Override
    public boolean isBlocking() {
        return blocking;
    }

    @Override
    public boolean protect(VpnService vpn) {
        // Always reports false; the tun descriptor is never passed to VpnService.protect.
        return false;
    }

    @Override
    public void prepareDNS(boolean enqueue, HashMap<InetAddress, InetAddress> originToProxyDNSIP, DNSPacket dnsPacket, ByteBuffer buf) {
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public FileDescriptor getFD() {
        return fd;
    }

    @Override
    protected void setProbe(VpnService vpn, int hellointerval, int toleranceFactor, int helloTimeOut, int proxyTimeout) {
        // no probe on the tun device
        probe = null;
    }
}
