/*
 * Relays one app's UDP flow through a real DatagramChannel. write takes an IPv4/UDP packet from
 * the app, accepts it only if its source matches the endpoint taken from the tag, and sends the
 * payload to its destination or to an address set by alterDest. read receives a datagram and
 * writes IPv4 and UDP headers in front of it, addressed back to the app. write records the
 * original destination, which read needs to answer on its behalf when the destination is altered.
 * connect binds the socket first; read and write times feed getLastTime.
 */
package com.elrero.centaur.android;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.elrero.common.MiLog;
import com.elrero.common.utils.UtilHelper;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;

/**
 * Implements a socket for UDP
 */
public class UdpSplitSocketImpl implements SocketTunnelInterface {

    protected Object tag = null;
    /**
     * Set by the constructor so read fills in the IPv4 header checksum.
     */
    protected boolean calcIPHCS;
    /**
     * Off by default, so read leaves the UDP checksum zero, which in IPv4 means no checksum.
     */
    protected boolean calcUDPCS;
    protected InputStream zFIS;
    protected OutputStream zFOS;

    protected DatagramSocket socket;
    protected DatagramChannel sc;
    protected ParcelFileDescriptor pfd;
    protected InetSocketAddress originSrc;
    protected InetSocketAddress originDst;
    protected InetSocketAddress lastRemote;
    /**
     * When set, write sends here instead of the packet's destination, and read makes replies
     * appear to come from originDst.
     */
    protected InetSocketAddress alterdDst;
    protected long startTime;
    protected long lastWrite;
    protected long lastRead;

    /**
     * With block1 holding the first two header bytes, the mask and shift extract the IHL nibble:
     * 0x4500 & 0xF00 = 0x500, shifted by 8 gives 5, times 4 bytes gives a 20-byte header.
     */
    protected final int pIHLMask = 0xF00;
    protected final int shiftUDPOffset = 8;
    protected final int bytesIHL = 4;
    /**
     * Undoes sign extension of ports read as short: 0xC350 reads as negative, and masking gives
     * 50000.
     */
    protected static final int UNSIGNED = 0xffff;

    protected ParcelFileDescriptor zProtectDirectFD;

    protected boolean relayStarted;

    /**
     * tag must be null or a VpnTag whose subTag is the app's source endpoint. If the channel
     * cannot be opened, sc and socket stay null and read and write throw IOException.
     */
    protected UdpSplitSocketImpl(Object tag) {
        this.tag = tag;
        calcIPHCS = true;
        calcUDPCS = false;

        try {
            originSrc = (tag == null) ? null : (InetSocketAddress) ((VpnTag) tag).subTag();
            sc = DatagramChannel.open();
            socket = sc.socket();
        } catch (IOException e) {
            MiLog.w(tag + "", "Shouldn't get this exception: " + e);
        }
    }

    @Override
    public Object getTag() {
        return tag;
    }

    /**
     * Alter outgoing destination address.
     */
    public void alterDest(InetSocketAddress dst) {
        alterdDst = dst;
    }

    /**
     * Local bind
     */
    private void bind(VpnService vpn, String host, int port) throws IOException {
        InetSocketAddress interfaceIP = new InetSocketAddress(host, port);
        socket.bind(interfaceIP);
        MiLog.i(tag + "", "Bound UDP socket to " + socket.getLocalSocketAddress() + " for " + tag );
        // The timestamps start at bind time, so idle time is measured from the bind even before
        // any traffic.
        startTime = System.currentTimeMillis();
        lastWrite = startTime;
        lastRead = startTime;
    }

    @Override
    public void connect(VpnService vpn, VpnConfiguration config) throws IOException {
        if ( ((MIVpnService) vpn).interfaceIP != null) {
            bind(vpn, ((MIVpnService) vpn).interfaceIP.getHostString(), ((MIVpnService) vpn).interfaceIP.getPort());
        } else {
            // Without an interface address the socket stays unbound and the timestamps stay zero.
            MiLog.d(tag, "interfaceIP is null");
        }
    }


    @Override
    public void startRelay(VpnService vpn, VpnConfiguration config) {
        // Only sets the flag; data moves only through read and write calls.
        relayStarted = true;
    }

    @Override
    public boolean relayStarted() {
        return relayStarted;
    }

    @Override
    public int probe(ByteBuffer hello) throws IOException {
        return 0;
    }

    /**
     * Receives a datagram from the channel and prepends IP and UDP headers addressed to the original source
     */
    @Override
    public int read(ByteBuffer hBuffer) throws IOException {
        if (sc == null) {
            throw new IOException("UdpSplitSocketImpl read: channel is not ready yet");
        }


        int offset = hBuffer.position();
        // Leaves 28 bytes at the current position for a 20-byte IPv4 header without options and an
        // 8-byte UDP header, and receives the payload right after them.
        int udpoffset = offset + 20;
        ((Buffer) hBuffer).position(udpoffset + 8);
        int datastart = hBuffer.position();
        // A datagram longer than the space left is truncated by the channel.
        InetSocketAddress isa = (InetSocketAddress) sc.receive(hBuffer);
        // In non-blocking mode no datagram yields null; the position is restored and 0 returned.
        if (isa == null) {
            ((Buffer) hBuffer).position(offset);
            return 0;
        }
        lastRead = System.currentTimeMillis();
        int dataend = hBuffer.position();
        int len = dataend - datastart;

        int pos = offset;
        ((Buffer) hBuffer).position(pos);
        // 0x4500 is version 4, a 5-word header and ToS 0; 0x4000 sets don't-fragment.
        hBuffer.order(ByteOrder.BIG_ENDIAN).putShort((short) (0x4500));
        // Total length counts both headers: a 100-byte payload gives 128.
        hBuffer.order(ByteOrder.BIG_ENDIAN).putShort((short) (20 + 8 + len));
        hBuffer.order(ByteOrder.BIG_ENDIAN).putShort((short) (0x1234));
        hBuffer.order(ByteOrder.BIG_ENDIAN).putShort((short) (0x4000));
        hBuffer.order(ByteOrder.BIG_ENDIAN).putShort((short) (0x3811));    // 17 == UDP
        int phct = hBuffer.position();
        // Placeholder checksum, filled in below once the header is complete.
        hBuffer.order(ByteOrder.BIG_ENDIAN).putShort((short) 0);
        // When the destination was altered, the reply claims the app's original destination
        // address and port.
        if (alterdDst != null && originDst != null) {
            hBuffer.put(originDst.getAddress().getAddress()); //reply on behalf of the original dest
        } else {
            hBuffer.put(isa.getAddress().getAddress());
        }
        // The reply is addressed to the app's original source endpoint.
        hBuffer.put(originSrc.getAddress().getAddress());

        pos = hBuffer.position();
        hBuffer.order(ByteOrder.BIG_ENDIAN).putShort((short) ((alterdDst != null && originDst != null) ? originDst.getPort() : isa.getPort()));
        hBuffer.order(ByteOrder.BIG_ENDIAN).putShort((short) originSrc.getPort());
        // UDP length counts its 8-byte header: 108 for a 100-byte payload.
        hBuffer.order(ByteOrder.BIG_ENDIAN).putShort((short) (8 + len));
        int pcs = hBuffer.position();
        hBuffer.order(ByteOrder.BIG_ENDIAN).putShort((short) 0);

        if (calcIPHCS) {
            // hBuffer must be array-backed, since both checksums read its backing array; the
            // absolute put leaves the position unchanged.
            short hcs = UtilHelper.calculateSimpleChecksum(hBuffer.array(), offset, 20);
            hBuffer.order(ByteOrder.BIG_ENDIAN).putShort(phct, hcs);
        }

        if (calcUDPCS) {
            short hcs = UtilHelper.calculateSimpleChecksum(hBuffer.array(), pos, 8 + len);
            hBuffer.order(ByteOrder.BIG_ENDIAN).putShort(pcs, hcs);
        }

        ((Buffer) hBuffer).position(dataend);
        // The position stays at the payload end, so the packet spans offset to dataend; the result
        // counts both headers, e.g. 128.
        return len+20+8;
    }


    /**
     * Takes an IP/UDP packet, checks its source and sends its payload to the destination over the channel
     */
    @Override
    public int write(ByteBuffer hBuffer) throws IOException {
        if (sc == null) {
            throw new IOException("UdpSplitSocketImpl write: channel is not ready yet");
        }
        // The mark lets every rejection reset the buffer to the packet start.
        int offset = ((Buffer) hBuffer).mark().position();
        int pos = offset;

        short block1 = hBuffer.getShort(); // ver + IHL + ToS
        short len = hBuffer.getShort();
        short flagFrag = hBuffer.getShort();
        short ident = hBuffer.getShort();
        byte ttl = hBuffer.get();
        byte protocol = hBuffer.get();
        short hcs = hBuffer.getShort();

        // Only the protocol byte is checked; version, length and the IP checksum are not.
        if (protocol != UtilHelper.IP_PROTO_UDP) {
            MiLog.w(tag + "", "Not UDP protocol: " + protocol);
            ((Buffer) hBuffer).reset();
            throw new IOException("Not UDP packet");
        }

        byte[] srcIP = new byte[4];
        byte[] dstIP = new byte[4];
        hBuffer.get(srcIP).get(dstIP);
        InetAddress src = InetAddress.getByAddress(srcIP);
        InetAddress dst = InetAddress.getByAddress(dstIP);

        // move over ip headers based on length

        int IHL = (block1 & pIHLMask) >> shiftUDPOffset;
        // The IHL, not a fixed 20, is used to skip the IP header, so options are stepped over: IHL
        // 6 skips 24 bytes.
        int lengthUDP = IHL * bytesIHL;
        pos += lengthUDP;
        int origSrcPort = -1, origDstPort = -1;
        ((Buffer) hBuffer).position(pos);
        pos = hBuffer.position();
        origSrcPort = UNSIGNED & hBuffer.getShort();
        origDstPort = UNSIGNED & hBuffer.getShort();
        short lengthUDPHead = hBuffer.getShort();
        short CS = hBuffer.getShort();
        // Only packets from this flow's own source address and port are relayed; anything else is
        // rejected.
        if ((src.equals(originSrc.getAddress()) && origSrcPort == originSrc.getPort()) == false) {
            MiLog.w(tag + "", "Wrong UDP src address: " + src + ":" + origSrcPort);
            ((Buffer) hBuffer).reset();
            throw new IOException("Wrong src endpoint: " + src + ":" + origSrcPort);
        }
        InetSocketAddress sendTo = new InetSocketAddress(dst, origDstPort);
        // The real destination is recorded before any substitution so read can answer as it.
        originDst = sendTo;
        if (alterdDst != null) {
            sendTo = alterdDst;
        }

        // The position now sits past the UDP header, so send takes everything up to the limit; the
        // UDP length field is ignored, so the limit must end the payload.
        int ret = sc.send(hBuffer, sendTo);
        int dataend = hBuffer.position();
        lastWrite = System.currentTimeMillis();
        lastRemote = sendTo;
        // Returns bytes consumed including headers, or send's result when nothing was sent (0 in
        // non-blocking mode with no room).
        return (ret > 0 ? (dataend-offset) : ret);
    }


    @Override
    public int write(ByteBuffer pBuffer, int offset, int length) throws IOException {
        // The wrapper shares pBuffer's array, starting at offset with its limit at offset +
        // length.
        ByteBuffer buf = ByteBuffer.wrap( pBuffer.array(), offset, length );
        return write( buf );
    }

    @Override
    public void configureBlocking(boolean shouldBeBlocking) throws IOException {
        sc.configureBlocking(shouldBeBlocking);
    }

    @Override
    public boolean isBlocking() {
        return sc.isBlocking();
    }

    /**
     * Protects the socket from being routed through the VPN
     */
    @Override
    public boolean protect(VpnService vpn) {
        // Exempts the underlying socket from VPN routing so relayed datagrams are not captured
        // again; false if the service refuses.
        return vpn.protect(socket);
    }

    @Override
    public void prepareDNS( boolean hlocalresolver, HashMap<InetAddress, InetAddress> hproxyDNSAddresses, DNSPacket hdpkt, ByteBuffer hbuf ) {
    }

    @Override
    public void close() {
        try {
            relayStarted = false;
            if (sc != null) {
                // Closing the channel also closes its socket, so both references are cleared
                // together.
                sc.close();
                sc = null;
                socket = null;
            }

            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (pfd != null) pfd.close();
        } catch (IOException e) {
            MiLog.w(tag + "", "Could not close socket: " + socket);
        }
    }

    @Override
    public String getConnInfo() {
        String info = "";
        if (socket != null) {
            info = socket.getLocalSocketAddress() + " <-> " + socket.getRemoteSocketAddress();
        }
        return info;
    }

    @Override
    public FileDescriptor getFD() {
        // The ParcelFileDescriptor is created from the socket on the first call and reused; with
        // no socket and none made earlier, null is returned.
        if (pfd == null) {
            if (socket != null) {
                pfd = ParcelFileDescriptor.fromDatagramSocket(socket);
                MiLog.d(tag + "", "Got UDP socket fd " + pfd.getFd());
            }
        }
        if (pfd != null) return pfd.getFileDescriptor();
        else
            return null;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return lastRemote;
    }

    @Override
    public long getLastTime(int type) {
        // Type 1 gives the last read, 2 the last write, and any other value the later of the two.
        if (type == 1)
            return lastRead;
        else if (type == 2)
            return lastWrite;
        else {
            return Math.max(lastRead, lastWrite);
        }
    }

}
