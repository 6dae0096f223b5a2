package com.elrero.centaur.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import host.android.ShadowFdMessageQueue;
import host.android.ShadowHostIoUtils;
import host.android.ShadowHostNetwork;
import host.android.ShadowHostParcelFileDescriptor;
import host.android.ShadowHostVpnService;
import host.android.ShadowKeyChain;
import host.android.ShadowVpnServiceBuilder;
import host.android.TunInterface;
import host.gateway.Gateway;
import host.gateway.SelfSignedCertificate;

/**
 * The tunnel end to end: MIVpnService started as the app starts it, configured from the EMM's
 * debug file, against the host's tun device, credential store and gateway.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnServiceBuilder.class, ShadowHostParcelFileDescriptor.class, ShadowFdMessageQueue.class,
        ShadowHostVpnService.class, ShadowHostIoUtils.class, ShadowKeyChain.class, ShadowHostNetwork.class})
public class MIVpnServiceTunnelTest {

    private static final String ALIAS = "device-cert";
    private static final char[] PASSWORD = "secret".toCharArray();
    private static final String DEVICE = "device-1";
    private static final long TIMEOUT_MS = 20000;

    private static SelfSignedCertificate serverKey;
    private static SelfSignedCertificate clientKey;

    private Application app;
    private Gateway gateway;
    private File trustStore;
    private String[] savedTrust;
    private ServiceController<MIVpnService> service;

    @BeforeClass
    public static void makeKeys() throws Exception {
        serverKey = SelfSignedCertificate.create("gateway.test");
        clientKey = SelfSignedCertificate.create(ALIAS);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the platform trust store (the JVM's under Robolectric) trusts the gateway
        trustStore = File.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            SelfSignedCertificate.trustStore(serverKey.certificate).store(out, PASSWORD);
        }
        savedTrust = new String[]{System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStorePassword"), System.getProperty("javax.net.ssl.trustStoreType")};
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        gateway = new Gateway(serverKey, 60000, clientKey.certificate);
        gateway.settings.dnsServers = Collections.singletonList("10.0.0.53");
        gateway.settings.searchDomains = Collections.singletonList("corp.test");
        ShadowKeyChain.setKeyStore(clientKey.keyStore(ALIAS, PASSWORD), PASSWORD);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        lp.setDnsServers(Collections.singletonList(InetAddress.getLoopbackAddress()));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        gateway.close();
        String[] keys = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};
        for (int i = 0; i < keys.length; i++) {
            if (savedTrust[i] == null) {
                System.clearProperty(keys[i]);
            } else {
                System.setProperty(keys[i], savedTrust[i]);
            }
        }
        trustStore.delete();
    }

    private JSONObject config() throws Exception {
        JSONObject json = new JSONObject();
        json.put("Server", "localhost");
        json.put("Port", String.valueOf(gateway.port()));
        json.put("Service", "sentry");
        json.put("DeviceUUID", DEVICE);
        json.put("ConfigUUID", "config-1");
        json.put("AuthName", "user one");
        json.put("ClientCertAlias", ALIAS);
        json.put("ServerCertificate", serverKey.pem());
        return json;
    }

    /** The EMM's debug configuration file (read by non-release builds). */
    private void giveConfig(JSONObject json) throws Exception {
        File file = new File(ConfigurationParserFile.CFG_PATH);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void startService() {
        MainActivity.setEnableTunnel(app, true);
        service = Robolectric.buildService(MIVpnService.class).create().startCommand(0, 1);
    }

    /** Polls (running the main looper) until supplier gives non-null, or fails after timeoutMs. */
    private static <T> T await(String what, long timeoutMs, Supplier<T> supplier) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = supplier.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private TunInterface tunWithAddress(String address) {
        TunInterface tun = ShadowVpnServiceBuilder.lastInterface();
        if (tun == null) {
            return null;
        }
        for (LinkAddress a : tun.addresses) {
            if (a.getAddress().getHostAddress().equals(address)) {
                return tun;
            }
        }
        return null;
    }

    /** An IPv4/UDP packet (checksums zero, as UDP allows). */
    static byte[] udp(String src, int srcPort, String dst, int dstPort, byte[] payload) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(28 + payload.length);
        b.put((byte) 0x45).put((byte) 0).putShort((short) (28 + payload.length)).putShort((short) 1)
                .putShort((short) 0x4000).put((byte) 64).put((byte) 17).putShort((short) 0)
                .put(InetAddress.getByName(src).getAddress()).put(InetAddress.getByName(dst).getAddress());
        b.putShort((short) srcPort).putShort((short) dstPort).putShort((short) (8 + payload.length)).putShort((short) 0)
                .put(payload);
        byte[] packet = b.array();
        int sum = 0;
        for (int i = 0; i < 20; i += 2) {
            sum += ((packet[i] & 0xff) << 8) | (packet[i + 1] & 0xff);
        }
        sum = (sum & 0xffff) + (sum >> 16);
        sum = (sum & 0xffff) + (sum >> 16);
        packet[10] = (byte) (~sum >> 8);
        packet[11] = (byte) ~sum;
        return packet;
    }

    @Test
    public void switchedOnTunnelCarriesUdpToTheGatewayAndBack() throws Exception {
        giveConfig(config());
        startService();

        String appIp = "10.0.0.2";
        TunInterface tun = await("tun shaped by the handshake", TIMEOUT_MS, () -> tunWithAddress(appIp));
        assertEquals(Collections.singletonList("10.0.0.53"), tun.dnsServers);
        assertEquals(Collections.singletonList("corp.test"), tun.searchDomains);
        Gateway.Request request = gateway.requests().get(0);
        assertEquals(DEVICE, request.query.get("EmmDevId"));
        assertEquals("user one", request.query.get("EmmUsrId"));
        assertEquals(clientKey.certificate, request.clientChain[0]);

        byte[] payload = "ping".getBytes(StandardCharsets.US_ASCII);
        byte[] packet = udp(appIp, 40000, gateway.gatewayIp(), 5000, payload);
        byte[] reply = await("the gateway's answer on the device side", TIMEOUT_MS, () -> {
            try {
                tun.write(packet);
                return tun.read(500);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertArrayEquals(udp(gateway.gatewayIp(), 5000, appIp, 40000, payload), reply);
    }
}
