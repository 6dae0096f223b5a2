/*
 * Host stand-in (Robolectric on the JVM only): one tun interface as ShadowVpnServiceBuilder.establish()
 * made it. It keeps the settings the app gave the VpnService.Builder and the "device side" of the
 * interface: the other end of a local stream socket pair whose first end the app holds as its tun
 * descriptor. A run writes IP packets here as the device's apps would, and reads the packets the
 * app writes back to the tun.
 */
package host.android;

import android.net.LinkAddress;
import android.net.ProxyInfo;
import android.net.RouteInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TunInterface {

    public final String session;
    public final int mtu;
    public final List<LinkAddress> addresses;
    public final List<RouteInfo> routes;
    public final List<String> dnsServers;
    public final List<String> searchDomains;
    public final List<String> allowedApplications;
    public final List<String> disallowedApplications;
    public final boolean blocking;
    public final boolean allowBypass;
    public final ProxyInfo proxyInfo;

    private final SocketChannel deviceSide;
    private final SocketChannel appSide;
    private final ByteBuffer pending = ByteBuffer.allocate(1 << 17);

    TunInterface(com.android.internal.net.VpnConfig config, List<LinkAddress> addresses, List<RouteInfo> routes,
                 SocketChannel appSide, SocketChannel deviceSide) {
        this.session = config.session;
        this.mtu = config.mtu;
        this.addresses = Collections.unmodifiableList(new ArrayList<>(addresses));
        this.routes = Collections.unmodifiableList(new ArrayList<>(routes));
        this.dnsServers = copy(config.dnsServers);
        this.searchDomains = copy(config.searchDomains);
        this.allowedApplications = copy(config.allowedApplications);
        this.disallowedApplications = copy(config.disallowedApplications);
        this.blocking = config.blocking;
        this.allowBypass = config.allowBypass;
        this.proxyInfo = config.proxyInfo;
        this.appSide = appSide;
        this.deviceSide = deviceSide;
    }

    private static List<String> copy(List<String> list) {
        return list == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
    }

    /** Sends one IP packet into the tun, as an app on the device would. */
    public void write(byte[] packet) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        synchronized (deviceSide) {
            while (buffer.hasRemaining()) {
                deviceSide.write(buffer);
            }
        }
    }

    /**
     * The next IP packet the app wrote to the tun, or null when none came within timeoutMs or the
     * app closed the tun. The stream is cut into packets by the IP length fields.
     */
    public byte[] read(long timeoutMs) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (pending) {
            try (Selector selector = Selector.open()) {
                deviceSide.register(selector, SelectionKey.OP_READ);
                while (true) {
                    byte[] packet = takePacket();
                    if (packet != null) {
                        return packet;
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        return null;
                    }
                    selector.select(left);
                    selector.selectedKeys().clear();
                    if (deviceSide.read(pending) < 0) {
                        return takePacket();
                    }
                }
            }
        }
    }

    private byte[] takePacket() {
        pending.flip();
        try {
            if (pending.remaining() < 4) {
                return null;
            }
            int version = (pending.get(0) & 0xf0) >> 4;
            int length = version == 6 ? 40 + (pending.getShort(4) & 0xffff) : pending.getShort(2) & 0xffff;
            if (pending.remaining() < length) {
                return null;
            }
            byte[] packet = new byte[length];
            pending.get(packet);
            return packet;
        } finally {
            pending.compact();
        }
    }

    /** True while the app keeps its end of the tun open. */
    public boolean isOpen() {
        return appSide.isOpen() && HostDescriptors.intOf(HostDescriptors.of(appSide)) >= 0;
    }

    void close() throws IOException {
        deviceSide.close();
    }
}
