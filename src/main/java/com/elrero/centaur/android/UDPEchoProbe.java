package com.elrero.centaur.android;

import com.elrero.common.MiLog;
import com.elrero.common.utils.UtilHelper;

import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 *   Implements the UDP variant of tunnel availability probe
 */
public class UDPEchoProbe extends AbstractProbe {
    public static final String TAG="UDPEchoProbe";

    private ByteBuffer probeBuffer;
    // this is the port of the ECHO UDP server on the remote side.
    private static final short ECHO = 7;
    private InetAddress appIP;
    private InetAddress senIP;

    /**
     * Create the tunnel probe construct.
     * @param hSti    Associated SocketTunnelInterface
     * @param appIP      Actual source address of all our source packets
     * @param senIP      Destination address for the packets.
     * @param hellointerval  Interval between probes
     * @param toleranceFactor   Number of 'down' occurrences acceptable before  the tunnel is considered down.
     * @param helloTimeOut  Timeout for probe packet to be returned before a miss is recorded.
     * @param maxBytes       Maximum length of the IP packet to allocate results for all possible occurrences of probe requests
     */
    public UDPEchoProbe( SocketTunnelInterface hSti, InetAddress appIP, InetAddress senIP, int hellointerval, int toleranceFactor, int helloTimeOut, int maxBytes ) {
        super( hSti, hellointerval, toleranceFactor, helloTimeOut, maxBytes );
        this.appIP = appIP;
        this.senIP = senIP;
    }

    /**
     * Builds a 32-byte IPv4 packet once: 20-byte IP header, 8-byte UDP header and a 4-byte
     * sequence number. Later calls rewrite only bytes 28-31 and return the same buffer, left at
     * position 32.
     */
    @Override
    public ByteBuffer getProbePacket( int hseqno, String body ) {
        if (probeBuffer == null) {
            // Make an UDP packet
            probeBuffer = ByteBuffer.allocate(32);
            probeBuffer.order(ByteOrder.BIG_ENDIAN);
            // 0x4500 means version 4, header length 5 words (20 bytes), type of service 0.
            probeBuffer.order(ByteOrder.BIG_ENDIAN).putShort((short) (0x4500));
            // Total length 32 = 20 + 8 + 4.
            probeBuffer.order(ByteOrder.BIG_ENDIAN).putShort((short) (32));
            probeBuffer.order(ByteOrder.BIG_ENDIAN).putShort((short) (0x1234));
            // 0x4000 sets the Don't Fragment flag with fragment offset 0.
            probeBuffer.order(ByteOrder.BIG_ENDIAN).putShort((short) (0x4000));
            // The high byte 0x38 is TTL 56. The low byte 0x11 is the protocol.
            probeBuffer.order(ByteOrder.BIG_ENDIAN).putShort((short) (0x3811));    // 17 == UDP

            int pos = probeBuffer.position();
            // The checksum field must be zero while the checksum is being computed.
            probeBuffer.order(ByteOrder.BIG_ENDIAN).putShort((short) 0);
            probeBuffer.put(appIP.getAddress());
            // A null or loopback senIP makes the probe addressed back to appIP.
            if( senIP != null && !senIP.isLoopbackAddress() )
                probeBuffer.put(senIP.getAddress());
            else
                probeBuffer.put(appIP.getAddress());

            // Computed while the checksum field and bytes 20-31 are still zero.
            short hcs = UtilHelper.calculateSimpleChecksum(probeBuffer.array());

            ((Buffer) probeBuffer).position(pos);
            probeBuffer.order(ByteOrder.BIG_ENDIAN).putShort(hcs);
            ((Buffer) probeBuffer).position(20);  // UDP starts here

            probeBuffer.putShort(ECHO);         // source port
            probeBuffer.putShort(ECHO);         // dest port
            // UDP length 12 = 8-byte header + 4-byte sequence number.
            probeBuffer.putShort((short) 12);   // length (total)
            // A zero UDP checksum means no checksum in IPv4.
            probeBuffer.putShort((short) 0);    // checksum
        } else {
            ((Buffer) probeBuffer).rewind();
            ((Buffer) probeBuffer).position( 28 );
        }
        // The sequence number occupies bytes 28-31 in network order.
        probeBuffer.order(ByteOrder.BIG_ENDIAN).putInt( hseqno );

        if (MiLog.isVerboseEnabled() && MiLog.logTraffic == MiLog.TV_ALL) {
            MiLog.v(tag, "Probe IP packet: " + HexDump.dumpHexString(probeBuffer.array(), 0, 32, true));
        }
        return probeBuffer;
    }

    @Override
    public boolean matchProbePacket(ByteBuffer ipPacket) {
        return super.matchProbePacket(ipPacket);
    }
}
