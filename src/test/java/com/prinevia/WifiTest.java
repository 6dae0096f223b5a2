package com.prinevia;

import static com.prinevia.NativeSide.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.internal.DetectionLoginManager;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.zcloud.ShadowZcloud;

/**
 * The Wi-Fi checks: WifiTracker on connect and disconnect, the rogue access point search of
 * KarmaDetector and WifiDecoyTask over the scan results a run gives, and UnlockAndWifiReceiver's
 * reactions. Collection is switched on by the cloud's threat response update; the events are read
 * where they leave for the cloud.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZcloud.class)
public class WifiTest {

    private Application app;
    private WifiManager wifiManager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        ShadowZcloud.reset();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE);
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        // the scan list at hand is what a scan gives
        shadowOf(wifiManager).setStartScanSucceeds(false);
        ZDetection.initialize(app);
        ZipsZcloud.TRMUpdate.Builder trm = ZipsZcloud.TRMUpdate.newBuilder();
        for (ZipsZcloud.threat_type type : Arrays.asList(ZipsZcloud.threat_type.UNSECURED_WIFI_NETWORK,
                ZipsZcloud.threat_type.GATEWAY_CHANGE, ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY,
                ZipsZcloud.threat_type.PROXY_CHANGE)) {
            trm.addThreatCollect(ZipsZcloud.ThreatCollect.newBuilder().setThreat(type).setCollect(true));
        }
        Zcloud.cloudCommand(Protocol.CommandEnvelope.newBuilder()
                .setHeader(Protocol.CommandHeader.newBuilder().setType(Protocol.CommandType.ZIPS_COMMAND)
                        .setCommandId("c").setZcloudCommand(ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE))
                .setZcloudBody(ZipsZcloud.zIPSCommand.newBuilder().setTrmUpdate(trm))
                .build().toByteArray());
        waitFor("the threat response update", () -> ZipsStatistics.getLStat("STAT_TRM_DOWNLOAD_DATE") > 0
                && ZipsStatistics.getBooleanStat("STAT_ROGUE_ACCESS_NEARBY_ENABLED", false));
    }

    private static ScanResult accessPoint(String ssid, String bssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.frequency = 2437;
        return result;
    }

    private static List<ZipsZcloud.threat_type> typesSent() {
        List<ZipsZcloud.threat_type> types = new ArrayList<>();
        for (ZipsZcloud.zEventThreatDetected threat : ShadowZcloud.threatsSent()) {
            types.add(threat.getType());
        }
        return types;
    }

    @Test
    public void anOpenNetworkAndAChangedGatewayAreReported() throws Exception {
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                accessPoint("Cafe", "12:34:56:78:9a:bc", "[ESS]")));

        WifiTracker.INSTANCE.onWifiConnected(app, "12:34:56:78:9a:bc", "Cafe", "192.168.1.1", "192.168.1.1", "");
        waitFor("the unsecured network", () -> typesSent().contains(ZipsZcloud.threat_type.UNSECURED_WIFI_NETWORK));

        WifiTracker.INSTANCE.onWifiDisconnected(app);
        WifiTracker.INSTANCE.onWifiConnected(app, "12:34:56:78:9a:bc", "Cafe", "192.168.1.254", "192.168.1.1", "");
        waitFor("the gateway change " + typesSent(), () -> typesSent().contains(ZipsZcloud.threat_type.GATEWAY_CHANGE));
        ZipsZcloud.zEventThreatDetected change = ShadowZcloud.threatsSent().get(typesSent().indexOf(ZipsZcloud.threat_type.GATEWAY_CHANGE));
        assertEquals("192.168.1.1", change.getProxyConf().getIpBefore());
        assertEquals("192.168.1.254", change.getProxyConf().getIpAfter());
    }

    @Test
    public void aQuickReconnectKeepsOneStoredConnection() throws Exception {
        WifiTracker.INSTANCE.onWifiConnected(app, "12:34:56:78:9a:cd", "Office", "10.0.0.1", "10.0.0.1", "");
        WifiTracker.INSTANCE.onWifiConnected(app, "12:34:56:78:9a:cd", "Office", "10.0.0.1", "10.0.0.1", "");

        String bssid = new WifiConnection("12:34:56:78:9a:cd", "Office", "10.0.0.1", "", "").getEncryptedBssid();
        assertEquals(1, DatabaseHolder.getInstance().createHelper(app).query(ZDetectionProvider.getContentUriWifi(app)
                .buildUpon().appendPath("bssid").appendPath(bssid).build(), WifiConnection.class).list().size());
    }

    @Test
    public void theDecoyNetworkIsConfiguredOnlyOnce() {
        WifiDecoyTask task = new WifiDecoyTask(app, "decoy", outcome -> { });
        task.doInBackground();
        task.doInBackground();

        int decoys = 0;
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if ("\"decoy\"".equals(config.SSID)) {
                decoys++;
            }
        }
        assertEquals(1, decoys);
    }

    @Test
    public void aRogueAccessPointAmongTheScanResultsIsReported() throws Exception {
        DetectionState before = DetectionLoginManager.getInstance().getDetectionState();
        // logged in: the state a login leaves
        DetectionLoginManager.getInstance().updateDetectionState(ZCloudState.RUNNING, null, ZErrorState.NO_ERROR);
        try {
            findsTheRogue();
        } finally {
            DetectionLoginManager.getInstance().setDetectionState(before);
        }
    }

    private void findsTheRogue() throws Exception {
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                accessPoint("Home", "44:55:66:77:88:99", "[WPA2-PSK-CCMP][ESS]"),
                accessPoint("FreeWifi", "00:13:37:aa:bb:cc", "[ESS]")));

        assertTrue(new KarmaDetector(app).runDetection(true));

        waitFor("the rogue access point " + typesSent(),
                () -> typesSent().contains(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY));
        assertEquals("00:13:37:aa:bb:cc", ShadowZcloud.threatsSent()
                .get(typesSent().indexOf(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY)).getRogueAccessPoint().getBSSID());
        assertTrue(ZipsStatistics.getStat("STAT_ROGUE_NEARBY_WIFI_BSSID").contains("00:13:37:aa:bb:cc"));
    }

    @Test
    public void theReceiverReportsAProxyChangeAndForgetsRoguesWhenWifiGoesOff() throws Exception {
        UnlockAndWifiReceiver receiver = new UnlockAndWifiReceiver();
        receiver.onReceive(app, new Intent(Proxy.PROXY_CHANGE_ACTION)
                .putExtra(Proxy.EXTRA_PROXY_INFO, ProxyInfo.buildDirectProxy("proxy.corp.test", 8080)));
        waitFor("the proxy change " + typesSent(), () -> typesSent().contains(ZipsZcloud.threat_type.PROXY_CHANGE));
        assertEquals("proxy.corp.test", ShadowZcloud.threatsSent().get(0).getProxyConf().getIpAfter());

        ZipsStatistics.setStat("STAT_ROGUE_NEARBY_WIFI_BSSID", "00:13:37:aa:bb:cc,");
        receiver.onReceive(app, new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        waitFor("the rogue list cleared", () -> ZipsStatistics.getStat("STAT_ROGUE_NEARBY_WIFI_BSSID").isEmpty());
    }
}
