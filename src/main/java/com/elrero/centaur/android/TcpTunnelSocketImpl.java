/*
 * Wraps one TCP connection to the tunnel server and gives the service a single read, write, probe
 * and close interface over it. The constructor opens an unconnected socket channel. connect
 * resolves the tagged server through the active network and connects that channel; startRelay then
 * applies TCP keepalive and the echo probe. Reads and writes go through the stream fields in and
 * out when a subclass has set them, and through the socket channel otherwise. Each successful read
 * or write stamps lastRead or lastWrite and drives the probe, and getLastTime exposes those
 * stamps.
 */
package com.elrero.centaur.android;

import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.Os;

import com.elrero.common.MiLog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class TcpTunnelSocketImpl implements SocketTunnelInterface {
    private static final String TAG = "TcpTunnelSocket";

    protected Socket socket;
    protected InputStream in;
    protected OutputStream out;
    protected ReadableByteChannel cin;
    protected WritableByteChannel cout;
    protected ParcelFileDescriptor pfd;
    protected InetSocketAddress remoteAddr;

    // different connections are tagged according to their type, e.g. app
    // connection is tagged with 'app'
    // this allows to have different ssl connections with multiple setting and
    // also using a different Server
    protected Object tag = "";

    /**
     * Set by startRelay and cleared by close.
     */
    protected boolean relayStarted;
    /**
     * Created only by setProbe. It stays null, and every probe hook is skipped, when the probe
     * idle time is 0 or less.
     */
    protected ProbeInterface probe;

    private static final String SNI_HOST_SEPARATOR = "--";
    private static final int SNI_HOST_MAX_LENGTH = 63;

    /**
     * Example: host tenant.example.org with device id abc gives tenant--abc.example.org. A
     * 30-character first label plus the 2-character separator and a 36-character id makes 68
     * characters, so the last 5 characters of the id are cut. A host with no dot makes indexOf
     * return -1, and substring throws StringIndexOutOfBoundsException.
     */
    protected static String sslHostNameForAccessHostname(final String accessHost, final String deviceUUID) {
        final String computed = accessHost.substring(0, accessHost.indexOf('.'))
            + SNI_HOST_SEPARATOR + deviceUUID;
        final String limited = StringUtils.left(computed, SNI_HOST_MAX_LENGTH);
        // keep the domain part of the host unchanged
        return limited + accessHost.substring(accessHost.indexOf('.'));
    }

    /**
     * If opening the channel fails, the error is only reported and socket stays null. connect then
     * opens and connects a new channel itself.
     */
    protected TcpTunnelSocketImpl(Object tag, boolean createSocket) {
        this.tag = tag;
        if (createSocket) {
            try {
                socket = SocketChannel.open().socket();
            } catch (IOException e) {
                MiLog.reportException(this.tag, e);
            }
        }
    }

    public TcpTunnelSocketImpl(Object tag) {
        this(tag == null ? "TcpTunnelSocketImpl" : tag, true);
    }

    /**
     * An existing channel is connected in place; otherwise SocketChannel.open(remoteAddr) opens
     * and connects in one step. Both raw channel fields point at the same socket channel.
     * remoteAddr is overwritten with the address the socket reports. All three timestamps start at
     * connect time, so idle time counts from here.
     */
    protected void connect(InetSocketAddress remoteAddr) throws IOException {
        MiLog.i(tag, "socket connect to: " + remoteAddr);
        this.remoteAddr = remoteAddr;

        if (null == socket) {
            socket = SocketChannel.open(remoteAddr).socket();
        } else {
            socket.getChannel().connect(remoteAddr);
        }
        cin = socket.getChannel();
        cout = socket.getChannel();
        this.remoteAddr = (InetSocketAddress) socket.getRemoteSocketAddress();

        long now = System.currentTimeMillis();
        startTime = now;
        lastWrite = now;
        lastRead = now;
    }

    @Override
    public void connect(VpnService vpnService, VpnConfiguration vpnConfig) throws IOException {
        // The server name is resolved again on every call.
        connect(resolve(vpnService, vpnConfig));
    }

    @Override
    public void startRelay(VpnService vpnService, VpnConfiguration vpnConfig) {
        // Each feature is enabled only for a positive idle time; 0 or a negative value leaves it
        // off. relayStarted is set even when keepalive setup fails, since setKeepalive only logs
        // its errors.
        if (0 < vpnConfig.getTaggedTcpKeepIdleSec(tag)) {
            setKeepalive(socket, vpnConfig.getTaggedTcpKeepIdleSec(tag), vpnConfig.getTaggedTcpKeepIntervalSec(tag), vpnConfig.getTaggedTcpKeepCount(tag));
        } else {
            MiLog.d(tag, "tcp keepalive: not set");
        }
        if (0 < vpnConfig.getTaggedAtpProbeIdleSec(tag)) {
            setProbe(vpnService, vpnConfig.getTaggedAtpProbeIdleSec(tag), vpnConfig.getTaggedAtpProbeIntervalSec(tag), vpnConfig.getTaggedAtpProbeCount(tag),vpnConfig.getTaggedAtpProbeIdleLimitReconnect(tag));
        } else {
            MiLog.d(tag, "atp probe: not set");
        }
        relayStarted = true;
    }

    @Override
    public boolean relayStarted() {
        return relayStarted;
    }

    /**
     * The service must be an MIVpnService, or the cast throws ClassCastException. With an active
     * network, the name is looked up on that network; otherwise the default resolver is used. On
     * UnknownHostException, only a non-release package with a non-empty debug option for this
     * server retries with that option as the host. Otherwise the exception is rethrown. The port
     * is the tagged port in both cases.
     */
    protected InetSocketAddress resolve(VpnService vpnService, VpnConfiguration vpnConfig) throws IOException {
        final MIVpnService mVpnService = (MIVpnService)vpnService;
        final Network network = mVpnService.activeNetwork;
        try{
            MiLog.d(tag, "Resolving connection with network " + network);
            InetAddress addr = null == network ? InetAddress.getByName(vpnConfig.getTaggedServer(tag)) : network.getByName(vpnConfig.getTaggedServer(tag));
            InetSocketAddress remoteSockAddr = new InetSocketAddress(addr, vpnConfig.getTaggedPort(tag));
            return remoteSockAddr;
        } catch (UnknownHostException e) {
            final String internalDebugOption = vpnConfig.getInternalDebugOption(vpnConfig.getTaggedServer(tag));
            if (GlobalState.isReleasePackage() || com.elrero.common.utils.StringUtils.isEmpty(internalDebugOption)) {
                throw e;
            }
            MiLog.w(tag, "Use InternalDebugOption "+ internalDebugOption +" due to UnknownHostException " + e);
            InetAddress addr = null == network ? InetAddress.getByName(internalDebugOption) : network.getByName(internalDebugOption);
            InetSocketAddress remoteSockAddr = new InetSocketAddress(addr, vpnConfig.getTaggedPort(tag));
            return remoteSockAddr;
        }
    }

    /**
     * Uses the stream when in is set, else the channel. Only a positive count stamps lastRead and
     * lets the probe inspect dst for a probe reply. A 0 or -1 from the channel changes neither.
     */
    @Override
    public int read(ByteBuffer dst) throws IOException {
        final int rsize;
        if (in != null)
            rsize = readS(dst);
        else
            rsize = readC(dst);

        if (rsize > 0)
            lastRead = System.currentTimeMillis();
        if (rsize > 0)
            if (null != probe)
                probe.matchProbePacket(dst);

        return rsize;
    }

    /**
     * Reads straight into the backing array from position up to the buffer's capacity, then
     * advances position by the count read. End of stream is an IOException here, whereas the
     * channel path returns -1.
     */
    protected int readS(ByteBuffer bb) throws IOException {
        if (in == null)
            throw new IOException("read: stream is closed");

        if (!bb.hasArray())
            throw new IOException("ByteBuffer does not have backing byte array for read");

        final byte[] barray = bb.array();
        // for now the probe packet is simple, let it follow the same channel
        final int bytesread = in.read(barray, bb.position(),
            bb.capacity() - bb.position());
        if (bytesread == -1) {
            MiLog.v(tag, "End of Stream reached");
            throw new IOException("End of stream reached");
        }
        bb.position(bb.position() + bytesread);

        return bytesread;
    }

    protected int readC(ByteBuffer bb) throws IOException {
        if (cin == null)
            throw new IOException("read: channel is closed");

        if (!bb.hasArray())
            throw new IOException("ByteBuffer does not have backing byte array for read");

        return cin.read(bb);
    }

    /**
     * Sends a probe packet on the same stream or channel as data. Unlike write, it neither stamps
     * lastWrite nor starts or cancels the probe.
     */
    @Override
    public int probe(ByteBuffer bb) throws IOException {
        if (out != null) {
            return writeS(bb);
        } else {
            return writeC(bb);
        }
    }

    /**
     * After a positive write, shallProbe decides whether the probe is started or cancelled. A
     * write of 0 bytes leaves the probe and lastWrite untouched.
     */
    @Override
    public int write(ByteBuffer bb) throws IOException {
        final int wsize;
        if (out != null) {
            wsize = writeS(bb);
        } else {
            wsize = writeC(bb);
        }

        if (wsize > 0)
            lastWrite = System.currentTimeMillis();
        if (wsize > 0) {
            if (null != probe) {
                if (probe.shallProbe()) {
                    probe.startProbe();
                } else {
                    probe.cancelProbe();
                }
            }
        }

        return wsize;
    }

    /**
     * Writes everything between position and limit in one call, then moves position to limit. For
     * example, position 10 and limit 50 sends 40 bytes and returns 40. On failure the input stream
     * is closed too, and the original write exception is rethrown even if that close fails.
     */
    protected int writeS(ByteBuffer bb) throws IOException {
        if (out == null)
            throw new IOException("write: stream is closed");

        if (!bb.hasArray())
            throw new IOException("ByteBuffer does not have backing byte array for write");

        final byte[] barray = bb.array();
        final int count = bb.limit() - bb.position();
        try {
            out.write(barray, bb.position(), count);
        } catch (IOException e) {
            try {
                in.close();
            } catch (Throwable x) {
                throw e;
            }
            throw e;
        }
        bb.position(bb.position() + count);
        return count;
    }

    protected int writeC(ByteBuffer bb) throws IOException {
        if (cout == null)
            throw new IOException("write: channel is closed");

        if (!bb.hasArray())
            throw new IOException("ByteBuffer does not have backing byte array for write");

        return cout.write(bb);
    }


    /**
     * Same timestamp and probe handling as write(ByteBuffer). The two int arguments pass unchanged
     * to the stream or channel variant.
     */
    @Override
    public int write(ByteBuffer bb, int srclimit, int srcpos) throws IOException {
        final int wsize;
        if (out != null) {
            wsize = writeS(bb, srclimit, srcpos);
        } else {
            wsize = writeC(bb, srclimit, srcpos);
        }

        if (wsize > 0)
            lastWrite = System.currentTimeMillis();
        if (wsize > 0) {
            if (null != probe) {
                if (probe.shallProbe()) {
                    probe.startProbe();
                } else {
                    probe.cancelProbe();
                }
            }
        }

        return wsize;
    }

    /* Support socket stream */
    protected int writeS(ByteBuffer bb, int srclimit, int srcpos) throws IOException {
        if (out == null)
            throw new IOException("write: stream is closed");

        if (!bb.hasArray())
            throw new IOException("ByteBuffer does not have backing byte array for write");


        // srclimit is used as the array offset and srcpos as the byte count, and srcpos is
        // returned as the size written. The buffer's position is not moved. For example, srclimit
        // 4 and srcpos 20 writes array bytes 4 to 23.
        final byte[] barray = bb.array();
        try {
            out.write(barray, srclimit, srcpos);
        } catch (IOException e) {
            try {
                in.close();
            } catch (Throwable x) {
                throw e;
            }
            throw e;
        }
        return srcpos;
    }

    protected int writeC(ByteBuffer bb, int srclimit, int srcpos) throws IOException {
        if (cout == null)
            throw new IOException("write: channel is closed");

        if (!bb.hasArray())
            throw new IOException("ByteBuffer does not have backing byte array for write");

        // wrap sets position to srclimit and limit to srclimit plus srcpos. The channel therefore
        // writes at most srcpos bytes from offset srclimit and returns the count it actually
        // wrote, which can be less in non-blocking mode.
        ByteBuffer buf = ByteBuffer.wrap(bb.array(), srclimit, srcpos);
        return cout.write(buf);
    }

    @Override
    public void configureBlocking(boolean block) throws IOException {
        // Without a socket or channel this does nothing, and isBlocking reports true, the default
        // mode.
        if (socket != null && socket.getChannel() != null)
            socket.getChannel().configureBlocking(block);
    }

    @Override
    public boolean isBlocking() {
        if (socket != null && socket.getChannel() != null)
            return socket.getChannel().isBlocking();
        return true; // default is blocking mode.
    }

    /**
     * With an active network, the socket is first bound to it so tunnel traffic leaves through
     * that network; an IOException from binding is only reported. Any other throwable still
     * protects the socket before it is rethrown. The result is that of VpnService.protect, which
     * keeps this socket's traffic out of the VPN itself.
     */
    @Override
    public boolean protect(VpnService vpnService) {
        try {
            try {
                final MIVpnService mVpnService = (MIVpnService) vpnService;
                final Network network = mVpnService.activeNetwork;
                if (network != null) {
                    MiLog.d(tag, "Protecting connection with active network " + network);
                    network.bindSocket(socket);
                }
            } catch (IOException e) {
                MiLog.reportException(tag, e);
            }
        } catch (Throwable e) {
            // protect the socket even when binding failed unexpectedly
            vpnService.protect(socket);
            throw e;
        }
        return vpnService.protect(socket);
    }

    /**
     * Marks the relay stopped, then closes streams, channels, socket and descriptor in that order.
     * The stream and channel fields are nulled, so later reads and writes fail with closed
     * IOExceptions. The first IOException ends the sequence and is logged and reported.
     */
    @Override
    public void close() {
        MiLog.v(tag, "closing channel");
        try {
            relayStarted = false;
            // Since each class should be responsible for closing its own resources these need to be closed first
            if (in != null) {
                in.close();
                in = null;
            }

            if (out != null) {
                out.close();
                out = null;
            }

            if (cin != null) {
                cin.close();
                cin = null;
            }

            if (cout != null) {
                cout.close();
                cout = null;
            }

            if (socket != null) {
                socket.close();
            }

            if (pfd != null) {
                pfd.close();
            }
        } catch (IOException e) {
            MiLog.w(tag, "Could not close channel: " + socket);
            MiLog.reportException(tag, e);
        }
    }

    @Override
    public String getConnInfo() {
        if (socket != null) {
            return socket.getLocalSocketAddress() + " <-> " + socket.getRemoteSocketAddress();
        } else {
            return "";
        }
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddr;
    }

    @Override
    public Object getTag() {
        return tag;
    }

    /**
     * The descriptor is created once from the socket and cached in pfd, which close releases. It
     * is null when there is no socket. setKeepalive uses it for the raw socket options.
     */
    @Override
    public FileDescriptor getFD() {
        if (pfd == null) {
            if (socket != null) {
                pfd = ParcelFileDescriptor.fromSocket(socket);
                MiLog.v(tag, "TCP channel fd " + pfd.getFd());
            }
        }
        return (pfd != null ? pfd.getFileDescriptor() : null);
    }

    protected long startTime;
    protected long lastRead;
    protected long lastWrite;

    /**
     * 1 gives lastRead, 2 gives lastWrite, and any other value gives the later of the two. All are
     * 0 before the first connect.
     */
    @Override
    public long getLastTime(int readWriteType) {
        if (1 == readWriteType) {
            return lastRead;
        } else if (2 == readWriteType) {
            return lastWrite;
        } else {
            return Math.max(lastRead, lastWrite);
        }
    }

    /**
     * Builds a UDP echo probe tied to this tunnel with the tagged tun and sentry addresses and the
     * given timings, then registers the service as its listener. The cast requires an
     * MIVpnService. Any earlier probe is replaced.
     */
    protected void setProbe(VpnService vpnService, final int probe_idle_sec, final int probe_interval_sec, final int probe_count, final int probe_idle_limit_reconnect_sec) {
        final MIVpnService mVpnService = (MIVpnService)vpnService;
        final InetAddress appIP = mVpnService.getTaggedTunIP(tag);
        final InetAddress sentryIP = mVpnService.getTaggedSentryIP(tag);
        MiLog.d(tag, "atp probe: set "+probe_idle_sec+" sec, "+probe_interval_sec+" sec, "+probe_count + " appIP:"+appIP + " senIP:"+sentryIP+" size:4");
        // Use TunnelSocket instead of MIVpnService
        probe = new UDPEchoProbe(this, appIP, sentryIP, probe_idle_sec, probe_interval_sec, probe_count, probe_idle_limit_reconnect_sec);
        probe.addListener(mVpnService);
    }

    /**
     * setKeepalive: enables TCP keepalive on the socket.
     * keepAliveIdleSec: Linux tcp_keepalive_time.
     * keepAliveIntrvlSec: Linux tcp_keepalive_intvl.
     * keepAliveCount: Linux tcp_keepalive_probes.
     */
    protected void setKeepalive(Socket socket, final int keepAliveIdleSec, final int keepAliveIntrvlSec, final int keepAliveCount) {
        // A missing socket leaves keepalive off without error. Any failure below, reflective or
        // native, is only logged, so keepalive can end up enabled with the system default timings.
        if (null == socket) {
            return;
        }
        try {
            MiLog.d(tag, "tcp keepalive: set " + keepAliveIdleSec + " sec, " + keepAliveIntrvlSec + " sec, " + keepAliveCount);
            socket.setKeepAlive(true);
            final FileDescriptor fd = getFD();
            // level 6 = IPPROTO_TCP; options 4, 5, 6 = TCP_KEEPIDLE, TCP_KEEPINTVL, TCP_KEEPCNT
            if (Build.VERSION.SDK_INT >= 26) {
                Os.setsockoptInt(fd, 6, 4,
                        keepAliveIdleSec);
                Os.setsockoptInt(fd, 6, 5,
                        keepAliveIntrvlSec);
                Os.setsockoptInt(fd, 6, 6,
                        keepAliveCount);
            } else {
                final Class<?> libcore = Class.forName("libcore.io.Libcore");
                final Field os = libcore.getDeclaredField("os");
                os.setAccessible(true);
                final Object obj = os.get(libcore);
                final Class<?> forwardingOs = Class.forName("libcore.io.ForwardingOs");
                final Method m = forwardingOs.getDeclaredMethod("setsockoptInt", FileDescriptor.class, int.class, int.class, int.class);
                if (m == null) {
                    MiLog.w(tag, "tcp keepalive: cannot find libcore.io.ForwardingOs 'setsockoptInt'");
                    return;
                }
                m.invoke(obj, fd, 6, 4, keepAliveIdleSec);
                m.invoke(obj, fd, 6, 5, keepAliveIntrvlSec);
                m.invoke(obj, fd, 6, 6, keepAliveCount);
            }
        } catch (final Exception e) {
            MiLog.d(tag, "tcp keepalive: failed " + e.getClass() + " : " + e.getMessage());
        }
    }

    /**
     * Logging this object prints its tag.
     */
    @Override
    public String toString() {
        return tag.toString();
    }

    // sets the blocking mode of a raw file descriptor through libcore
    public static void setFDBlocking(final FileDescriptor fd, final boolean blocking)
        throws java.io.IOException {
        // Calls the hidden libcore IoUtils.setBlocking by reflection. Any failure, including a
        // missing class or method, is rethrown as an IOException that wraps the cause.
        try {
            final Class<?> ioUtils = Class.forName("libcore.io.IoUtils");
            final Method m = ioUtils.getDeclaredMethod("setBlocking", FileDescriptor.class,
                Boolean.TYPE);

            m.invoke(null, fd, blocking);

        } catch (final Exception ex) {
            throw new java.io.IOException(ex);
        }
    }

    /**
     * Does nothing for TCP tunnels and for the SSL tunnel that inherits it; all arguments are
     * ignored.
     */
    @Override
    public void prepareDNS(boolean dnsEnabled, HashMap<InetAddress, InetAddress> addressMap,
                           DNSPacket dnspacket, ByteBuffer bb) {
        // nothing to prepare for a TCP tunnel
    }

}
