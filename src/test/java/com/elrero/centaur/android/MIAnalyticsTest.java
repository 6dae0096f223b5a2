package com.elrero.centaur.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.android.ServiceHost;
import host.android.ShadowFdMessageQueue;
import host.android.ShadowHostIoUtils;
import host.android.ShadowHostNetwork;
import host.android.ShadowHostParcelFileDescriptor;
import host.android.ShadowKeyChain;
import host.android.ShadowVpnServiceBuilder;
import host.gateway.Gateway;
import host.gateway.SelfSignedCertificate;

/**
 * Analytics: when the configuration enables them, the tunnel's start reports its features through
 * the Mixpanel client, which sends them to its server (here one on this machine).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnServiceBuilder.class, ShadowHostParcelFileDescriptor.class, ShadowFdMessageQueue.class,
        ShadowHostIoUtils.class, ShadowKeyChain.class, ShadowHostNetwork.class, ServiceHost.ShadowBindingContext.class})
public class MIAnalyticsTest {

    private static final char[] PASSWORD = "secret".toCharArray();

    private Application app;
    private HttpServer analyticsServer;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private Gateway gateway;
    private File trustStore;
    private ServiceHost services;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        analyticsServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        analyticsServer.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                // the client posts data=<the events as Base64 JSON>
                String form = URLDecoder.decode(new String(body.readAllBytes(), StandardCharsets.UTF_8),
                        StandardCharsets.UTF_8.name());
                String data = form.substring(form.indexOf("data=") + 5).split("&")[0];
                received.add(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
            }
            byte[] ok = "1".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        });
        analyticsServer.start();

        SelfSignedCertificate serverKey = SelfSignedCertificate.create("gateway.test");
        SelfSignedCertificate clientKey = SelfSignedCertificate.create("device-cert");
        trustStore = File.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            SelfSignedCertificate.trustStore(serverKey.certificate).store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        ShadowKeyChain.setKeyStore(clientKey.keyStore("device-cert", PASSWORD), PASSWORD, true);
        gateway = new Gateway(serverKey, 60000, clientKey.certificate);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        lp.setDnsServers(Collections.singletonList(InetAddress.getLoopbackAddress()));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);

        JSONObject config = new JSONObject()
                .put("Server", "localhost")
                .put("Port", String.valueOf(gateway.port()))
                .put("Service", "sentry")
                .put("DeviceUUID", "device-1")
                .put("ConfigUUID", "config-1")
                .put("AuthName", "user one")
                .put("ClientCertAlias", "device-cert")
                .put("ServerCertificate", serverKey.pem())
                .put("AddedRoutesList", "10.1.0.0/16")
                .put("AnalyticsEnabled", "true");
        File file = new File(ConfigurationParserFile.CFG_PATH);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        MIVpnService.setConfigValidationResult(null);
        services = new ServiceHost(app);
    }

    @After
    public void tearDown() throws Exception {
        // the user turns the tunnel off
        MainActivity.setEnableTunnel(app, false);
        new Messenger(services.service(MIVpnService.class).onBind(new Intent(app, MIVpnService.class)))
                .send(Message.obtain(null, 1));
        shadowOf(Looper.getMainLooper()).idle();
        services.destroy();
        gateway.close();
        analyticsServer.stop(0);
        new File(ConfigurationParserFile.CFG_PATH).delete();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        trustStore.delete();
    }

    private boolean sent(String event) {
        for (String body : received) {
            if (body.contains("\"event\":\"" + event + "\"")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tunnelStartSendsItsFeaturesWhenTheConfigurationEnablesAnalytics() throws Exception {
        // the served client's server is this machine's
        MixpanelAPI.getInstance(app, "MIXPANEL_DEV_TOKEN_PLACEHOLDER", false)
                .setServerURL("http://127.0.0.1:" + analyticsServer.getAddress().getPort());
        MainActivity.setEnableTunnel(app, true);
        ShadowVpnService.setPrepareResult(null);

        GlobalState.startService(app, MIVpnService.class);
        long deadline = System.currentTimeMillis() + 20000;
        while (!sent("Tunnel Features") && System.currentTimeMillis() < deadline) {
            services.deliverStarts();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertTrue("events sent: " + received, sent("Tunnel Features"));
        String features = null;
        for (String body : received) {
            if (body.contains("Tunnel Features")) {
                features = body;
            }
        }
        assertTrue(features, features.contains("\"Split Tunnel\":true"));
        assertTrue(features, features.contains("\"App List\":\"whitelist\""));
    }
}
