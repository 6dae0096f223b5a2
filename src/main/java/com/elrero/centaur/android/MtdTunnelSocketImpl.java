/*
 * Provides a tunnel socket for MTD protection that opens no network connection of its own. connect
 * only checks that the service has an MTD manager. Outgoing packets are handed to
 * zvpnApi.sendPacket, while read always reports RES_ZVPN_ERROR. Blocking, probing and DNS
 * preparation are no-ops.
 */
package com.elrero.centaur.android;

import android.net.VpnService;

import com.elrero.common.MiLog;
import com.prinevia.zdetection.service.ZVpnApi;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * NOP Non-TCP tunnel for MTD protection
 */

public class MtdTunnelSocketImpl extends TcpTunnelSocketImpl implements SocketTunnelInterface {
    private static final String TAG = "MtdTunnelSocket";

    /**
     * Minimum IPv4 header size, used only to flag suspiciously short writes.
     */
    private static final int IP_HDR_LEN = 20; //bytes

    /**
     * Result codes are negative so they cannot be confused with a byte count returned by write.
     */
    public static final int RES_SUCCESS = -1;
    public static final int RES_FAILED = -2;
    public static final int RES_ZVPN_ERROR = -3;

    /**
     * Must be assigned before write is called; until then write returns RES_ZVPN_ERROR.
     */
    public ZVpnApi zvpnApi;

    public MtdTunnelSocketImpl(Object tag) {
        super(tag == null ? "MtdTunnelSocketImpl" : tag, false);
    }

    @Override
    public void connect(VpnService vpnService, VpnConfiguration vpnConfig) throws IOException {
        // The service must be an MIVpnService with a non-null MTD manager. Otherwise connect fails
        // with an IOException and no further setup happens.
        if (vpnService == null || ((MIVpnService)vpnService).getMtdManager() == null) {
            MiLog.d(TAG, "MTD manager is null");
            throw new IOException("MTD manager is not initialized");
        }
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public void configureBlocking(boolean block) throws IOException {
        //NOP
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public FileDescriptor getFD() {
        // pfd comes from the superclass; while it is unset this returns null instead of throwing.
        if(pfd == null)
            return null;
        return pfd.getFileDescriptor();
    }

    @Override
    protected void setProbe(VpnService vpnService, int ourPort, int ourIP, int peerPort, int peerIP) {
        // No probe is created for this tunnel, whatever ports and addresses are passed in.
        probe = null;
    }

    @Override
    public int read(ByteBuffer buf) {
        // Nothing is ever read through this socket; callers always receive the error code.
        return RES_ZVPN_ERROR;
    }

    @Override
    public int write(ByteBuffer buf, int offset, int length) throws IOException {
        int res = RES_FAILED;
        if (zvpnApi == null) {
            MiLog.v(tag, "zvpnApi is null");
            return RES_ZVPN_ERROR;
        }
        // A short packet is only logged; it is still handed to sendPacket.
        if (length < IP_HDR_LEN) {
            MiLog.e(tag, "packet size to write is too small " + length);
        }
        // Sends from the buffer's backing array, so buf must be array-backed. On success it
        // returns length, for example 60 for a 60-byte packet; if sendPacket fails, it returns
        // RES_FAILED.
        boolean succ = zvpnApi.sendPacket(buf.array(), offset, length);
        if (succ) {
            res = length;
        }

        return res;
    }

    @Override
    public void prepareDNS(boolean isSplitRoute, HashMap<InetAddress, InetAddress> dnsServers, DNSPacket dnsPkt, ByteBuffer buf) {

    }
}
