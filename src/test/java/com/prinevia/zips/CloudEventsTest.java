package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;

import com.prinevia.NativeSide;
import com.prinevia.Protocol;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.internal.DetectionLoginManager;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Native events as the engine sends them: ZipsEventEnvelope bytes handed to Zcloud.runnerEvent,
 * dispatched by EventDispatcher to the handler of the event, whose answer goes back out through
 * Zcloud.notifyZipsCommand to the native notifyCommand, recorded here by a shadow of Zcloud.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudEventsTest.ShadowZcloud.class)
public class CloudEventsTest {

    /**
     * The native side of Zcloud in these tests: it records the envelopes Java sends to the engine,
     * and answers readCerts as an engine with no stored certificates does.
     */
    @Implements(Zcloud.class)
    public static class ShadowZcloud {
        public static final List<byte[]> commands = new ArrayList<>();
        public static final List<byte[]> events = new ArrayList<>();

        @Implementation
        protected static void notifyCommand(byte[] data) {
            synchronized (commands) {
                commands.add(data);
            }
        }

        @Implementation
        protected static void notifyEvent(byte[] data) {
            synchronized (events) {
                events.add(data);
            }
        }

        @Implementation
        protected static String readCerts() {
            return "";
        }

        public static void reset() {
            synchronized (commands) {
                commands.clear();
            }
            synchronized (events) {
                events.clear();
            }
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        // Starting (not only initializing) also undoes a stop left by an earlier logout, so the
        // handlers get this test's application.
        ZDetection.startDetecting(app);
        ShadowZcloud.reset();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static byte[] event(ZipsInternal.zips_event_names name, ZipsInternal.zIPSEvent body) {
        return Protocol.ZipsEventEnvelope.newBuilder()
                .setHeader(Protocol.ZipsEventHeader.newBuilder()
                        .setEventType(Protocol.EventType.ZIPS_INTERNAL_EVENT)
                        .setInternalEventName(name))
                .setInternalBody(body)
                .build().toByteArray();
    }

    private static void send(ZipsInternal.zips_event_names name, ZipsInternal.zIPSEvent body) {
        Zcloud.runnerEvent(event(name, body));
    }

    /** Sends the event and returns the one command envelope the handler answered with. */
    private static Protocol.CommandEnvelope answerTo(ZipsInternal.zips_event_names name,
                                                     ZipsInternal.zIPSEvent body) throws Exception {
        ShadowZcloud.reset();
        send(name, body);
        assertEquals("one answer to " + name, 1, ShadowZcloud.commands.size());
        Protocol.CommandEnvelope answer = Protocol.CommandEnvelope.parseFrom(ShadowZcloud.commands.get(0));
        assertEquals(Protocol.CommandType.ZIPS_INTERNAL_COMMAND, answer.getHeader().getType());
        assertEquals("", answer.getHeader().getCommandId());
        return answer;
    }

    @Test
    public void applicationInformationOfAnAppWithoutApplicationClassIsAnswered() throws Exception {
        PackageInfo plain = new PackageInfo();
        plain.packageName = "com.example.plain";
        plain.applicationInfo = new ApplicationInfo();
        plain.applicationInfo.packageName = "com.example.plain";
        plain.applicationInfo.sourceDir = "/data/app/com.example.plain/base.apk";
        shadowOf(app.getPackageManager()).installPackage(plain);

        Protocol.CommandEnvelope info = answerTo(ZipsInternal.zips_event_names.EVENT_GET_APPLICATION_INFORMATION,
                ZipsInternal.zIPSEvent.newBuilder().setActionGetApplicationInformation(
                        ZipsInternal.zEventGetApplicationInformation.newBuilder().setPackageName("com.example.plain")).build());
        assertEquals("com.example.plain", info.getBody().getResponseGetApplicationInformation().getApplicationPackageName());
        assertEquals("", info.getBody().getResponseGetApplicationInformation().getApplicationName());
    }

    @Test
    public void eachDeviceQueryIsAnsweredWithItsCommand() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "3128");
        ZipsInternal.zIPSEvent empty = ZipsInternal.zIPSEvent.getDefaultInstance();

        Map<ZipsInternal.zips_event_names, ZipsInternal.zips_command_names> queries = new LinkedHashMap<>();
        queries.put(ZipsInternal.zips_event_names.EVENT_GET_ACCESS_POINT, ZipsInternal.zips_command_names.COMMAND_GET_ACCESS_POINT);
        queries.put(ZipsInternal.zips_event_names.EVENT_GET_BASE_STATION, ZipsInternal.zips_command_names.COMMAND_GET_BASE_STATION);
        queries.put(ZipsInternal.zips_event_names.EVENT_GET_MAC_ADDRESS, ZipsInternal.zips_command_names.COMMAND_GET_MAC_ADDRESS);
        queries.put(ZipsInternal.zips_event_names.EVENT_GET_PHONE_NUMBER, ZipsInternal.zips_command_names.COMMAND_GET_PHONE_NUMBER);
        queries.put(ZipsInternal.zips_event_names.EVENT_GET_WIFI_IP_ADDRESS, ZipsInternal.zips_command_names.COMMAND_GET_WIFI_IP_ADDRESS);
        queries.put(ZipsInternal.zips_event_names.EVENT_LIST_ACCESSPOINTS, ZipsInternal.zips_command_names.COMMAND_LIST_ACCESSPOINTS);
        for (Map.Entry<ZipsInternal.zips_event_names, ZipsInternal.zips_command_names> query : queries.entrySet()) {
            assertEquals(query.getValue(), answerTo(query.getKey(), empty).getHeader().getZipsCommand());
        }

        Protocol.CommandEnvelope details = answerTo(ZipsInternal.zips_event_names.EVENT_GET_APPLICATION_DETAILS, empty);
        assertEquals(ZipsInternal.zips_command_names.COMMAND_GET_APPLICATION_DETAILS, details.getHeader().getZipsCommand());
        assertEquals(app.getPackageName(), details.getBody().getResponseGetApplicationDetails().getApplicationBundleId());

        Protocol.CommandEnvelope info = answerTo(ZipsInternal.zips_event_names.EVENT_GET_APPLICATION_INFORMATION,
                ZipsInternal.zIPSEvent.newBuilder().setActionGetApplicationInformation(
                        ZipsInternal.zEventGetApplicationInformation.newBuilder().setPackageName(app.getPackageName())).build());
        assertEquals(ZipsInternal.zips_command_names.COMMAND_GET_APPLICATION_INFORMATION, info.getHeader().getZipsCommand());
        assertEquals(app.getPackageName(), info.getBody().getResponseGetApplicationInformation().getApplicationPackageName());
        assertEquals(app.getApplicationInfo().uid, info.getBody().getResponseGetApplicationInformation().getApplicationUid());

        Protocol.CommandEnvelope proxy = answerTo(ZipsInternal.zips_event_names.EVENT_GET_PROXY_SETTINGS, empty);
        assertEquals(ZipsInternal.zips_command_names.COMMAND_GET_PROXY_SETTINGS, proxy.getHeader().getZipsCommand());
        assertEquals("127.0.0.1", proxy.getBody().getResponseGetProxySettings().getProxyHost());
        assertEquals("3128", proxy.getBody().getResponseGetProxySettings().getProxyPort());

        Protocol.CommandEnvelope version = answerTo(ZipsInternal.zips_event_names.EVENT_GET_VERSION_DATA, empty);
        assertEquals(ZipsInternal.zips_command_names.COMMAND_GET_VERSION_DATA, version.getHeader().getZipsCommand());
        assertEquals(app.getPackageName(), version.getBody().getResponseGetVersionFiles().getVersionData().getApplicationBundleId());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(9.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Protocol.CommandEnvelope location = answerTo(ZipsInternal.zips_event_names.EVENT_UPDATE_LAST_KNOWN_LOCATION,
                ZipsInternal.zIPSEvent.newBuilder().setActionGetLastKnownLocation(ZipsInternal.zEventGetLastKnownLocation.newBuilder()
                        .setAccuracy(ZipsInternal.location_type.STREET_LEVEL)).build());
        assertEquals(ZipsInternal.zips_command_names.COMMAND_UPDATE_LAST_KNOWN_LOCATION, location.getHeader().getZipsCommand());
        assertEquals(48.5, location.getBody().getResponseGetLastKnownLocation().getLatitude(), 1e-9);
        assertEquals(9.25, location.getBody().getResponseGetLastKnownLocation().getLongitude(), 1e-9);

        Protocol.CommandEnvelope apps = answerTo(ZipsInternal.zips_event_names.EVENT_LIST_INSTALLED_APPS, empty);
        assertEquals(ZipsInternal.zips_command_names.COMMAND_LIST_INSTALLED_APPS, apps.getHeader().getZipsCommand());
        boolean listed = false;
        for (ZipsInternal.InstalledAppList.InstalledApp installed : apps.getBody().getResponseListInstalledApps().getApplist().getAppsList()) {
            listed |= installed.getPackageName().equals(app.getPackageName());
        }
        assertTrue("own package listed", listed);
    }

    @Test
    public void reportedAttackIsStoredAndMitigatedByItsType() throws Exception {
        ZipsInternal.zIPSEvent attack = ZipsInternal.zIPSEvent.newBuilder()
                .setActionReportAttack(ZipsInternal.zEventReportAttack.newBuilder()
                        .setExternalThreat(ZipsZcloud.zEventThreatDetected.newBuilder()
                                .setType(ZipsZcloud.threat_type.ARP_MITM)
                                .setThreatUuid("uuid-arp-1")
                                .setNetworkThreat(ZipsZcloud.zEventThreatDetected.zNetworkAttack.newBuilder()
                                        .setAttackerIp("127.0.0.2").setAttackerMac("02:00:00:00:00:01"))))
                .build();
        send(ZipsInternal.zips_event_names.EVENT_REPORT_ATTACK, attack);
        assertEquals(1, ThreatUtil.getActiveThreats(ThreatType.ARP_MITM).size());

        send(ZipsInternal.zips_event_names.EVENT_SEND_MITIGATE_THREAT, ZipsInternal.zIPSEvent.newBuilder()
                .setActionSendMitigateThreat(ZipsInternal.zEventSendMitigateThreat.newBuilder()
                        .setThreatType(ZipsZcloud.threat_type.ARP_MITM.getNumber())).build());
        assertTrue(ThreatUtil.getActiveThreats(ThreatType.ARP_MITM).isEmpty());
        assertEquals(1, ThreatUtil.getAllThreats(ThreatType.ARP_MITM).size());
    }

    @Test
    public void engineStateAndSettingsEventsChangeWhatTheLibrarySays() throws Exception {
        send(ZipsInternal.zips_event_names.EVENT_NEW_COMMUNICATION_CHANNEL, ZipsInternal.zIPSEvent.newBuilder()
                .setActionNewCommunicationChannel(ZipsInternal.zEventNewCommunicationChannel.newBuilder()
                        .setHostname("localhost").setPort(8443)).build());
        assertEquals("https://localhost:8443/srx", DetectionLoginManager.getInstance().getAcceptor2(app));

        send(ZipsInternal.zips_event_names.EVENT_UPDATE_NATIVE_STATE, ZipsInternal.zIPSEvent.newBuilder()
                .setActionUpdateNativeState(ZipsInternal.zEventUpdateNativeState.newBuilder()
                        .setState(ZipsInternal.detection_engine_state.DETECTION_ENGINE_UPDATING)).build());
        assertEquals(ZEngineState.UPDATING, DetectionLoginManager.getInstance().getDetectionState().engineState);

        send(ZipsInternal.zips_event_names.EVENT_UPDATE_CLOUD_URLS, ZipsInternal.zIPSEvent.newBuilder()
                .setActionUpdateCloudUrls(ZipsInternal.zEventUpdateCloudUrls.newBuilder()
                        .setAppRiskLookupEnabled(true)
                        .setAppRiskLookupPrefixUrl("https://localhost/apprisk")
                        .setMalwareScanUrl("https://localhost/malware/query")
                        .setMalwareFilterScanUrl("https://localhost/filter")).build());
        assertEquals("https://localhost/apprisk", ZDetectionUrls.getUrl("APPRISK_URL"));
        assertTrue(ZipsStatistics.getBooleanStat("STAT_APPRISK_ENABLED", false));
        assertEquals("https://localhost/malware/upload", ZDetectionUrls.getUrl("UPLOAD_URL"));
        assertEquals("https://localhost/filter", ZDetectionUrls.getUrl("FILTER_SCAN_URL"));

        send(ZipsInternal.zips_event_names.EVENT_NOTIFY_PHISHING_CLASSIFIER_UPDATE, ZipsInternal.zIPSEvent.newBuilder()
                .setActionNotifyPhishingClassifierUpdate(ZipsInternal.zEventNotifyPhishingClassifierUpdate.newBuilder()
                        .setPhishingClassifierEnable(true).setPhishingClassifierThreshold(0.75f)).build());
        assertTrue(ZipsStatistics.getBooleanStat("STAT_PHISHING_CLASSIFIER_ENABLED", false));
        assertEquals(0.75f, ZipsStatistics.getFloatStat("STAT_PHISHING_THRESHOLD", 0f), 0.0001f);

        send(ZipsInternal.zips_event_names.EVENT_SET_PUBLIC_KEY_HASHES, ZipsInternal.zIPSEvent.newBuilder()
                .setActionSetPublicKeyHashes(ZipsInternal.zEventSetPublicKeyHashes.newBuilder()
                        .addCertDetails(ZipsZcloud.CertDetails.newBuilder().setCname("localhost").setPublicKeyHash("pin-1="))).build());
        assertTrue(PinnedCertStore.getInstance().isCertInProxyWhitelist("pin-1="));
        send(ZipsInternal.zips_event_names.EVENT_SET_PUBLIC_KEY_HASHES, ZipsInternal.zIPSEvent.newBuilder()
                .setActionSetPublicKeyHashes(ZipsInternal.zEventSetPublicKeyHashes.newBuilder()
                        .addCertDetails(ZipsZcloud.CertDetails.newBuilder().setCname("localhost").setPublicKeyHash("pin-2="))).build());
        assertFalse("the new list replaces the old", PinnedCertStore.getInstance().isCertInProxyWhitelist("pin-1="));
        assertTrue(PinnedCertStore.getInstance().isCertInProxyWhitelist("pin-2="));
    }

    @Test
    public void malformedOrUnhandledEventsAreDroppedWithoutAnswer() throws Exception {
        // Truncated: field 1 announces 5 bytes, none follow.
        Zcloud.runnerEvent(new byte[]{0x0A, 0x05});
        // EVENT_ZBLB has no handler.
        send(ZipsInternal.zips_event_names.EVENT_ZBLB, ZipsInternal.zIPSEvent.getDefaultInstance());
        assertTrue(ShadowZcloud.commands.isEmpty());
        assertTrue(ShadowZcloud.events.isEmpty());

        // Event 77 is no name this build knows: the stored SELinux threat stays active.
        NativeSide.cloudCollects(ThreatType.SELINUX_DISABLED);
        NativeSide.engineReports(ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ZipsZcloud.threat_type.SELINUX_DISABLED).build());
        Zcloud.runnerEvent(Protocol.ZipsEventEnvelope.newBuilder()
                .setHeader(Protocol.ZipsEventHeader.newBuilder().setEventType(Protocol.EventType.ZIPS_INTERNAL_EVENT)
                        .mergeFrom(new byte[]{4 << 3, 77}))
                .build().toByteArray());
        assertEquals(1, ThreatUtil.getActiveThreats(ThreatType.SELINUX_DISABLED).size());

        // The engine goes on answering after both.
        assertEquals(ZipsInternal.zips_command_names.COMMAND_GET_MAC_ADDRESS,
                answerTo(ZipsInternal.zips_event_names.EVENT_GET_MAC_ADDRESS, ZipsInternal.zIPSEvent.getDefaultInstance())
                        .getHeader().getZipsCommand());
    }
}
