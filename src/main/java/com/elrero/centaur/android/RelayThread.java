/*
 * Relays raw IP packets from one input tunnel socket to output sockets chosen per packet. Each
 * read is appended to a fixed accumulation buffer, and a small state machine parses it. GET_HDR
 * parses an IPv4 or IPv6 header to learn the packet length, addresses, ports, protocol and TCP
 * flags, and also the DNS question of device-side UDP traffic to or from port 53. GET_DNS decides
 * split DNS, and GET_DATA writes the complete packet. A partial trailing packet stays in the
 * buffer until the next read completes it. The output socket comes from the SocketProvider, with a
 * per-flow cache so that later TCP segments follow the socket chosen at SYN. The thread runs
 * either as a blocking read loop or as a Looper file-descriptor listener, and read failures
 * trigger a reconnect or a stop through the VPN service.
 */
package com.elrero.centaur.android;

import android.os.Looper;
import android.os.MessageQueue;
import android.os.Process;

import com.elrero.common.MiLog;
import com.elrero.common.utils.UtilHelper;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * This runnable sends the data received on the tunR to tunW, where tunR and tunW can be OS side tun, Inner
 *  and or Outer tun tread.
 */
public class RelayThread implements Runnable
{
    /**
     * The IP version is the high nibble of the first header byte, taken by shifting right by
     * P_VER_OFFSET and masking with P_VER_MASK. For example, 0x45 >> 4 = 4 and 0x60 >> 4 = 6. A
     * first byte with its top bit set is sign-extended, so 0xF0 gives 255 and the packet is
     * dropped.
     */
    public static final int P_VER_IPV_4 = 4;
    public static final int P_VER_IPV_6 = 6;
    public static final int P_VER_MASK = 0xFF;
    public static final int P_VER_OFFSET = 4;
    private static final String TAG = "RelayThread";
    /**
     * Added to the read position before parsing. With 0, no link-layer bytes are skipped and
     * parsing starts at the IP header.
     */
    private static final int MAC_HDR_LEN = 0;
    private static final int IP_ADDR_LEN = 4;
    private static final int IPV6_ADDR_LEN = 16;
    private static final int IPV4_HDR_LEN = 20;
    public static final int IPV6_HDR_LEN = 40;
    // hexdum buffer size
    private static final int HEXDUMP_LEN = 16;
    // the accumulation buffer size
    private static final int BUFSZ = 131070;

    /**
     * Negative sentinels returned by parseIPPacket in place of a length. They cannot collide with
     * a real packet length, which is never below zero.
     */
    private static final int DROP_PACKET = -2;
    private static final int NOT_ENOUGH_DATA = -3;
    private static final int BYTES_IHL = 4;
    private static final int P_IHL_MASK = 0xF;
    /**
     * GET_HDR parses only when strictly more than this many bytes remain. It is also subtracted as
     * a fixed IPv4 header size when payloadLen is derived.
     */
    private static final int HDR_LEN = 20;
    private static final int UDP_HDR_LEN = 8;
    // tcp related data
    private static final int TCP_HDR_LEN = 20;
    /**
     * Masks the TCP data-offset/flags word down to its low 12 bits, which drops the 4-bit data
     * offset and leaves the flag bits tested against the TCP_* constants below.
     */
    private static final int P_TCP_FLAGS = 0xFFF;
    private static final int P_UNSIGNED = 0xFFFF;
    private static final int SHIFT_UDP_OFFSET = 8;
    private static final int TCP_FIN = 0x01;
    private static final int TCP_SYN = 0x02;
    private static final int TCP_RST = 0x04;
    private static final int TCP_PSH = 0x08;
    private static final int TCP_ACK = 0x10;
    private static final int OFFSET_DNS_HEADER = 8;
    /**
     * Persists across runOnce calls. Every return from writeFullIPPacket leaves it at GET_HDR, so
     * the next call re-parses the header at packetStart.
     */
    private ProcessingState currentState = ProcessingState.GET_HDR;
    protected final SocketTunnelInterface inSocket;
    /**
     * Assigned null in the constructor, so determineSock always falls back to the provider for the
     * output socket.
     */
    private final SocketTunnelInterface outSocket;
    private final TrafficDirection direction;
    /**
     * Accumulation buffer. Between runOnce calls it is in write mode, with its position at the end
     * of any partial packet kept from the last read.
     */
    private final ByteBuffer buffer;
    /**
     * Per-packet parse results, filled by parseIPPacket and cleared by resetPacketData. proto
     * holds the IP protocol or next-header number, and ipProto holds the IP version (4 or 6).
     */
    private int proto;
    private int ipProto;
    private int payloadLen;
    /**
     * Counts the packets handled in one runOnce pass. It is incremented even for dropped or failed
     * packets and logged for the MTD tag.
     */
    private int packetsPerBuffer;
    /**
     * Buffer offset of the first packet not yet written. writeFullIPPacket restarts here, and
     * runOnce resets it to 0 whenever the buffer is cleared or compacted.
     */
    private int packetStart;
    private int tcpFlags;
    private int tcpSequence;
    private boolean blocking;
    private Object tag;
    /**
     * Maps the device-side endpoint of a TCP flow (srcSA when TUN_TO_SENTRY, dstSA otherwise) to
     * the socket chosen when its SYN was written. This lets later segments of the flow bypass the
     * provider.
     */
    private Map<InetSocketAddress, SocketTunnelInterface> cacheTcpSocket;
    private final SocketProvider provider;
    private InetSocketAddress dstSA;
    private InetSocketAddress srcSA;
    /**
     * Set to 1 by GET_DNS when shouldRedirectDNS matches. determineSock then asks the provider for
     * a DNS socket instead of the normal output socket.
     */
    private int dnsSplit;
    /**
     * Read only by onLooperPrepared.
     */
    private boolean startMTD;
    protected MIVpnService vpnService;
    private IVPNConfigHolder vpnCfgHolder;

    /**
     * tag and blocking are taken from inSocket, falling back to TAG and true when inSocket is
     * null. vpnService also serves as the config holder that onThreadStart and shouldRedirectDNS
     * read from.
     */
    public RelayThread(MIVpnService service, TrafficDirection direction, SocketTunnelInterface inSocket,
                       boolean blocking, boolean startMTD, SocketProvider provider)
    {
        cacheTcpSocket = new HashMap<>();
        this.provider = provider;
        this.inSocket = inSocket;
        tag = (inSocket != null ? inSocket.getTag() : TAG);
        this.blocking = (inSocket != null ? inSocket.isBlocking() : true);
        this.outSocket = null;
        this.direction = direction;
        buffer = ByteBuffer.allocate(BUFSZ);
        this.startMTD = startMTD;
        vpnService = service;
        setVpnCfgHolder(vpnService);
    }


    public SocketTunnelInterface getInSocket()
    {
        return inSocket;
    }

    public boolean isBlocking()
    {
        return blocking;
    }

    public Object getTag()
    {
        return tag;
    }

    public void setVpnCfgHolder(IVPNConfigHolder iVPNConfigHolder)
    {
        vpnCfgHolder = iVPNConfigHolder;
    }

    /**
     * Must run before any runOnce call. It first moves whatever the provider's cache socket holds
     * into inSocket, then starts the relay on inSocket with the current VPN configuration.
     */
    public void onThreadStart()
    {

        if ( MiLog.isDebugEnabled() )
        {
            MiLog.i(TAG, "START_THREAD|" + tag + "|" + Process.myTid() + "|" +
                    (isBlocking() ? "BLO" : "NBLO") + "|" + direction);
            Thread.currentThread().setName(getTag().toString());
        }

        SocketTunnelInterface cacheSocket = provider.getCacheSocket();
        if ( cacheSocket != null )
        {
            // read data
            try
            {
                // pour all cached data into <inSocket>
                int len = cacheSocket.read(buffer);

                if ( MiLog.isVerboseEnabled() )
                {
                    MiLog.v(tag, "Read cached len: " + len);
                }

                // flip sets the limit to the bytes just read and the position to 0, so exactly the
                // cached bytes are written.
                inSocket.write((ByteBuffer) this.buffer.flip());
            }
            catch ( IOException ex )
            {
                MiLog.reportException(tag, ex);
            }
            finally
            {
                // clear buffer
                buffer.clear();
            }
        }

        inSocket.startRelay(vpnService, vpnCfgHolder.getVpnConfig());
    }

    public void run()
    {
        try
        {
            onThreadStart();

            // A blocking socket is served by a plain loop that ends when runOnce returns false. A
            // non-blocking socket is instead served by Looper callbacks on this thread.
            if (inSocket.isBlocking())
            {
                // inner -> outer / outer -> inner
                while ( runOnce() )
                {
                }
            }
            else
            {
                final FileDescriptor fd = inSocket.getFD();

                // register to wait until data arrives
                Looper.prepare();
                // Looper.prepare must precede this call, because it hands the provider this
                // thread's Looper, for example so other code can post to it or quit it.
                provider.onLooperPrepared(Looper.myLooper());
                Looper.myQueue().addOnFileDescriptorEventListener(fd,
                        MessageQueue.OnFileDescriptorEventListener.EVENT_INPUT,
                        new MessageQueue.OnFileDescriptorEventListener()
                        {
                            @Override
                            public int onFileDescriptorEvents(FileDescriptor fd, int events)
                            {
                                // On an error event the listener unregisters without reading. The
                                // Looper keeps running until it is quit.
                                if ((events & MessageQueue.OnFileDescriptorEventListener.EVENT_ERROR) != 0)
                                {
                                    MiLog.w(tag, "get error event on FD event listener (RelayThread)");
                                    return 0;
                                }
                                // Returning EVENT_INPUT keeps the listener registered for the next
                                // readable event. Returning 0, after shutdown or a handled relay
                                // error, unregisters it.
                                if (runOnce())
                                {
                                    return MessageQueue.OnFileDescriptorEventListener.EVENT_INPUT;
                                }
                                else
                                {
                                    MiLog.i(tag, "OnFileDescriptorEventListener unregisters");
                                    return 0;
                                }
                            }
                        }
                );
                // Blocks until this thread's Looper is quit. Only then is the listener removed and
                // a final runOnce done.
                Looper.loop();
                Looper.myQueue().removeOnFileDescriptorEventListener(fd);

                // Once we're unregistered, the loop happened. There might be data left in the stream. drain it.
                runOnce();
            }
            onThreadStop();
        }
        catch ( Exception e )
        {
            // Any exception escaping the relay ends the thread here, and onThreadStop still runs
            // through onThreadError.
            onThreadError(e);
        }
    }

    public void onThreadError(Exception error)
    {
        // Uses the same field layout as the START_THREAD line, so start, error and stop entries
        // for one thread can be matched up in the log.
        MiLog.i(TAG, "ERR|" + tag + "|" + Process.myTid() + "|" +
                (isBlocking() ? "BLO" : "NBLO") + "|" + direction);
        MiLog.reportException(tag, error);
        onThreadStop();
    }

    public void onThreadStop()
    {
        // The tag is compared by reference, so only the exact TAG_SPLIT object suppresses this
        // stop line.
        if ( MiLog.isDebugEnabled() && tag != VpnConfiguration.TAG_SPLIT )
        {
            MiLog.v(TAG, "STOP_THREAD|" + tag + "|" + Process.myTid() + "|" +
                    (isBlocking() ? "BLO" : "NBLO") + "|" + direction);
        }
    }

    /**
     * Does anything only when startMTD is set. If the MTD manager reports that it failed to start,
     * the service is flagged to restart the tunnel at its next check. A null service or manager
     * skips the start, and exceptions are logged and swallowed.
     */
    public void onLooperPrepared()
    {
        try
        {
            // MTD
            if (startMTD)
            {
                // MTD connectivty
                if ((vpnService != null) && (vpnService.getMtdManager() != null) && (!vpnService.getMtdManager().startMTD()))
                {
                    MiLog.e(tag, "onLoopperPrepared: zvpnApi is null, set to restart next check");
                    vpnService.setRestartTunnelNextCheck(true);
                }

            }
        }
        catch (Exception ex)
        {
            MiLog.e(tag, "error in onLoopperPrepared ");
            MiLog.reportException(tag, ex);
        }
    }

    /**
     * Performs one read and processing pass. It returns true to keep relaying, or false on
     * shutdown or after a RelayThreadException has been handled, and each false ends the blocking
     * loop or unregisters the FD listener.
     */
    protected boolean runOnce()
    {
        try
        {
            // read packets
            packetsPerBuffer = 0;
            if ( buffer.position() > 0 )
            {
                MiLog.w(tag, "start run-once " + buffer.position());
            }

            // With no free space, read could not make progress and the partial packet could never
            // complete, so the failure is escalated as a relay error.
            if ( buffer.position() == buffer.capacity() )
            {
                throw new RelayThreadException((direction == TrafficDirection.SENTRY_TO_TUN),
                        "No space left in buffer, buffer: " + buffer);
            }

            if (vpnService.isShutdownTunnel())
            {
                MiLog.i(tag, "VPN is shutting down, exiting thread");
                return false;
            }

            int len;
            try
            {
                // Appends after any retained partial data, because the buffer's position marks the
                // end of what is already held.
                len = inSocket.read(buffer);
            }
            catch (IOException ex)
            {
                MiLog.v(tag,"RT IOException:  "+ex);
                RelayThreadException rte = new RelayThreadException(direction == TrafficDirection.SENTRY_TO_TUN, ex.toString());
                provider.closeInSocket(rte);
                throw rte;
            }
            // A negative length means end of stream. The provider closes the input socket before
            // the error is escalated to the tunnel handler below.
            if ( len < 0 )
            {
                // error stop thread
                MiLog.e(TAG, "Found EOS, closing outer tunnel");
                RelayThreadException ex = new RelayThreadException((direction == TrafficDirection.SENTRY_TO_TUN),
                        "Found EOS, closing outer tunnel");
                provider.closeInSocket(ex);
                throw ex;
            }

            // This switches the buffer to read mode, like flip: limit becomes the end of the data
            // and position 0. writeFullIPPacket then moves the position to packetStart.
            buffer.limit(buffer.position());
            buffer.position(0); // Write from the buffer from position 0 to buffer.getLimit()

            boolean complete = writeFullIPPacket(buffer);
            if ( complete )
            {
                buffer.clear();
                packetStart = 0;
            }
            else
            {
                // On an incomplete packet the position equals packetStart. Past half capacity the
                // unread tail is moved to offset 0 to reclaim space. For example, with capacity
                // 131070, a 500-byte tail at 70000 is compacted to 0..500, and reading resumes at
                // 500.
                if ( buffer.position() > (buffer.capacity() / 2) )
                {
                    buffer.compact();
                    packetStart = 0;
                    MiLog.d(tag, "waiting for more data, compacting " + buffer.limit());
                }
                else
                {
                    MiLog.d(tag, "waiting for more data  " +
                            buffer.position() + "/" + buffer.limit() + " last packet start " + packetStart);
                    // Otherwise the data stays where it is, and the next read appends after the
                    // current end while packetStart still points at the partial packet.
                    buffer.position(buffer.limit());
                    buffer.limit(buffer.capacity());
                }
                if ( MiLog.isVerboseEnabled() && (MiLog.TV_ALL == MiLog.logTraffic) )
                {
                    MiLog.v(tag, "Get more data from socket, buffer: " + buffer +
                            " packetStart: " + packetStart);
                }
            }
        }
        catch ( RelayThreadException ex )
        {
            // error connection stop the tunnel
            if (vpnService.isShutdownTunnel())
            {
                MiLog.d(tag, "closing tunnel " + direction + "; " + ex.getMessage());
                vpnService.stopTunnel("Closing Tunnel: " + ex.getMessage(), true, true);
            }
            else if (!vpnService.isRestarting(tag))
            {
                MiLog.i(tag, "socket status change " + direction + ": '" + ex.getMessage() + "'");
                if (!VpnConfiguration.TAG_OS_TUN.equals(tag))
                {
                    vpnService.ConnectTunnel(tag, false, null);
                }
                else
                {
                    MiLog.i(tag, "Do not ConnectTunnel for OS_TUN.");
                    MiLog.reportException(tag, ex);
                }
            }
            else
            {
               MiLog.v(tag, "service is already restating");
            }
            // Every relay error ends this relay, whichever branch handled it.
            return false;
        }
        finally
        {
            if ( tag == VpnConfiguration.TAG_MTD )
            {
                MiLog.d(tag, "wrote packets " + packetsPerBuffer);
            }

            // A non-zero position at the end means partial packet bytes are being carried into the
            // next read.
            if ( buffer.position() > 0 )
            {
                MiLog.w(tag, "end run-once " + buffer.position());
            }
        }
        return true;
    }

    /**
     * Picks the output socket for the packet just parsed. A TCP packet without SYN first tries the
     * flow cache. A miss, a SYN, or a non-TCP packet goes to outSocket or the provider, with the
     * DNS socket used when dnsSplit is set. IPv6 leaves tcpFlags at 0, so IPv6 TCP always tries
     * the cache.
     */
    private SocketTunnelInterface determineSock()
    {

        //A null server is fine
        SocketTunnelInterface vpnSocket = null;

        // if the proto is TCP and the traffic from the devices is not a SYN packet
        // check if we have a cached TCP connection
        if (proto == UtilHelper.IP_PROTO_TCP && (tcpFlags & TCP_SYN) != TCP_SYN)
        {
            // The key is the device-side endpoint. For IPv4 it includes the port, but for IPv6 the
            // port is 0, so all IPv6 TCP from one device address shares a key.
            vpnSocket = cacheTcpSocket.get((direction == TrafficDirection.TUN_TO_SENTRY) ? srcSA : dstSA);
        }

        // if vpnSocket is null we do not have a cached socket or this is a TCP SYN
        // or vpnSocket is PIPE
        if (vpnSocket == null)
        {
            vpnSocket = outSocket;

            if (vpnSocket == null)
            {
                if (dnsSplit == 0)
                {
                    vpnSocket = provider.getOutSocket(direction, srcSA, dstSA, proto);
                }
                else
                {
                    vpnSocket = provider.getDnsSocket(direction, srcSA, dstSA, proto);
                }
            }
        }
        else  if (vpnSocket instanceof PipeSocketImpl)
        {
            vpnSocket = outSocket;

            if (vpnSocket == null)
            {
                if (dnsSplit == 0)
                {
                    vpnSocket = provider.getOutSocket(direction, srcSA, dstSA, proto);
                }
                else
                {
                    vpnSocket = provider.getDnsSocket(direction, srcSA, dstSA, proto);
                }
            }

            cacheTcpSocket.put((direction == TrafficDirection.TUN_TO_SENTRY) ? srcSA : dstSA, vpnSocket);
        }

        return vpnSocket;
    }

    /**
     * Returns true when the packet must be dropped because the target cannot carry it. The MTD
     * target takes only IPv4, and the ACCESS and SENTRY targets take only IPv4 TCP or UDP. Any
     * other target tag accepts everything. Tags are compared by reference.
     */
    private boolean filterForUnsupportedPackets(SocketTunnelInterface vpnSocket, int packetLen)
    {
        // MTD does not take non IPV4 packets
        if (vpnSocket.getTag() == VpnConfiguration.TAG_MTD && ipProto != P_VER_IPV_4)
        {
            if ( MiLog.isVerboseEnabled() && (MiLog.TV_MIN <= MiLog.logTraffic) )
            {
                MiLog.v(tag, String.format("DR|%s|%d|%s|IP|v%d|p%d", tag, packetLen, vpnSocket.getTag(),
                        ipProto, proto));
            }
            return true;
        }
        // From Sentry Inner / Access tunnel
        else if ((vpnSocket.getTag() == VpnConfiguration.TAG_ACCESS ||
                vpnSocket.getTag() == VpnConfiguration.TAG_SENTRY) && ipProto != P_VER_IPV_4)
        {
            if ( MiLog.isVerboseEnabled() && (MiLog.TV_MIN <= MiLog.logTraffic) )
            {
                MiLog.v(tag, String.format("DR|%s|%d|%s|v%d|p%d", tag, packetLen, vpnSocket.getTag(),
                        ipProto, proto));
            }
            return true;
        }
        // filter out IPV4 packets which are not TCP (6) or UDP (17)
        else if ((vpnSocket.getTag() == VpnConfiguration.TAG_ACCESS ||
                vpnSocket.getTag() == VpnConfiguration.TAG_SENTRY) &&
                ipProto == P_VER_IPV_4 &&
                proto != UtilHelper.IP_PROTO_TCP && proto != UtilHelper.IP_PROTO_UDP)
        {
            if ( MiLog.isVerboseEnabled() && (MiLog.TV_MIN <= MiLog.logTraffic) )
            {
                MiLog.v(tag, String.format("DR|%s|%d|%s|v%d|p%d", tag, packetLen, vpnSocket.getTag(),
                        ipProto, proto));
            }
            return true;
        }

        return false;
    }

    /**
     * Called before each header parse, so fields such as tcpFlags from an earlier SYN cannot carry
     * over onto a later UDP or IPv6 packet. payloadLen stays -1 unless parseIPPacket derives it
     * for DNS-bound UDP or IPv4 TCP.
     */
    public void resetPacketData()
    {
        dstSA = null;
        srcSA = null;
        dnsSplit = 0;
        tcpSequence = 0;
        tcpFlags = 0;
        proto = 0;
        ipProto = 0;
        payloadLen = -1;
    }

    /**
     * Walks the packets from packetStart to the buffer limit. It returns true when all are
     * consumed or a parse error discards the rest, and false when a partial packet remains
     * (packetStart then points at it) or on shutdown.
     */
    private boolean writeFullIPPacket(ByteBuffer buffer) throws RelayThreadException
    {
        buffer.position(packetStart); // Read all packages from start, position at start next time.

        boolean complete = true;

        // packet and packetLen carry the GET_HDR results into GET_DNS and GET_DATA within one
        // call. A new call restarts in GET_HDR, so these locals are always set before they are
        // used.
        DNSPacket packet = null;
        int packetLen = 0;

        while ( buffer.hasRemaining() )
        {
            switch ( currentState )
            {
                case GET_HDR:
                    // we will try again to process this packet if we have enough data until the next
                    // packet, so we need to save off the last packet location
                    if ( buffer.remaining() > HDR_LEN )
                    {
                        buffer.position(buffer.position() + MAC_HDR_LEN);
                        packet = new DNSPacket();
                        resetPacketData();

                        // Get the payload if we have enough data
                        try
                        {
                            // parseIPPacket restores the position to the packet start, so the
                            // write in GET_DATA begins at the first header byte.
                            packetLen = parseIPPacket(direction, buffer, packet);
                        }
                        catch (RuntimeException ex)
                        {
                            // Returning true makes runOnce clear the buffer, so this packet and
                            // everything after it in the buffer is discarded.
                            MiLog.e(tag, "ip parser error " + ex);
                            // do not parse packet again
                            return true;
                        }
                        if ( packetLen == NOT_ENOUGH_DATA )
                        {
                            // packet was not complete
                            complete = false;
                            // save current posistion to have full packet, next time
                            packetStart = buffer.position();
                            return complete;
                        }
                        else if ( packetLen == DROP_PACKET )
                        {
                            // drop this packet
                            if ( MiLog.isVerboseEnabled() )
                                MiLog.v(tag, String.format("DR|%s|1|not4or6|p%d",
                                        tag, ipProto));
                            // Without a known length the next packet boundary cannot be found, so
                            // the rest of the buffer is skipped.
                            buffer.position(buffer.limit());
                        }
                        else if ( packet.isEmpty() )
                        {
                            currentState = ProcessingState.GET_DATA;
                            packet = null;
                        }
                        else
                        {
                            currentState = ProcessingState.GET_DNS;
                        }
                    }
                    else
                    {
                        // save current posistion to have full packet, next time
                        packetStart = buffer.position();
                        complete = false;
                        MiLog.v(tag, "not enough data for IPV4 HDR");
                        return complete;
                    }
                    break;
                case GET_DATA:
                    // packetLen is the total IP length, for example 60 for an IPv6 packet with a
                    // 20-byte payload. The write waits until that many bytes are present.
                    if ( buffer.remaining() >= packetLen )
                    {
                        // save off the next location to still be able to continue, if we get
                        // an error
                        int newPosition = buffer.position() + packetLen;

                        // decide which target to send this traffic to
                        SocketTunnelInterface vpnSocket = determineSock();

                        try
                        {
                            if (vpnService.isShutdownTunnel())
                            {
                                MiLog.i(tag, "VPN is shutting down, exiting writeFullIPPacket");
                                return false;
                            }

                            if ( vpnSocket != null )
                            {
                                // filter out the traffic the target does not support
                                if (direction == TrafficDirection.TUN_TO_SENTRY &&
                                        filterForUnsupportedPackets(vpnSocket, packetLen))
                                {
                                    // Skips the dropped packet. The break still runs the finally
                                    // block, which sets the same position, counts the packet and
                                    // returns to GET_HDR.
                                    buffer.position(buffer.position() + packetLen);
                                    packetStart = buffer.position();
                                    break;
                                }

                                if ( MiLog.isVerboseEnabled() && (MiLog.TV_MIN <= MiLog.logTraffic) )
                                {
                                    MiLog.v(tag, String.format("WR|%s|%d|%s|v%d|p%d|d%d|%s", tag,
                                            packetLen, vpnSocket, ipProto, proto, payloadLen, processFlags(tcpFlags)));
                                }
                                if ( GlobalState.isCollectPerformanceStats() && (vpnSocket.getTag() != VpnConfiguration
                                        .TAG_MTD) )
                                {
                                    vpnService.perfCntr.reportPacket(tag, vpnSocket.getTag(), packetLen);
                                }
                                if ( GlobalState.isTrafficCaptureOn() )
                                {
                                    capturePacket(packetLen, ipProto);
                                }
                                // Writes packetLen bytes starting at the packet's own offset. The
                                // buffer's position is set from newPosition afterwards, whatever
                                // write does to it.
                                int wlen = vpnSocket.write(buffer, buffer.position(), packetLen);
                                if ( wlen != packetLen )
                                {
                                    // A short write to the MTD target flags a tunnel restart at
                                    // the next check. For any other target it is only logged.
                                    if ( vpnSocket.getTag() == VpnConfiguration.TAG_MTD )
                                    {
                                        // zVPN output stalled, restart next check
                                        vpnService.setRestartTunnelNextCheck(true);
                                    }
                                    if ( MiLog.isVerboseEnabled() )
                                    {
                                        if ( vpnSocket.getTag() == VpnConfiguration.TAG_MTD )
                                        {
                                            MiLog.v(tag, " cannot send packet '" + vpnSocket +
                                                    "' " + wlen + " " + dstSA);
                                        }
                                        else
                                        {
                                            MiLog.v(tag, "failed to write all bytes to " + vpnSocket +
                                                    " " + wlen + "!= " + packetLen);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                MiLog.v(tag, "server is not connected");
                            }

                            // if the proto is TCP
                            if (proto == UtilHelper.IP_PROTO_TCP)
                            {
                                if (vpnSocket == null)
                                {
                                    cacheTcpSocket.remove((direction == TrafficDirection.TUN_TO_SENTRY) ?
                                            srcSA : dstSA);
                                }
                                else
                                {
                                    // if the traffic from the device is a SYN packet
                                    if ((tcpFlags & TCP_SYN) == TCP_SYN)
                                    {
                                        // cache the socket
                                        cacheTcpSocket.put((direction == TrafficDirection.TUN_TO_SENTRY) ?
                                                srcSA : dstSA, vpnSocket);
                                    }

                                    // as soon the connection was closed
                                    else if ((tcpFlags & TCP_RST) == TCP_RST)
                                    {
                                        // remove the socket if the traffic direction is from the device to the server
                                        if (direction == TrafficDirection.TUN_TO_SENTRY)
                                        {
                                            cacheTcpSocket.remove((direction == TrafficDirection.TUN_TO_SENTRY) ?
                                                    srcSA : dstSA);
                                        }
                                    }
                                }
                            }
                        }
                        catch (RuntimeException ex)
                        {
                            MiLog.e(TAG, "Error: " + ex);
                        }
                        catch ( IOException ex )
                        {
                            if (MiLog.isVerboseEnabled() && (MiLog.TV_ALL == MiLog.logTraffic))
                            {
                                MiLog.v(tag, "Error: " + ex);
                            }

                            // The failed socket is removed from the TCP cache, so the next segment
                            // of the flow goes back to the provider.
                            if (proto == UtilHelper.IP_PROTO_TCP)
                            {
                                cacheTcpSocket.remove((direction == TrafficDirection.TUN_TO_SENTRY) ? srcSA
                                        : dstSA);
                            }

                            // For a non-blocking relay, a broken pipe or closed socket is reported
                            // as a failed probe for the target's tag.
                            if (!blocking && (ex.getMessage() != null &&
                                    (ex.getMessage().indexOf("Broken pipe") != -1 || ex.getMessage().indexOf("Socket is closed") != -1)))
                            {
                                MiLog.v(tag, "Error: " + ex);
                                vpnService.onProbeFailed(vpnSocket.getTag());
                            }

                            if (!vpnService.isRestarting(tag) && !vpnService.isShutdownTunnel())
                            {
                                MiLog.d(tag, String.format("ER|%s|1|%s", tag, vpnSocket));

                                // zVpn packet error, set as restart next check
                                vpnService.setRestartTunnelNextCheck(true);
                                if ( MiLog.isVerboseEnabled() )
                                {
                                    MiLog.v(tag, "Failed to write to: *" + vpnSocket + "*  " + direction
                                            + " IP: " + srcSA + " -> " + dstSA + "' " + ex);
                                    MiLog.reportException(TAG, ex);
                                }
                                // reconnect?
                                if ((vpnSocket != null) && (vpnSocket.getTag() == VpnConfiguration.TAG_MTD))
                                {
                                    try
                                    {
                                        MiLog.i(tag, "reconnecting channel");
                                        vpnSocket.close();
                                        vpnSocket.connect(vpnService, null);
                                    }
                                    catch (IOException ex1)
                                    {
                                        MiLog.i(tag, "reconnecting channel failed " + ex1);
                                    }
                                }
                            }
                        }
                        finally
                        {
                            // move to next position, also for failed packets
                            buffer.position(newPosition);
                            packetsPerBuffer++;
                            // expect to to see the next header (OK for more packets in one frame, e.g. for
                            // Android receive buffer of 64 KB)
                            currentState = ProcessingState.GET_HDR;
                        }
                    }
                    else
                    {
                        // save current position to have full packet, next time
                        packetStart = buffer.position();
                        // Reset so that the next call re-parses this header from packetStart and
                        // recomputes packetLen.
                        currentState = ProcessingState.GET_HDR;
                        complete = false;
                        MiLog.v(tag, "not enough data for IPv6 header  "
                                + buffer.remaining() + "/" + packetLen);
                        return complete;                      // wait for further data
                    }
                    break;
                case GET_DNS:
                    // With a parsed question, the split decision is recorded in dnsSplit for
                    // determineSock, which GET_DATA calls next.
                    if ( packet == null )
                    {
                        currentState = ProcessingState.GET_DATA;
                    }
                    else
                    {
                        // for DNS check if this is split DNS packet
                        dnsSplit = (shouldRedirectDNS(packet)) ? 1 : 0;
                        if ( MiLog.isVerboseEnabled() )
                            MiLog.v(tag, "DNS|REQ|" + packet.getQuestion() + "|" +
                                    ((dnsSplit == 1) ? "device DNS ip" : dstSA) +  "|" + packetLen);
                        currentState = ProcessingState.GET_DATA;
                        // we can handle more packtes
                        packetStart = buffer.position();
                    }
                    break;
                default:
                    MiLog.e(tag, "No such state:" + direction);

                    // Only GET_HDR, GET_DATA and GET_DNS are ever assigned, so START and END reach
                    // this branch and fail the relay.
                    throw new RelayThreadException(direction == TrafficDirection.SENTRY_TO_TUN, "No such state: " +
                            currentState);
            }
        }

        return complete;
    }

    /**
     * Writes packetLen bytes from the current position to the packet capture. The position is
     * restored afterwards so the following write still starts at the packet header. The final flag
     * marks device-to-server traffic.
     */
    private void capturePacket(int packetLen, int ip_proto)
    {
        if ( MiLog.isVerboseEnabled() && (MiLog.TV_ALL == MiLog.logTraffic) )
            MiLog.v(tag, "pcap " + packetLen + " b " + direction);
        int curPosition = buffer.position();
        MiLog.writePCAPPacket(ip_proto, buffer, packetLen, direction == TrafficDirection.TUN_TO_SENTRY);
        buffer.position(curPosition);
    }

    /**
     * Parses the header at the current position and returns the total packet length,
     * NOT_ENOUGH_DATA or DROP_PACKET. Every value it returns leaves the position at the packet
     * start. It also fills srcSA, dstSA, proto, ipProto and, when possible, tcpFlags, payloadLen
     * and the DNS question.
     */
    protected int parseIPPacket(TrafficDirection direction, ByteBuffer buffer, DNSPacket packet)
    {
        int startPosition = buffer.position();
        // This is everything left in the buffer, which can span several packets. It is used only
        // to check that this packet is fully present.
        int packetLen = buffer.remaining();
        int bufferLen = 0;

        // version and IHL
        byte B0 = buffer.get();
        ipProto = (B0 >> P_VER_OFFSET) & P_VER_MASK;
        // DSCP / traffic class
        buffer.get();

        if ( ipProto == P_VER_IPV_6 )
        {
            // These checks come after two bytes have been read, which the caller's
            // more-than-20-byte check makes safe.
            if ( packetLen < IPV6_HDR_LEN )
            {
                buffer.position(startPosition);
                MiLog.v(tag, "not enough data for IPv6 header  " + packetLen);
                return NOT_ENOUGH_DATA;
            }
            // flow label
            buffer.getShort();
            // V6: payload length
            short iplen = buffer.getShort();
            int ipv6PayloadLen = iplen & P_UNSIGNED;
            // The IPv6 payload length field excludes the 40-byte fixed header, so a full packet
            // needs 40 plus the payload. For example, a payload of 1240 needs 1280 bytes.
            if ( packetLen < IPV6_HDR_LEN + ipv6PayloadLen )
            {
                buffer.position(startPosition);
                MiLog.v(tag, "not enough data for complete IPv6 packet " + packetLen + "/" +
                        (IPV6_HDR_LEN + ipv6PayloadLen));
                return NOT_ENOUGH_DATA;
            }
            // next header
            proto = buffer.get();
            // V6: hop limit
            buffer.get();
            // 16 byte source and destination addresses
            byte[] srcIPBytes = new byte[IPV6_ADDR_LEN];
            byte[] dstIPBytes = new byte[IPV6_ADDR_LEN];
            buffer.get(srcIPBytes).get(dstIPBytes);

            // skip IPV6 payload
            byte[] ipv6Payload = new byte[ipv6PayloadLen];
            // Reading the payload into a throwaway array only advances the position. It is reset
            // to startPosition below in any case.
            buffer.get(ipv6Payload);

            try
            {
                // IPv6 addresses get port 0, because transport headers are not parsed for IPv6.
                srcSA = new InetSocketAddress(InetAddress.getByAddress(srcIPBytes), 0);
                dstSA = new InetSocketAddress(InetAddress.getByAddress(dstIPBytes), 0);
            }
            catch ( UnknownHostException ex )
            {
                srcSA = null;
                dstSA = null;
            }
            if ( iplen == 0 )
                MiLog.d(tag, "IPV6 len=0 ");
            bufferLen = ipv6PayloadLen + IPV6_HDR_LEN;
            buffer.position(startPosition);
        }
        else if ( ipProto == P_VER_IPV_4 )
        {
            // 0002-0003
            int ipTotalLen = buffer.getShort() & P_UNSIGNED;
            if ( packetLen < ipTotalLen )
            {
                buffer.position(startPosition);
                MiLog.v(tag, "not enough data for complete ipv4 packet " + packetLen + "/" + ipTotalLen);
                return NOT_ENOUGH_DATA;
            }
            // 0004-0005
            short ipIdentification = buffer.getShort();
            // 0006-0007
            // Ignore the IP flags
            buffer.getShort();
            // 0008
            // Ignore time to live
            buffer.get();
            // 0009
            proto = buffer.get();
            // 0010-0011
            // Skip the header checksum
            buffer.getShort();
            // 0012-0015
            byte[] senderIPBytes = new byte[IP_ADDR_LEN];
            // 0016-0019
            byte[] destIPBytes = new byte[IP_ADDR_LEN];

            buffer.get(senderIPBytes, 0, IP_ADDR_LEN);
            buffer.get(destIPBytes, 0, IP_ADDR_LEN);
            try
            {
                srcSA = new InetSocketAddress(InetAddress.getByAddress(senderIPBytes), 0);
                dstSA = new InetSocketAddress(InetAddress.getByAddress(destIPBytes), 0);
            }
            catch ( UnknownHostException ex )
            {
                srcSA = null;
                dstSA = null;
            }

            if ( MiLog.isVerboseEnabled() && (MiLog.TV_ALL == MiLog.logTraffic) )
            {
                try
                {
                    MiLog.v(tag, "packet: " + tag + " IP: id=0x" + Integer.toHexString(ipIdentification) +
                            ", len=" + ipTotalLen + ", " + InetAddress.getByAddress(senderIPBytes) + " -> " + InetAddress.getByAddress(destIPBytes) +  " proto: " + proto);
                }
                catch ( UnknownHostException ex )
                {
                    MiLog.v(tag, "packet: " + direction + " IP: id=0x" + Integer.toHexString(ipIdentification) +
                            ", len=" + ipTotalLen);
                }
            }

            // IHL counts 32-bit words. For example, 0x45 & 0xF = 5, and 5 * 4 = 20 bytes, so the
            // transport header starts at startPosition + 20, past any IP options.
            int headerLen = (short) (B0 & P_IHL_MASK) * BYTES_IHL;
            buffer.position(startPosition + headerLen);

            // The first four transport bytes are taken as ports for every protocol. The addresses
            // set just above with port 0 are then rebuilt with these ports.
            short srcPort = buffer.getShort();
            short dstPort = buffer.getShort();

            try
            {
                srcSA = new InetSocketAddress(InetAddress.getByAddress(senderIPBytes), srcPort & P_UNSIGNED);
                dstSA = new InetSocketAddress(InetAddress.getByAddress(destIPBytes), dstPort & P_UNSIGNED);
            }
            catch ( UnknownHostException ex )
            {
                srcSA = null;
                dstSA = null;
            }

            // DNS parsing is done only for packages coming from the device
            // If this is UDP (17) and the direction of the traffic is from the device
            if ((this.direction != TrafficDirection.SENTRY_TO_TUN) && (proto == UtilHelper.IP_PROTO_UDP) && (ipTotalLen >= IPV4_HDR_LEN + UDP_HDR_LEN))
            {
                UDPToDNS:
                {
                    // UDP
                    short udpLen = buffer.getShort();
                    buffer.getShort();

                    // Is this a DNS packet? If it is not to / from port 53, then it is not a DNS packet
                    if (dstPort != 53 && srcPort != 53)
                    {
                        // do not spend time here, just buffer -> other socket
                        buffer.position(startPosition);
                        return ipTotalLen;
                    }

                    // here we need everything for the DNS processing including the payload
                    if (IPV4_HDR_LEN + UDP_HDR_LEN <= ipTotalLen)
                    {
                        // Assumes a 20-byte IP header. For example, a 75-byte packet gives 75 - 20
                        // - 8 = 47 bytes of DNS payload.
                        payloadLen = ipTotalLen - HDR_LEN - UDP_HDR_LEN;
                    }

                    // Marks the start of the DNS header, which update receives along with the
                    // buffer and the UDP payload length.
                    int hdrPosition = buffer.position();
                    short pktId = buffer.getShort();
                    byte flags = buffer.get();
                    byte rcode = buffer.get();

                    int questions = buffer.getShort();
                    int answers = buffer.getShort();
                    int authority = buffer.getShort();
                    int additional = buffer.getShort();

                    int packetPosition = buffer.position();

                    // log the DNS header and packet
                    if ( MiLog.isVerboseEnabled() && (MiLog.TV_ALL <= MiLog.logTraffic) )
                    {
                        buffer.position(startPosition);
                        MiLog.v(tag, " DNS Header " + this.direction
                                + "  id=" + Integer.toHexString(pktId) + " flags=" + flags + " code=" + rcode
                                + " questions=" + questions + " answers=" + answers + " authorities=" + authority
                                + " records=" + additional + "\n" + "DNS packet: " + HexDump.dumpHexString(buffer.array(),
                                buffer.position(), ipTotalLen, true));
                        buffer.position(packetPosition);
                    }

                    // Breaking out of the labelled block skips the remaining DNS parsing. The
                    // method then restores the position and returns ipTotalLen, and the packet
                    // remains empty.
                    if ( questions == 0 )
                    {
                        // no questions to process
                        break UDPToDNS;
                    }

                    // Each name is a sequence of length-prefixed labels ending in a zero byte. For
                    // example, 7'example'3'com'0 becomes "example.com".
                    for (int i = 0; i < questions; i++)
                    {
                        String domainName = "";
                        while ( buffer.remaining() > 0 )
                        {
                            byte b = buffer.get();
                            if ( b == 0 )
                                break;
                            else
                            {
                                int labelLen = b & 0xFF;
                                // A label length beyond the buffer's end stops DNS parsing instead
                                // of reading past the limit.
                                if ( labelLen > buffer.remaining() )
                                {
                                    break UDPToDNS;
                                }
                                byte[] word = new byte[labelLen];
                                buffer.get(word, 0, labelLen);
                                domainName += (domainName.isEmpty() ? "" : ".") + new String(word, Charset.defaultCharset());
                            }
                        }
                        // The name ended at the buffer's end with no room for the question type,
                        // so parsing stops.
                        if ( buffer.remaining() == 0 )
                        {
                            break UDPToDNS;
                        }

                        // qtype: need for some DNS analysis, e.g. not to do split DNS on PTR
                        int qtype = buffer.getShort();

                        InetAddress destAddressInet;
                        try
                        {
                            destAddressInet = InetAddress.getByAddress(destIPBytes);
                        }
                        catch ( UnknownHostException ex )
                        {
                            MiLog.e(tag, "IP: id=0x" + Integer.toHexString(ipIdentification) +
                                    ", len=" + ipTotalLen);
                            break UDPToDNS;
                        }
                        // Called once per question, with the same header position and addresses
                        // each time.
                        packet.update(pktId, ipTotalLen, domainName, srcPort, dstPort, senderIPBytes,
                                destIPBytes, destAddressInet, buffer, hdrPosition, udpLen - UDP_HDR_LEN);
                    }
                    buffer.position(startPosition);
                    return ipTotalLen;
                }
            }
            // this is not DNS but can be still TCP (6)
            if (proto == UtilHelper.IP_PROTO_TCP && ipTotalLen >= IPV4_HDR_LEN + TCP_HDR_LEN)
            {
                // forward sequence
                tcpSequence = buffer.getInt();
                // acknowledgment number - move over
                buffer.getShort();
                buffer.getShort();
                // data offset and flags
                tcpFlags = buffer.getShort() & P_TCP_FLAGS;
                // Uses fixed 20-byte IP and TCP headers, so any TCP options are counted as
                // payload.
                payloadLen = ipTotalLen - HDR_LEN - TCP_HDR_LEN;
            }
            buffer.position(startPosition);
            bufferLen = ipTotalLen;
        }
        else
        {
            // Neither IPv4 nor IPv6. The caller skips the rest of the buffer because the packet
            // length is unknown.
            buffer.position(startPosition);
            return DROP_PACKET;
        }

        return bufferLen;
    }

    /**
     * Returns true (send to the device's DNS) only when split domains are configured, the question
     * contains a dot, and no configured domain matches. A match means the question equals the
     * domain or ends with '.' plus the domain.
     */
    protected boolean shouldRedirectDNS(DNSPacket packet)
    {
        if ( vpnCfgHolder.getVpnConfig().getSplitDomainsList() != null && vpnCfgHolder.getVpnConfig().getSplitDomainsList().size() != 0 )
        {
            if ( packet.isEmpty() )
                return false;
            if ( packet.getQuestion().indexOf('.') < 0 )
                return false;

            int idx = -1;

            for (String s : vpnCfgHolder.getVpnConfig().getSplitDomainsList())
            {
                if ( MiLog.isVerboseEnabled() && (MiLog.TV_ALL == MiLog.logTraffic) )
                    MiLog.v(tag, "DNS matching '" + s + "' -'" + packet.getQuestion().toLowerCase() + "'");
                // Entries are compared as they stand against the lowercased question. The last
                // occurrence is used, so that a suffix can be tested.
                idx = packet.getQuestion().toLowerCase().lastIndexOf(s);
                if ( idx == -1 )
                {
                }
                else if ( idx > 0 && packet.getQuestion().charAt(idx - 1) != '.' )
                {
                    idx = -1;
                }
                else if ( (s.length() + idx) != packet.getQuestion().length() )
                {
                    idx = -1;
                }
                else
                    // ok
                    break;
            }
            // found no match this is split DNS
            if ( idx == -1 )
            {
                if ( MiLog.isVerboseEnabled() && (MiLog.logTraffic != MiLog.TV_OFF) )
                    MiLog.d(tag, "DNS redirect YES (not VPN) - " + packet.getQuestion() + " -> " +
                            packet.getIpNewDst().getHostAddress());
                return true;
            }
            if ( MiLog.isVerboseEnabled() && (MiLog.logTraffic != MiLog.TV_OFF) )
                MiLog.d(tag, "DNS redirect NO (VPN) - " + packet.getQuestion() + " -> " +
                        packet.getIpNewDst().getHostAddress());
            return false;
        }
        else
        {
            if ( MiLog.isVerboseEnabled() && (MiLog.TV_ALL == MiLog.logTraffic) )
                MiLog.v(tag, "no split dns configuration");
            return false;
        }
    }

    /**
     * Delegates to the provider, so that other code in the package can close the input socket with
     * a cause.
     */
    void closeInSocket(Object causeExp)
    {
        provider.closeInSocket(causeExp);
    }

    public int getIpProto()
    {
        return ipProto;
    }

    // names the TCP flags of the current packet for logging
    private String processFlags(int flags)
    {
        // Reports only the first set flag, in the priority order SYN, RST, FIN, PSH, ACK, reading
        // the tcpFlags field. For example, a SYN+ACK is shown as "SYN".
        if ( proto != UtilHelper.IP_PROTO_TCP )
            return "";
        if ( (tcpFlags & TCP_SYN) == TCP_SYN )
            return "SYN";
        if ( (tcpFlags & TCP_RST) == TCP_RST )
            return "RST";
        if ( (tcpFlags & TCP_FIN) == TCP_FIN )
            return "FIN";
        if ( (tcpFlags & TCP_PSH) == TCP_PSH )
            return "PSH";
        if ( (tcpFlags & TCP_ACK) == TCP_ACK )
            return "ACK";
        return "";
    }

    /**
     * Selects which address keys the TCP cache and whether DNS is parsed. toString gives the short
     * labels used in log lines.
     */
    public enum TrafficDirection
    {
        TUN_TO_SENTRY("D->S"), SENTRY_TO_TUN("S->D");

        private String name;

        TrafficDirection(String name)
        {
            this.name = name;
        }

        public String toString()
        {
            return name;
        }
    }

    /**
     * Supplies the sockets for one relay. getCacheSocket is called once at start, getOutSocket or
     * getDnsSocket per packet without a cached socket, closeInSocket on a read failure or end of
     * stream, and onLooperPrepared only in non-blocking mode.
     */
    public interface SocketProvider
    {
        void closeInSocket(Object causeExp);

        SocketTunnelInterface getCacheSocket();

        SocketTunnelInterface getOutSocket(TrafficDirection direction, InetSocketAddress senderIPBytes,
                                           InetSocketAddress srcPort, int proto);

        SocketTunnelInterface getDnsSocket(TrafficDirection direction, InetSocketAddress sockAddressSA,
                                           InetSocketAddress destIPBytes, int proto);

        void onLooperPrepared(Looper looper);
    }

    // processing STATES
    private enum ProcessingState
    {
        START, GET_HDR, GET_DATA, GET_DNS, END };
}
