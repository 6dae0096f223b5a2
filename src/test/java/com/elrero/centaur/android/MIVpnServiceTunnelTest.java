package com.elrero.centaur.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import host.android.ShadowFdMessageQueue;
import host.android.ShadowHostIoUtils;
import host.android.ShadowHostNetwork;
import host.android.ShadowHostParcelFileDescriptor;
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
        ShadowHostIoUtils.class, ShadowKeyChain.class, ShadowHostNetwork.class})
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
    private Messenger serviceMessenger;
    /** The device's address in the tunnel, as the gateway hands it out. */
    private String appIp;
    private final List<Message> uiMessages = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void makeKeys() throws Exception {
        serverKey = SelfSignedCertificate.create("gateway.test");
        clientKey = SelfSignedCertificate.create(ALIAS);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowVpnServiceBuilder.reset();
        ShadowVpnService.reset();
        ShadowKeyChain.reset();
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
        gateway.settings.dnsServers = Collections.singletonList(gateway.gatewayIp());
        appIp = gateway.deviceIp(DEVICE);
        ShadowKeyChain.setKeyStore(clientKey.keyStore(ALIAS, PASSWORD), PASSWORD, true);
        // the user has accepted the system's VPN dialog
        ShadowVpnService.setPrepareResult(null);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        lp.setDnsServers(Collections.singletonList(InetAddress.getLoopbackAddress()));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            switchOff();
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
        json.put("quickRetryIntervalSec", "1");
        json.put("quickRetryMaxAttempts", "20");
        return json;
    }

    /** The EMM's debug configuration file (read by non-release builds). */
    private void giveConfig(JSONObject json) throws Exception {
        File file = new File(ConfigurationParserFile.CFG_PATH);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Switches the tunnel on as the app does after consent, and binds as the main screen does. */
    private void startService() throws Exception {
        MainActivity.setEnableTunnel(app, true);
        MIVpnService.setConfigValidationResult(null);
        service = Robolectric.buildService(MIVpnService.class).create();
        serviceMessenger = new Messenger(service.get().onBind(new Intent(app, MIVpnService.class)));
        Message bind = Message.obtain(null, 10);
        bind.replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            uiMessages.add(Message.obtain(msg));
            return true;
        }));
        serviceMessenger.send(bind);
        shadowOf(Looper.getMainLooper()).idle();
        service.startCommand(0, 1);
    }

    /** Starts with the config and waits until the tun carries the gateway's answers. */
    private TunInterface connect(JSONObject json) throws Exception {
        giveConfig(json);
        startService();
        await("tun shaped by the handshake", TIMEOUT_MS, () -> tunWithAddress(appIp));
        roundTrip(udp(appIp, 40000, gateway.gatewayIp(), 5000, "hello".getBytes(StandardCharsets.US_ASCII)));
        return tunWithAddress(appIp);
    }

    /** Switches the tunnel off as the main screen does (DISCONNECT). */
    private void switchOff() throws Exception {
        serviceMessenger.send(Message.obtain(null, 1));
        await("the tun closed", TIMEOUT_MS, () -> {
            for (TunInterface t : ShadowVpnServiceBuilder.interfaces()) {
                if (t.isOpen()) {
                    return null;
                }
            }
            return true;
        });
    }

    /**
     * Writes the packet on the device side of the current tun (again, while nothing comes) until an
     * answer comes back.
     */
    private byte[] roundTrip(byte[] packet) throws InterruptedException {
        return await("an answer on the device side", TIMEOUT_MS, () -> {
            TunInterface tun = tunWithAddress(appIp);
            try {
                if (tun != null) {
                    tun.write(packet);
                    return tun.read(300);
                }
            } catch (IOException e) {
                // the tun was rebuilt meanwhile
            }
            return null;
        });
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

    /** The next UI error message with this text (a substring of the error's extra info) or null. */
    private String uiError(String text) {
        return uiMessage(4, text);
    }

    /** The next UI message of this type and text (a substring of its extra info) or null. */
    private String uiMessage(int type, String text) {
        for (Message m : uiMessages) {
            String extra = m.getData().getString("extraInfo");
            if (m.what == type && extra != null && extra.contains(text)) {
                return extra;
            }
        }
        return null;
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

    /** An IPv4/UDP packet (UDP checksum zero, as IPv4 allows). */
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

    /** A DNS query for an A record of name. */
    static byte[] dnsQuery(String name) {
        ByteBuffer b = ByteBuffer.allocate(512);
        b.putShort((short) 0x1234).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0)
                .putShort((short) 0).putShort((short) 0);
        for (String label : name.split("\\.")) {
            b.put((byte) label.length()).put(label.getBytes(StandardCharsets.US_ASCII));
        }
        b.put((byte) 0).putShort((short) 1).putShort((short) 1);
        return Arrays.copyOf(b.array(), b.position());
    }

    private boolean gatewayGot(byte[] packet) {
        for (byte[] p : gateway.packets()) {
            if (Arrays.equals(p, packet)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void switchedOnTunnelCarriesUdpToTheGatewayAndBack() throws Exception {
        giveConfig(config());
        startService();

        TunInterface tun = await("tun shaped by the handshake", TIMEOUT_MS, () -> tunWithAddress(appIp));
        assertEquals(Collections.singletonList(gateway.gatewayIp()), tun.dnsServers);
        Gateway.Request request = gateway.requests().get(0);
        assertEquals(DEVICE, request.query.get("EmmDevId"));
        assertEquals("user one", request.query.get("EmmUsrId"));
        assertEquals(clientKey.certificate, request.clientChain[0]);

        byte[] payload = "ping".getBytes(StandardCharsets.US_ASCII);
        byte[] reply = roundTrip(udp(appIp, 40000, gateway.gatewayIp(), 5000, payload));
        assertArrayEquals(udp(gateway.gatewayIp(), 5000, appIp, 40000, payload), reply);
    }

    @Test
    public void oneSentryConfigIsParsedValidatedAndReported() throws Exception {
        connect(config());

        serviceMessenger.send(Message.obtain(null, 9));
        VpnConfiguration reported = await("the configuration sent to the main screen", TIMEOUT_MS, () -> {
            for (Message m : uiMessages) {
                if (m.what == 9) {
                    return ((VpnConfigParcel) m.getData().getParcelable("config")).getConfig();
                }
            }
            return null;
        });
        assertEquals(Collections.singletonList(VpnConfiguration.TAG_SENTRY), new ArrayList<>(reported.getTunnelTags()));
        assertEquals("localhost", reported.getTaggedServer(VpnConfiguration.TAG_SENTRY));
        assertEquals("CN=gateway.test",
                reported.getTaggedConfiguration(VpnConfiguration.TAG_SENTRY).getServerCertificateCN());
    }

    @Test
    public void aConfigurationErrorAfterALiveChangeIsShownOnTheTunnelsRow() throws Exception {
        connect(config());

        giveConfig(config().put("Port", "0"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("configUpdate").putExtra("Caller", android.os.Process.myUid()));

        await("the configuration error with the next retry", TIMEOUT_MS, () -> uiMessage(7, "Missing value"));
    }

    @Test
    public void anMtdLicenceWithEmmAppsNotInstalledStillBuildsTheTun() throws Exception {
        JSONObject json = config();
        json.put("MTDLicense", "eyJhbGciOiJSUzI1NiJ9.eyJ0ZW5hbnQiOiJjb3JwIn0.c2lnbmF0dXJl");
        json.put("MTDDeviceUUID", "0b6c2f1e-2a47-4d1b-9b7e-3f0c8a1d5e21");
        json.put("EnableAntiPhishing", "true");
        giveConfig(json);
        startService();

        await("the tun", TIMEOUT_MS, ShadowVpnServiceBuilder::lastInterface);
    }

    @Test
    public void searchDomainsAnnouncedByTheGatewayReachTheTun() throws Exception {
        gateway.settings.searchDomains = Arrays.asList("corp.test", "lab.corp.test");

        TunInterface tun = connect(config());

        assertEquals(new HashSet<>(gateway.settings.searchDomains), new HashSet<>(tun.searchDomains));
    }

    @Test
    public void itsPendingIntentsFitTheAppsTarget() throws Exception {
        connect(config());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent[] made = {shadowOf(alarms).peekNextScheduledAlarm().operation,
                shadowOf(service.get()).getLastForegroundNotification().contentIntent};

        for (PendingIntent p : made) {
            // from S on, the platform refuses a PendingIntent that states no mutability
            assertTrue(app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.S
                    || (shadowOf(p).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) != 0);
        }
    }

    @Test
    public void switchingOffStopsTheServiceAndTheTun() throws Exception {
        TunInterface tun = connect(config());

        switchOff();

        assertFalse(tun.isOpen());
        await("the service stopped", TIMEOUT_MS, () -> shadowOf(service.get()).isStoppedBySelf() ? true : null);
        await("the gateway's side closed", TIMEOUT_MS, () -> gateway.openConnections() == 0 ? true : null);
    }

    @Test
    public void probesKeepTheTunnelUpAndADeadGatewayIsReconnected() throws Exception {
        JSONObject json = config();
        json.put("AtpProbeIdleSec", "2");
        json.put("AtpProbeIntervalSec", "1");
        json.put("AtpProbeCount", "2");
        TunInterface tun = connect(json);
        // traffic the gateway never answers: the tunnel probes, the gateway echoes the probes
        byte[] unanswered = udp(appIp, 40001, "127.0.0.1", 9, new byte[8]);
        for (int i = 0; i < 10; i++) {
            tun.write(unanswered);
            Thread.sleep(500);
        }
        assertEquals(1, gateway.requests().size());

        gateway.settings.answering = false;
        long deadAt = System.currentTimeMillis();
        await("a new handshake", TIMEOUT_MS, () -> {
            try {
                tun.write(unanswered);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return gateway.requests().size() > 1 ? true : null;
        });
        assertTrue(System.currentTimeMillis() - deadAt >= 1000);
    }

    @Test
    public void networkChangeReconnectsTheTunnel() throws Exception {
        connect(config());

        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(change);

        await("a new handshake", TIMEOUT_MS, () -> gateway.requests().size() > 1 ? true : null);
        TunInterface tun = await("the tun", TIMEOUT_MS, () -> tunWithAddress(appIp));
        roundTrip(udp(appIp, 40000, gateway.gatewayIp(), 5000, new byte[4]));
    }

    @Test
    public void handshakeRefusalsFailTheConnectionUntilTheGatewayAccepts() throws Exception {
        gateway.settings.blockedDevices.add(DEVICE);
        giveConfig(config());
        startService();
        await("403 reported", TIMEOUT_MS, () -> uiError("blocked by EMM"));

        gateway.settings.blockedDevices.clear();
        gateway.settings.errorCode = "42";
        await("the error code reported", TIMEOUT_MS, () -> uiError("RspErrorCode: 42"));

        gateway.settings.errorCode = null;
        gateway.settings.reasonPhrase = "";
        await("a status line without reason reported", TIMEOUT_MS, () -> uiError("Incorrect HTTP response"));
        assertNull(tunWithAddress(appIp));

        gateway.settings.reasonPhrase = "OK";
        TunInterface tun = await("tun shaped by the handshake", TIMEOUT_MS, () -> tunWithAddress(appIp));
        roundTrip(udp(appIp, 40000, gateway.gatewayIp(), 5000, new byte[4]));
    }

    @Test
    public void aServerCertificateOtherThanThePinnedOneIsRefusedAndItsConnectionClosed() throws Exception {
        JSONObject json = config();
        json.put("ServerCertificate", clientKey.pem());
        giveConfig(json);
        startService();

        await("the pinning failure reported", TIMEOUT_MS, () -> uiError("pinning failed"));
        assertTrue(gateway.requests().isEmpty());
        assertNull(tunWithAddress(appIp));

        giveConfig(config());
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("configUpdate").putExtra("Caller", android.os.Process.myUid()));
        await("tun shaped by the handshake", TIMEOUT_MS, () -> tunWithAddress(appIp));
        await("only the tunnel's connection open", TIMEOUT_MS, () -> gateway.openConnections() == 1 ? true : null);
    }

    @Test
    public void ipPacketsAreFramedAcrossReads() throws Exception {
        TunInterface tun = connect(config());
        byte[] first = udp(appIp, 40002, "127.0.0.1", 9, "first".getBytes(StandardCharsets.US_ASCII));
        byte[] second = udp(appIp, 40002, "127.0.0.1", 9, "second".getBytes(StandardCharsets.US_ASCII));
        byte[] third = udp(appIp, 40002, "127.0.0.1", 9, "third".getBytes(StandardCharsets.US_ASCII));

        // two packets in one write, the third cut in two writes
        byte[] joined = Arrays.copyOf(first, first.length + second.length + 10);
        System.arraycopy(second, 0, joined, first.length, second.length);
        System.arraycopy(third, 0, joined, first.length + second.length, 10);
        tun.write(joined);
        Thread.sleep(300);
        tun.write(Arrays.copyOfRange(third, 10, third.length));

        await("all three at the gateway", TIMEOUT_MS,
                () -> gatewayGot(first) && gatewayGot(second) && gatewayGot(third) ? true : null);
    }

    @Test
    public void udpToPortsOutsideTheSplitListBypassesTheTunnel() throws Exception {
        JSONObject json = config();
        json.put("SplitUdpPortList", "5000");
        TunInterface tun = connect(json);
        try (DatagramSocket local = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            local.setSoTimeout((int) TIMEOUT_MS);
            byte[] bypass = udp(appIp, 40003, "127.0.0.1", local.getLocalPort(), "direct".getBytes(StandardCharsets.US_ASCII));
            tun.write(bypass);

            DatagramPacket got = new DatagramPacket(new byte[100], 100);
            local.receive(got);
            assertEquals("direct", new String(got.getData(), 0, got.getLength(), StandardCharsets.US_ASCII));
            assertFalse(gatewayGot(bypass));
        }
    }

    @Test
    public void dnsQueriesOutsideTheSplitDomainsGoDirectly() throws Exception {
        JSONObject json = config();
        json.put("SplitDomainsList", "corp.test");
        TunInterface tun = connect(json);
        byte[] inside = udp(appIp, 40004, gateway.gatewayIp(), 53, dnsQuery("www.corp.test"));
        byte[] lookalike = udp(appIp, 40005, gateway.gatewayIp(), 53, dnsQuery("www.xcorp.test"));
        byte[] outside = udp(appIp, 40006, gateway.gatewayIp(), 53, dnsQuery("www.example.org"));

        tun.write(lookalike);
        tun.write(outside);
        tun.write(inside);

        await("the split domain query at the gateway", TIMEOUT_MS, () -> gatewayGot(inside) ? true : null);
        assertFalse(gatewayGot(lookalike));
        assertFalse(gatewayGot(outside));
        // the others went out directly: a split socket per source, to the device's DNS
        Map<Object, ?> splits = ReflectionHelpers.getField(service.get(), "splitTuples");
        String sources = splits.keySet().toString();
        assertTrue(sources, sources.contains(":40005") && sources.contains(":40006"));
        assertFalse(sources, sources.contains(":40004"));
    }
    @Test
    public void mainScreenSwitchGetsConsentAndShowsEachState() throws Exception {
        giveConfig(config());
        // the client certificate is on the device, but the user has yet to pick it for the app
        ShadowKeyChain.setKeyStore(clientKey.keyStore(ALIAS, PASSWORD), PASSWORD, false);
        MainActivity.setEnableTunnel(app, false);
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        service = Robolectric.buildService(MIVpnService.class).create();
        IBinder binder = service.get().onBind(new Intent(app, MIVpnService.class));
        serviceMessenger = new Messenger(binder);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MIVpnService.class), binder);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView state = activity.findViewById(R.id.tunnelStateTextView);
        ViewGroup connections = activity.findViewById(R.id.list_connections);

        ((CompoundButton) activity.findViewById(R.id.appTunnelOn)).setChecked(true);
        // the system's consent dialog, accepted by the user
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MIVpnService.class.getName(), start.getComponent().getClassName());
        service.withIntent(start).startCommand(0, 1);

        await("the connected state on screen", TIMEOUT_MS, () ->
                "Tunnel is on".contentEquals(state.getText()) && texts(connections).contains("Connected to localhost")
                        ? true : null);
        assertNotNull(tunWithAddress(appIp));
        assertEquals(clientKey.certificate, gateway.requests().get(0).clientChain[0]);

        ((CompoundButton) activity.findViewById(R.id.appTunnelOn)).setChecked(false);
        await("the stopped state on screen", TIMEOUT_MS, () -> "Tunnel is off".contentEquals(state.getText()) ? true : null);
        await("the tun closed", TIMEOUT_MS, () -> tunWithAddress(appIp).isOpen() ? null : true);
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return all.toString();
    }
}
