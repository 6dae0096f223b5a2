/*
 * Host stand-in (the enterprise tunnel gateway the app connects to): a small TLS server on
 * 127.0.0.1 speaking the tunnel protocol the app implements. It
 * asks for and checks the client certificate, answers the POST handshake with one write of the
 * status line and the X- headers computed from its settings and the request (an address per
 * device, its own address, DNS servers, search domains, the packet encoding agreed), then reads raw
 * IP packets back to back: it echoes UDP packets sent to port 7 (the app's probes) or to its own
 * address, addresses and ports swapped, and keeps every packet it got for the run to read. It stops
 * by itself after its lifetime.
 */
package host.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class Gateway implements AutoCloseable {

    /** What the gateway answers; read at each handshake, so a run may change it between them. */
    public static final class Settings {
        /** The service the gateway offers (last segment of the POST path). */
        public volatile String service = "sentry";
        /** Network of the tunnel: the gateway takes .1 of it, devices .2 on, in order of arrival. */
        public volatile InetAddress network;
        public volatile List<String> dnsServers = Collections.emptyList();
        public volatile List<String> searchDomains = Collections.emptyList();
        public volatile List<String> atcRoutes = Collections.emptyList();
        /** Reason phrase of the status line; empty leaves it out. */
        public volatile String reasonPhrase = "OK";
        /** Devices (EmmDevId) refused with 403. */
        public final Set<String> blockedDevices = new CopyOnWriteArraySet<>();
        /** When set, the handshake answers with this error code only. */
        public volatile String errorCode;
        /** False: the gateway takes packets but answers none (a dead gateway). */
        public volatile boolean answering = true;
    }

    /** One handshake request as the gateway read it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final X509Certificate[] clientChain;

        Request(String method, String path, Map<String, String> query, Map<String, String> headers,
                X509Certificate[] clientChain) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.clientChain = clientChain;
        }
    }

    public final Settings settings = new Settings();

    private final SSLServerSocket server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> packets = Collections.synchronizedList(new ArrayList<>());
    private final List<SSLSocket> connections = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> deviceHosts = new LinkedHashMap<>();
    private volatile boolean closed;

    /**
     * Listens on 127.0.0.1 with the given server key and certificate, trusting client certificates
     * signed by (or equal to) one of trustedClients, for lifetimeMs at most.
     */
    public Gateway(SelfSignedCertificate serverKey, long lifetimeMs, X509Certificate... trustedClients)
            throws GeneralSecurityException, IOException {
        char[] password = "gateway".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(serverKey.keyStore("gateway", password), password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(SelfSignedCertificate.trustStore(trustedClients));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        server.setNeedClientAuth(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        settings.network = InetAddress.getByAddress(new byte[]{10, 0, 0, 0});
        start("gateway-accept", this::acceptLoop);
        start("gateway-lifetime", () -> {
            try {
                Thread.sleep(lifetimeMs);
            } catch (InterruptedException e) {
                return;
            }
            close();
        });
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The gateway's own address inside the tunnel. */
    public String gatewayIp() {
        return host(1);
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Every IP packet received through the tunnels, in order. */
    public List<byte[]> packets() {
        synchronized (packets) {
            return new ArrayList<>(packets);
        }
    }

    /** The tunnel connections open now. */
    public int openConnections() {
        return connections.size();
    }

    /** Drops every open tunnel connection (the gateway restarts); new ones are accepted. */
    public void dropConnections() {
        synchronized (connections) {
            for (SSLSocket socket : connections) {
                closeQuietly(socket);
            }
            connections.clear();
        }
    }

    @Override
    public void close() {
        closed = true;
        closeQuietly(server);
        dropConnections();
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                SSLSocket socket = (SSLSocket) server.accept();
                connections.add(socket);
                start("gateway-conn", () -> serve(socket));
            } catch (IOException e) {
                if (closed) {
                    return;
                }
            }
        }
    }

    private void serve(SSLSocket socket) {
        try {
            socket.startHandshake();
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String head = readHead(in);
            if (head == null) {
                return;
            }
            X509Certificate[] chain = clientChain(socket);
            out.write(answer(head, chain).getBytes(StandardCharsets.US_ASCII));
            out.flush();
            relay(in, out);
        } catch (IOException | RuntimeException e) {
            // the client went away or sent what this gateway does not speak
        } finally {
            connections.remove(socket);
            closeQuietly(socket);
        }
    }

    private static X509Certificate[] clientChain(SSLSocket socket) throws IOException {
        Certificate[] peer = socket.getSession().getPeerCertificates();
        return Arrays.copyOf(peer, peer.length, X509Certificate[].class);
    }

    /** The request head up to the empty line, or null when the stream ends first. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            head.append((char) b);
            if (head.length() > 16384) {
                throw new IOException("request head too long");
            }
        }
        return head.toString();
    }

    private String answer(String head, X509Certificate[] chain) {
        String[] lines = head.split("\r\n");
        String[] requestLine = lines[0].split(" ");
        String target = requestLine.length > 1 ? requestLine[1] : "";
        int mark = target.indexOf('?');
        String path = mark < 0 ? target : target.substring(0, mark);
        Map<String, String> query = new LinkedHashMap<>();
        if (mark >= 0) {
            for (String pair : target.substring(mark + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        requests.add(new Request(requestLine[0], path, query, headers, chain));

        String device = query.get("EmmDevId");
        if (!"POST".equals(requestLine[0]) || !"2".equals(headers.get("X-ElreRo-App-TunnelVersion"))
                || device == null || device.isEmpty()) {
            return status(400, "Bad Request") + "\r\n";
        }
        if (!path.endsWith("/" + settings.service)) {
            return status(404, "Not Found") + "\r\n";
        }
        if (settings.blockedDevices.contains(device)) {
            return status(403, "Forbidden") + "\r\n";
        }
        StringBuilder answer = new StringBuilder(status(200, settings.reasonPhrase));
        if (settings.errorCode != null) {
            return answer.append("X-ElreRo-App-RspErrorCode: ").append(settings.errorCode).append("\r\n\r\n").toString();
        }
        answer.append("X-ElreRo-App-IP: ").append(deviceIp(device)).append("\r\n");
        answer.append("X-ElreRo-App-SentryIp: ").append(gatewayIp()).append("\r\n");
        if (!settings.dnsServers.isEmpty()) {
            answer.append("X-ElreRo-App-DnsServer: ").append(String.join(";", settings.dnsServers)).append("\r\n");
        }
        if (!settings.searchDomains.isEmpty()) {
            answer.append("X-ElreRo-App-DnsResolvableDomains: ").append(String.join(";", settings.searchDomains))
                    .append("\r\n");
        }
        if (!settings.atcRoutes.isEmpty()) {
            answer.append("X-ElreRo-IpVpn-ATC-Route: ").append(String.join(";", settings.atcRoutes)).append("\r\n");
        }
        String offered = headers.get("X-ElreRo-App-IpPkt-Encoding");
        int encoding = offered == null ? 0 : Math.min(1, Integer.parseInt(offered));
        answer.append("X-ElreRo-App-IpPkt-Encoding: ").append(encoding).append("\r\n");
        return answer.append("\r\n").toString();
    }

    private static String status(int code, String reason) {
        return "HTTP/1.1 " + code + (reason == null || reason.isEmpty() ? "" : " " + reason) + "\r\n";
    }

    /** The address the gateway gives (or has given) the device. */
    public synchronized String deviceIp(String device) {
        Integer host = deviceHosts.get(device);
        if (host == null) {
            host = deviceHosts.size() + 2;
            deviceHosts.put(device, host);
        }
        return host(host);
    }

    private String host(int host) {
        byte[] address = settings.network.getAddress();
        address[3] = (byte) host;
        try {
            return InetAddress.getByAddress(address).getHostAddress();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads IP packets back to back and answers the UDP ones meant for the gateway. */
    private void relay(InputStream in, OutputStream out) throws IOException {
        byte[] header = new byte[40];
        while (!closed) {
            if (!readFully(in, header, 0, 4)) {
                return;
            }
            int version = (header[0] & 0xf0) >> 4;
            int length;
            if (version == 4) {
                length = ((header[2] & 0xff) << 8) | (header[3] & 0xff);
            } else if (version == 6) {
                if (!readFully(in, header, 4, 2)) {
                    return;
                }
                length = 40 + (((header[4] & 0xff) << 8) | (header[5] & 0xff));
            } else {
                throw new IOException("not an IP packet");
            }
            int have = version == 6 ? 6 : 4;
            if (length < 20) {
                throw new IOException("bad IP length " + length);
            }
            byte[] packet = new byte[length];
            System.arraycopy(header, 0, packet, 0, have);
            if (!readFully(in, packet, have, length - have)) {
                return;
            }
            packets.add(packet);
            byte[] reply = reply(packet);
            if (reply != null && settings.answering) {
                synchronized (out) {
                    out.write(reply);
                    out.flush();
                }
            }
        }
    }

    /** The echo of an IPv4 UDP packet to port 7 or to the gateway itself, else null. */
    private byte[] reply(byte[] packet) throws IOException {
        if ((packet[0] & 0xf0) != 0x40 || packet[9] != 17) {
            return null;
        }
        int ihl = (packet[0] & 0x0f) * 4;
        if (packet.length < ihl + 8) {
            return null;
        }
        int dstPort = ((packet[ihl + 2] & 0xff) << 8) | (packet[ihl + 3] & 0xff);
        String dst = InetAddress.getByAddress(Arrays.copyOfRange(packet, 16, 20)).getHostAddress();
        if (dstPort != 7 && !dst.equals(gatewayIp())) {
            return null;
        }
        // swapping the addresses and the ports leaves both checksums valid
        byte[] reply = packet.clone();
        System.arraycopy(packet, 12, reply, 16, 4);
        System.arraycopy(packet, 16, reply, 12, 4);
        System.arraycopy(packet, ihl, reply, ihl + 2, 2);
        System.arraycopy(packet, ihl + 2, reply, ihl, 2);
        return reply;
    }

    private static boolean readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int n = in.read(buffer, offset, length);
            if (n < 0) {
                return false;
            }
            offset += n;
            length -= n;
        }
        return true;
    }

    private static void start(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
