package com.prinevia.zips;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.NativeSide;
import com.prinevia.Protocol;
import com.prinevia.zdetection.SupportedFeatures;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.internal.DetectionLoginManager;
import com.prinevia.zdetection.internal.DeviceAdminCallback;
import com.prinevia.zdetection.internal.SubscriptionState;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.zcloud.ZipsZcloud;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Cloud commands as the native side passes them on: CommandEnvelope bytes handed to
 * Zcloud.cloudCommand, dispatched by CommandDispatcher to the handler registered for the generic
 * or zIPS command, and read back from what the library then says. Events the handlers raise go
 * out through the native notifyEvent, recorded by CloudEventsTest.ShadowZcloud.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudEventsTest.ShadowZcloud.class)
public class CloudCommandsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        // Starting (not only initializing) also undoes a stop left by an earlier logout, so the
        // handlers get this test's application.
        ZDetection.startDetecting(app);
        CloudEventsTest.ShadowZcloud.reset();
    }

    private static void generic(Protocol.Command command, Protocol.CommandRequest request) {
        Zcloud.cloudCommand(Protocol.CommandEnvelope.newBuilder()
                .setHeader(Protocol.CommandHeader.newBuilder()
                        .setType(Protocol.CommandType.GENERIC_COMMAND)
                        .setCommand(command))
                .setRequest(request)
                .build().toByteArray());
    }

    private static byte[] zips(Protocol.CommandType type, ZipsZcloud.zips_command_names command,
                               ZipsZcloud.zIPSCommand body) {
        return Protocol.CommandEnvelope.newBuilder()
                .setHeader(Protocol.CommandHeader.newBuilder()
                        .setType(type)
                        .setCommandId("cmd-" + command.getNumber())
                        .setZcloudCommand(command))
                .setZcloudBody(body)
                .build().toByteArray();
    }

    private static void zips(ZipsZcloud.zips_command_names command, ZipsZcloud.zIPSCommand body) {
        Zcloud.cloudCommand(zips(Protocol.CommandType.ZIPS_COMMAND, command, body));
    }

    /** The threat events sent to the engine since the last reset. */
    private static List<ZipsZcloud.zEventThreatDetected> threatsSent() throws Exception {
        List<ZipsZcloud.zEventThreatDetected> threats = new ArrayList<>();
        for (byte[] bytes : CloudEventsTest.ShadowZcloud.events) {
            Protocol.ZipsEventEnvelope envelope = Protocol.ZipsEventEnvelope.parseFrom(bytes);
            if (envelope.getHeader().getEventType() == Protocol.EventType.ZIPS_EVENT
                    && envelope.getHeader().getZipsEventName() == ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED) {
                threats.add(envelope.getBody().getThreatDetected());
            }
        }
        return threats;
    }

    @Test
    public void genericCommandsChangeLoginChannelSubscriptionAndCollectionState() {
        generic(Protocol.Command.COMMAND_LOGIN_RESPONSE, Protocol.CommandRequest.newBuilder()
                .setLoginResponse(Protocol.LoginResponse.newBuilder()
                        .setAuthToken("token-1")
                        .setPhishingLocalClassifierDetection(true)
                        .setCommandsUrl("https://commands.localhost/queue"))
                .build());
        assertEquals("token-1", DetectionLoginManager.getInstance().getAuthToken(app));
        assertTrue(ZipsStatistics.getBooleanStat("STAT_PHISHING_LOCAL_CLASSIFIER_DETECTION", false));
        assertTrue(ZipsStatistics.getSetStat("STAT_PHISHING_PRINEVIA_WHITELIST_DOMAINS").contains("commands.localhost"));

        generic(Protocol.Command.COMMAND_SET_COMUNICATION_CHANNEL, Protocol.CommandRequest.newBuilder()
                .setServerAddress(Protocol.ServerAddress.newBuilder().setHostname("localhost").setPort(9443))
                .build());
        assertEquals("https://localhost:9443/srx", DetectionLoginManager.getInstance().getAcceptor2(app));

        List<SubscriptionState> states = new ArrayList<>();
        ZDetectionInternal.addSubscriptionChangedCallback(states::add);
        generic(Protocol.Command.COMMAND_UPDATE_SUBSCRIPTION_STATE, Protocol.CommandRequest.newBuilder()
                .setSubscription(Protocol.Subscription.newBuilder().setState(Protocol.SubscriptionStatus.TRIAL)).build());
        // Only SUBSCRIBED and TRIAL are passed on.
        generic(Protocol.Command.COMMAND_UPDATE_SUBSCRIPTION_STATE, Protocol.CommandRequest.newBuilder()
                .setSubscription(Protocol.Subscription.newBuilder().setState(Protocol.SubscriptionStatus.SUBSCRIPTION_UNSPECIFIED)).build());
        assertEquals(List.of(SubscriptionState.TRIAL), states);

        generic(Protocol.Command.COMMAND_UPDATE_COLLECTION_POLICY, Protocol.CommandRequest.newBuilder()
                .setCollectionPolicy(Protocol.CollectionPolicy.newBuilder()
                        .setName("policy-1")
                        .addPolicies(Protocol.LocationPolicy.newBuilder()
                                .setLocation(true)
                                .setLocationAccuracy(Protocol.LocationPolicy.LocationAccuracy.CITY_LEVEL)
                                .setFrequency(Protocol.LocationPolicy.Frequency.PERIODICALLY)
                                // The INSTALLED_APPS bit (3) allows the periodic scan.
                                .setCollectionMask(1L << 3))
                        .addPolicies(Protocol.LocationPolicy.newBuilder()
                                .setFrequency(Protocol.LocationPolicy.Frequency.AT_LOGIN)
                                .setCollectionMask(0L)))
                .build());
        assertEquals("policy-1", ZipsStatistics.getStat("STAT_PRIVACY_NAME"));
        assertEquals("CITY", ZipsStatistics.getStat("STAT_PRIVACY_ACCURACY"));
        assertTrue(ZipsStatistics.getBooleanStat("STAT_LOCATION_REQUIRED", false));
        assertFalse(ZipsStatistics.getBooleanStat("STAT_BLOCK_REMOTE_SCAN", true));
        assertTrue(ZipsStatistics.getBooleanStat("STAT_BLOCK_ZBLB_SCAN", false));
    }

    @Test
    public void serverLogoutAndUnauthorisedErrorClearTheSession() {
        SharedPreferences zcloud = app.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
        zcloud.edit().putString("session", "s-1").commit();

        // Errors other than UNAUTH are ignored.
        generic(Protocol.Command.COMMAND_ERROR_OCCURED, Protocol.CommandRequest.newBuilder()
                .setError(Protocol.Error.newBuilder().setErrorCode(Protocol.ErrorCode.ERROR_UNSPECIFIED).setMsg("busy")).build());
        assertEquals("s-1", zcloud.getString("session", null));
        generic(Protocol.Command.COMMAND_ERROR_OCCURED, Protocol.CommandRequest.newBuilder()
                .setError(Protocol.Error.newBuilder().setErrorCode(Protocol.ErrorCode.UNAUTH).setMsg("expired")).build());
        assertFalse(zcloud.contains("session"));
        // After the wait the standard login path starts the library again.
        assertTrue(ZDetectionInternal.hasZDetectionStarted());

        zcloud.edit().putString("session", "s-2").commit();
        ZipsStatistics.setStat("STAT_PRIVACY_NAME", "policy-1");
        List<String> reasons = new ArrayList<>();
        ZDetectionInternal.addOnServerLogoutCallback(reasons::add);
        generic(Protocol.Command.COMMAND_LOGOUT, Protocol.CommandRequest.newBuilder()
                .setLogoutRequest(Protocol.LogoutRequest.newBuilder().setReason("device removed")).build());
        assertEquals(List.of("device removed"), reasons);
        assertFalse(zcloud.contains("session"));
        assertEquals("", ZipsStatistics.getStat("STAT_PRIVACY_NAME"));
        assertFalse(ZDetectionInternal.hasZDetectionStarted());
    }

    @Test
    public void zipsCommandsChangeTrmPolicySettingsAndThreats() throws Exception {
        List<Boolean> trmUpdates = new ArrayList<>();
        ZDetectionInternal.addTrmback(trmUpdates::add);
        zips(ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE, ZipsZcloud.zIPSCommand.newBuilder()
                .setTrmUpdate(ZipsZcloud.TRMUpdate.newBuilder()
                        .setBundledTrm(false)
                        .addSupportedFeatures(ZipsZcloud.SupportedFeatures.VULNERABLE_OS)
                        .setCustomerInfo(ZipsZcloud.CustomerInfo.newBuilder().setName("customer-1"))
                        .addThreatResponses(ZipsZcloud.ThreatResponse.newBuilder()
                                .setThreat(ZipsZcloud.threat_type.ARP_MITM)
                                .addResponses(ZipsZcloud.response_type.NETWORK_SINKHOLE))
                        .addThreatCollect(ZipsZcloud.ThreatCollect.newBuilder()
                                .setThreat(ZipsZcloud.threat_type.ARP_MITM).setCollect(false))
                        .addThreatCollect(ZipsZcloud.ThreatCollect.newBuilder()
                                .setThreat(ZipsZcloud.threat_type.BLUEBORNE_VULNERABLE).setCollect(true))
                        .addThreatCollect(ZipsZcloud.ThreatCollect.newBuilder()
                                .setThreat(ZipsZcloud.threat_type.OUT_OF_COMPLIANCE_APP).setCollect(true)))
                .build());
        assertEquals(List.of(false), trmUpdates);
        assertTrue(SupportedFeatures.isSupported(SupportedFeatures.FEATURE.VULNERABLE_OS));
        assertFalse(SupportedFeatures.isSupported(SupportedFeatures.FEATURE.CONSOLIDATED_MITIGATIONS));
        assertEquals("customer-1", ZipsStatistics.getStat("STAT_CUSTOMER_NAME"));
        assertTrue(ZipsStatistics.getBooleanStat("STAT_VPN_IN_TRM_RESPONSE", false));
        assertFalse(ZipsStatistics.getInstance(app).getCollectStat(ThreatType.ARP_MITM));
        assertTrue(ZipsStatistics.getInstance(app).getCollectStat(ThreatType.BLUEBORNE_VULNERABLE));
        assertTrue(ZipsStatistics.getBooleanStat("STAT_BLUEBORNE_ENABLED", false));
        assertTrue(ZipsStatistics.getLStat("STAT_TRM_DOWNLOAD_DATE") > 0L);

        zips(ZipsZcloud.zips_command_names.COMMAND_UPDATE_PHISHING_POLICY, ZipsZcloud.zIPSCommand.newBuilder()
                .setUpdatePhishingPolicy(ZipsZcloud.UpdatePhishingPolicy.newBuilder()
                        .setPhishingDetectionAction(ZipsZcloud.UpdatePhishingPolicy.PhishingDetectionAction.BLOCK)
                        .setUrlSharing(true)
                        .setLocalVpn(false)
                        .setAllowEndUserControl(true))
                .build());
        assertTrue(ZipsStatistics.getBooleanStat("STAT_PHISHING_ACTION_BLOCK", false));
        assertTrue(ZipsStatistics.getBooleanStat("STAT_PHISHING_URL_SHARING", false));
        assertFalse(ZipsStatistics.getBooleanStat("STAT_PHISHING_LOCAL_VPN", true));
        // End-user control alone turns the feature on.
        assertTrue(ZipsStatistics.getBooleanStat("STAT_PHISHING_FEATURE_ENABLED", false));

        zips(ZipsZcloud.zips_command_names.COMMAND_UPDATE_APP_SETTINGS, ZipsZcloud.zIPSCommand.newBuilder()
                .setUpdateAppSettings(ZipsZcloud.zCommandUpdateAppSettings.newBuilder()
                        .setDetectionEngineState(true)
                        .setCogitoEnabled(true)
                        .setCogitoThreshold(70)
                        .setSiteInsightPrefixUrl("https://siteinsight.localhost/v1")
                        // Enabled without a URL: AppRisk stays off.
                        .setAppRiskLookupEnabled(true))
                .build());
        assertTrue(ZipsStatistics.getBooleanStat("STAT_COGITO_ENABLED", false));
        assertEquals("https://siteinsight.localhost/v1", ZDetectionUrls.getUrl("STAT_SITEINSIGHT_URL"));
        assertFalse(ZipsStatistics.getBooleanStat("STAT_APPRISK_ENABLED", true));
        assertEquals("", ZDetectionUrls.getUrl("APPRISK_URL"));

        // A first "vulnerable" report raises the threat; a repeat of the same state does not.
        ZipsZcloud.zIPSCommand vulnerable = ZipsZcloud.zIPSCommand.newBuilder()
                .setBlueborneVulnerable(ZipsZcloud.zCommandBlueborneVulnerable.newBuilder().setVulnerable(true)).build();
        zips(ZipsZcloud.zips_command_names.COMMAND_BLUEBORNE_VULNERABLE, vulnerable);
        zips(ZipsZcloud.zips_command_names.COMMAND_BLUEBORNE_VULNERABLE, vulnerable);
        List<ZipsZcloud.zEventThreatDetected> threats = threatsSent();
        assertEquals(1, threats.size());
        assertEquals(ZipsZcloud.threat_type.BLUEBORNE_VULNERABLE, threats.get(0).getType());

        CloudEventsTest.ShadowZcloud.reset();
        zips(ZipsZcloud.zips_command_names.COMMAND_OUT_OF_COMPLIANCE_APP, ZipsZcloud.zIPSCommand.newBuilder()
                .setOutOfComplianceApp(ZipsZcloud.zOutOfComplianceApp.newBuilder()
                        .setOutOfCompliance(true).setPackage(app.getPackageName()).setVersion("1"))
                .build());
        // Not installed: nothing is reported.
        zips(ZipsZcloud.zips_command_names.COMMAND_OUT_OF_COMPLIANCE_APP, ZipsZcloud.zIPSCommand.newBuilder()
                .setOutOfComplianceApp(ZipsZcloud.zOutOfComplianceApp.newBuilder()
                        .setOutOfCompliance(true).setPackage("com.example.absent"))
                .build());
        threats = threatsSent();
        assertEquals(1, threats.size());
        assertEquals(ZipsZcloud.threat_type.OUT_OF_COMPLIANCE_APP, threats.get(0).getType());
        assertEquals(app.getPackageName(), threats.get(0).getAppPackageName());

        zips(ZipsZcloud.zips_command_names.COMMAND_NON_UPGRADEABLE_OS, ZipsZcloud.zIPSCommand.newBuilder()
                .setNonUpgradeableOs(ZipsZcloud.zCommandNonUpgradeableOs.newBuilder().setUpgradeable(false)).build());
        assertTrue(app.getSharedPreferences("nonupgradable_vulnerable_os", Context.MODE_PRIVATE)
                .getBoolean("nonupgradable_vulnerable_os", false));

        List<String[]> locks = new ArrayList<>();
        ZDetectionInternal.addDeviceAdminCallback(new DeviceAdminCallback() {
            @Override
            public void lockDeviceScreen(String userMessage, String pinCode) {
                locks.add(new String[]{userMessage, pinCode});
            }

            @Override
            public void enableDeviceAdmin() {
            }
        });
        zips(ZipsZcloud.zips_command_names.COMMAND_LOCK, ZipsZcloud.zIPSCommand.newBuilder()
                .setLock(ZipsZcloud.zCommandLock.newBuilder().setUserMsg("Call IT").setPinCode("4321")).build());
        assertEquals(1, locks.size());
        assertArrayEquals(new String[]{"Call IT", "4321"}, locks.get(0));
    }

    /** Waits, bounded, until the engine has been sent at least this many events. */
    private static void awaitEvents(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (CloudEventsTest.ShadowZcloud.events.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void sslStripCheckReportsAStrippedReplyAndAlwaysAcks() throws Exception {
        ZipsStatistics.setBooleanStat("COLLECT_" + ZipsZcloud.threat_type.SSL_STRIP.getNumber(), true);
        HttpServer console = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = console.getAddress().getPort();
        console.createContext("/", exchange -> {
            // /ssl_test/stripped answers with the accept link downgraded to http.
            String scheme = exchange.getRequestURI().getPath().endsWith("stripped") ? "http" : "https";
            byte[] page = ("<a href=\"" + scheme + "://127.0.0.1:" + port + "/ssl_accept/"
                    + exchange.getRequestURI().getPath().substring("/ssl_test/".length()) + "\">ok</a>\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        console.start();
        try {
            for (String path : new String[]{"clean", "stripped"}) {
                CloudEventsTest.ShadowZcloud.reset();
                Zcloud.cloudCommand(Protocol.CommandEnvelope.newBuilder()
                        .setHeader(Protocol.CommandHeader.newBuilder()
                                .setType(Protocol.CommandType.ZIPS_COMMAND)
                                .setCommandId("ssl-" + path)
                                .setZcloudCommand(ZipsZcloud.zips_command_names.COMMAND_CHECK_SSL_STRIP))
                        .setZcloudBody(ZipsZcloud.zIPSCommand.newBuilder().setCheckSslStrip(
                                ZipsZcloud.zCommandCheckSslStrip.newBuilder()
                                        .setUrl("http://127.0.0.1:" + port + "/ssl_test/" + path)))
                        .build().toByteArray());
                boolean stripped = path.equals("stripped");
                awaitEvents(stripped ? 2 : 1);

                Protocol.ZipsEventEnvelope ack = Protocol.ZipsEventEnvelope.parseFrom(
                        CloudEventsTest.ShadowZcloud.events.get(CloudEventsTest.ShadowZcloud.events.size() - 1));
                assertEquals(Protocol.EventName.EVENT_COMMAND_QUEUE_ITEM_EXECUTED_ACK, ack.getHeader().getEventName());
                assertEquals("ssl-" + path, ack.getCommandResultEnvelope().getCommandResult().getCommandId());
                assertTrue(ack.getCommandResultEnvelope().getCommandResult().getSslCheckSummary()
                        .getHttpResponseDump().contains("/ssl_accept/" + path));

                List<ZipsZcloud.zEventThreatDetected> threats = threatsSent();
                assertEquals(stripped ? 1 : 0, threats.size());
                if (stripped) {
                    assertEquals(ZipsZcloud.threat_type.SSL_STRIP, threats.get(0).getType());
                }
            }
        } finally {
            console.stop(0);
        }
    }

    @Test
    public void envelopesOfOtherTypesOrMalformedAreDropped() throws Exception {
        ZipsStatistics.setBooleanStat("STAT_PHISHING_URL_SHARING", false);
        ZipsZcloud.zIPSCommand sharing = ZipsZcloud.zIPSCommand.newBuilder()
                .setUpdatePhishingPolicy(ZipsZcloud.UpdatePhishingPolicy.newBuilder().setUrlSharing(true)).build();

        // Internal commands are the engine's own and are not dispatched from the cloud.
        Zcloud.cloudCommand(zips(Protocol.CommandType.ZIPS_INTERNAL_COMMAND,
                ZipsZcloud.zips_command_names.COMMAND_UPDATE_PHISHING_POLICY, sharing));
        // Truncated envelope: swallowed.
        byte[] whole = zips(Protocol.CommandType.ZIPS_COMMAND, ZipsZcloud.zips_command_names.COMMAND_UPDATE_PHISHING_POLICY, sharing);
        Zcloud.cloudCommand(java.util.Arrays.copyOf(whole, whole.length - 1));
        assertFalse(ZipsStatistics.getBooleanStat("STAT_PHISHING_URL_SHARING", true));

        // A missing array is not swallowed.
        assertThrows(NullPointerException.class, () -> Zcloud.cloudCommand(null));

        Zcloud.cloudCommand(whole);
        assertTrue(ZipsStatistics.getBooleanStat("STAT_PHISHING_URL_SHARING", false));

        // Names this build doesn't know (zIPS command 99, generic command 42) run no handler.
        app.getSharedPreferences("vulnerable_bb", 0).edit().putBoolean("vulnerable_bb", true).commit();
        Zcloud.cloudCommand(Protocol.CommandEnvelope.newBuilder()
                .setHeader(Protocol.CommandHeader.newBuilder().setType(Protocol.CommandType.ZIPS_COMMAND)
                        .mergeFrom(new byte[]{4 << 3, 99}))
                .setZcloudBody(ZipsZcloud.zIPSCommand.getDefaultInstance())
                .build().toByteArray());
        assertTrue(app.getSharedPreferences("vulnerable_bb", 0).getBoolean("vulnerable_bb", false));
        SharedPreferences zcloud = app.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
        zcloud.edit().putString("session", "s-1").commit();
        Zcloud.cloudCommand(Protocol.CommandEnvelope.newBuilder()
                .setHeader(Protocol.CommandHeader.newBuilder().setType(Protocol.CommandType.GENERIC_COMMAND)
                        .mergeFrom(new byte[]{5 << 3, 42}))
                .setRequest(Protocol.CommandRequest.newBuilder()
                        .setError(Protocol.Error.newBuilder().setErrorCode(Protocol.ErrorCode.UNAUTH)))
                .build().toByteArray());
        assertEquals("s-1", zcloud.getString("session", null));
    }
}
