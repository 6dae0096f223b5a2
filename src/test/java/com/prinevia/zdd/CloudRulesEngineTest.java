package com.prinevia.zdd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;

import com.prinevia.NativeSide;
import com.prinevia.Protocol;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.internal.DynamicThreatReporter;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.CloudEventsTest;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;

/**
 * The rules engine's Java functions as the native rules call them: ZDD.evaluateJavaFunction(id,
 * args) reaching CommandRouter's registrars, with the answer or the failure wrapped in a Result.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesEngineTest {

    private Application app;
    private ZDD zdd;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // As DynamicThreatReporter creates it: rules in the files directory.
        zdd = new ZDD(app, app.getFilesDir().getPath(), "test", null, null, null, null);
    }

    @After
    public void tearDown() {
        zdd.stop();
    }

    private Object call(int id, Object... args) {
        Result result = zdd.evaluateJavaFunction(id, args);
        assertFalse("id " + id + " failed: " + (result instanceof ResultError ? ((ResultError) result).msg : ""),
                result instanceof ResultError);
        assertFalse("id " + id + " not found", result instanceof ResultNotFound);
        return result.result;
    }

    private static String sha256(byte[] bytes) throws Exception {
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes), Base64.NO_WRAP);
    }

    @Test
    public void fileDeviceAndSafetyNetFunctionsAnswer() throws Exception {
        File file = new File(app.getFilesDir(), "rule-target.txt");
        Files.write(file.toPath(), new byte[]{1});
        File link = new File(app.getFilesDir(), "rule-link");
        Files.createSymbolicLink(link.toPath(), file.toPath());

        assertEquals(true, call(2, file.getPath()));
        assertEquals(false, call(2, file.getPath() + ".absent"));
        assertEquals(true, call(3, link.getPath()));
        assertEquals(false, call(3, file.getPath()));
        assertTrue(call(98) instanceof Boolean);

        assertEquals("4.6.1.3", call(43));
        assertEquals("1.0.0", call(44));
        assertEquals(Build.VERSION.RELEASE, call(45));
        assertEquals("Android", call(47));

        // Without an API key, passed or stored by the TRM, no attestation is tried.
        assertEquals("no apikey", ((JSONObject) call(99, (Object) null)).getString("error"));
    }

    @Test
    public void cryptoFunctionsHashAndReadCertificateKeys() throws Exception {
        byte[] input = "rules input".getBytes(StandardCharsets.UTF_8);
        assertEquals(sha256(input), call(35, "rules input", false));
        // 143 is the same hash; with isBase64 the decoded bytes are hashed.
        assertEquals(sha256(input), call(143, Base64.encodeToString(input, Base64.NO_WRAP), true));

        byte[] der;
        try (InputStream pem = getClass().getResourceAsStream("rsa-cert.pem")) {
            String text = new String(pem.readAllBytes(), StandardCharsets.US_ASCII);
            der = Base64.decode(text.replaceAll("-----[A-Z ]+-----", ""), Base64.DEFAULT);
        }
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        String modulus = (String) call(142, Base64.encodeToString(der, Base64.NO_WRAP));
        assertArrayEquals(((RSAPublicKey) cert.getPublicKey()).getModulus().toByteArray(),
                Base64.decode(modulus, Base64.DEFAULT));
    }

    @Test
    public void wifiFunctionsReadAndChangeTheDeviceNetworks() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("office");
        shadowOf(info).setBSSID("02:00:00:00:00:10");
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult nearby = new ScanResult();
        nearby.SSID = "cafe";
        nearby.BSSID = "02:00:00:00:00:20";
        nearby.capabilities = "[ESS]";
        shadowOf(wifi).setScanResults(Arrays.asList(nearby));

        assertEquals("office", call(56));
        assertEquals("02:00:00:00:00:10", call(57));
        assertEquals(true, call(9, "cafe", null));
        assertEquals(true, call(9, null, "02:00:00:00:00:20"));
        assertEquals(false, call(9, "office", "02:00:00:00:00:10"));
        JSONArray scan = (JSONArray) call(132, false);
        assertEquals(1, scan.length());
        assertEquals("cafe", scan.getJSONObject(0).getString("ssid"));
        assertEquals("[ESS]", scan.getJSONObject(0).getString("capabilities"));

        // A network the device has no profile for counts as secured.
        assertEquals(true, call(74));
        WifiConfiguration open = new WifiConfiguration();
        open.SSID = "\"office\"";
        open.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifi.addNetwork(open);
        assertEquals(false, call(74));

        // The decoy profile: hidden WPA2 with a random 63-character passphrase, made once.
        assertEquals(true, call(130, "decoy"));
        assertEquals(true, call(130, "decoy"));
        List<WifiConfiguration> configs = wifi.getConfiguredNetworks();
        WifiConfiguration decoy = null;
        for (WifiConfiguration config : configs) {
            if ("\"decoy\"".equals(config.SSID)) {
                assertNull("one decoy profile", decoy);
                decoy = config;
            }
        }
        assertTrue(decoy.hiddenSSID);
        assertTrue(decoy.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(decoy.preSharedKey.matches("\"[0-9A-Z]{63}\""));

        assertEquals(true, call(131, "decoy"));
        assertEquals(false, call(131, "decoy"));
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            assertNotEquals("\"decoy\"", config.SSID);
        }
    }

    @Test
    public void unknownIdsAndFailingFunctionsComeBackAsResults() {
        assertTrue(zdd.evaluateJavaFunction(100000, new Object[0]) instanceof ResultNotFound);

        // A non-Boolean where a Boolean is expected throws inside the function.
        Result wrongType = zdd.evaluateJavaFunction(35, new Object[]{"x", "yes"});
        assertTrue(wrongType instanceof ResultError);
        assertTrue(((ResultError) wrongType).msg.contains("not a boolean"));
        // Missing arguments: the index error is caught too.
        assertTrue(zdd.evaluateJavaFunction(2, new Object[0]) instanceof ResultError);
    }

    @Test
    @Config(shadows = CloudEventsTest.ShadowZcloud.class)
    public void ruleThreatGoesOutAsThreatEvent() throws Exception {
        NativeSide.noManagedConfiguration(app);
        ZDetection.startDetecting(app);
        ZipsStatistics.setBooleanStat("COLLECT_" + ZipsZcloud.threat_type.SSL_STRIP.getNumber(), true);
        CloudEventsTest.ShadowZcloud.reset();

        DynamicThreatReporter reporter = new DynamicThreatReporter();
        reporter.initialize(app);
        Field field = DynamicThreatReporter.class.getDeclaredField("zdd");
        field.setAccessible(true);
        ZDD engine = (ZDD) field.get(reporter);
        try {
            // As the native rules report it: name, trigger, description, severity, legacy id 14.
            engine.onThreat("rule-ssl-strip", "trigger-1", "stripped", 2, 14,
                    "{\"SslStripReply\":\"HTTP/1.1 200\"}");
            long end = System.currentTimeMillis() + 5000;
            while (CloudEventsTest.ShadowZcloud.events.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(1, CloudEventsTest.ShadowZcloud.events.size());
            Protocol.ZipsEventEnvelope sent = Protocol.ZipsEventEnvelope.parseFrom(CloudEventsTest.ShadowZcloud.events.get(0));
            assertEquals(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, sent.getHeader().getZipsEventName());
            ZipsZcloud.zEventThreatDetected threat = sent.getBody().getThreatDetected();
            assertEquals(ZipsZcloud.threat_type.SSL_STRIP, threat.getType());
            assertEquals("rule-ssl-strip", threat.getDynamicInternalName());
            assertEquals("trigger-1", threat.getDynamicTrigger());
            assertEquals("HTTP/1.1 200", threat.getSslStripReply());
        } finally {
            reporter.shutdown();
        }
    }
}
