package com.prinevia.dangerzone;

import com.prinevia.NativeSide;
import static com.prinevia.NativeSide.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.prinevia.Protocol;
import com.prinevia.position.ZPosition;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneListener;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneLocation;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import host.dataservices.DataServices;
import host.zcloud.ShadowZcloud;

/**
 * The danger zone controller from ZDetection.getDangerZoneController: the current Wi-Fi checked
 * against the danger zone service (the data-services stand-in, URL and switch from the cloud's app
 * settings, collection from its threat response update), and region requests in each filter mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZcloud.class)
public class DangerZoneTest {

    private Application app;
    private DataServices services;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        ShadowZcloud.reset();
        // the controller is made once a process; each test is a new process
        Field manager = ZDetection.class.getDeclaredField("dangerZoneManager");
        manager.setAccessible(true);
        java.lang.reflect.Method getInstance = ZDetection.class.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        Object detection = getInstance.invoke(null);
        manager.set(detection, null);
        Field positions = com.prinevia.zdetection.internal.ZDetectionInternal.class.getDeclaredField("zPositionManager");
        positions.setAccessible(true);
        positions.set(null, null);
        services = NativeSide.trustedDataServices(app);
    }

    @After
    public void tearDown() {
        ZDetection.getDangerZoneController(app).stop();
        services.close();
    }

    private static void cloud(ZipsZcloud.zips_command_names name, ZipsZcloud.zIPSCommand.Builder body) {
        Zcloud.cloudCommand(Protocol.CommandEnvelope.newBuilder()
                .setHeader(Protocol.CommandHeader.newBuilder().setType(Protocol.CommandType.ZIPS_COMMAND)
                        .setCommandId("c").setZcloudCommand(name))
                .setZcloudBody(body).build().toByteArray());
    }

    private void enableDangerZone() throws InterruptedException {
        cloud(ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE, ZipsZcloud.zIPSCommand.newBuilder()
                .setTrmUpdate(ZipsZcloud.TRMUpdate.newBuilder().addThreatCollect(ZipsZcloud.ThreatCollect.newBuilder()
                        .setThreat(ZipsZcloud.threat_type.DANGERZONE_CONNECTED).setCollect(true))));
        cloud(ZipsZcloud.zips_command_names.COMMAND_UPDATE_APP_SETTINGS, ZipsZcloud.zIPSCommand.newBuilder()
                .setUpdateAppSettings(ZipsZcloud.zCommandUpdateAppSettings.newBuilder()
                        .setDangerzoneEnabled(true).setDangerZonePrefixUrl(services.url("/dz/"))));
        waitFor("danger zone URL", () -> !ZDetectionUrls.getUrl("STAT_DANGERZONE_URL").isEmpty());
    }

    @Test
    public void aDangerousCurrentWifiIsReportedWhenTheControllerStarts() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("CoffeeShop");
        shadowOf(wifi).setBSSID("a0:b1:c2:d3:e4:f5");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        List<WifiInfo> dangerous = new CopyOnWriteArrayList<>();
        ZDetection.getDangerZoneController(app).setListener(new DangerZoneListener() {
            @Override
            public void onDangerousConnection(WifiInfo wifiInfo) {
                dangerous.add(wifiInfo);
            }

            @Override
            public void onDangerousProximity(ZPosition position, List<ScanResult> scanResults) {
            }
        });

        enableDangerZone();

        waitFor("the dangerous connection " + services.requests(), () -> dangerous.size() == 1);
        assertTrue(services.requests().get(0),
                services.requests().get(0).startsWith("GET /dz/wifi?")
                        && services.requests().get(0).contains("&bssid=A0%3AB1%3AC2%3AD3%3AE4%3AF5&"));
        waitFor("the threat sent", () -> ShadowZcloud.threatsSent().size() == 1);
        assertEquals(ZipsZcloud.threat_type.DANGERZONE_CONNECTED, ShadowZcloud.threatsSent().get(0).getType());
    }

    @Test
    public void awayFromWifiANearbyDangerousNetworkIsReportedAtANewPosition() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(wifiManager).setStartScanSucceeds(false);
        ScanResult coffee = new ScanResult();
        coffee.SSID = "CoffeeShop";
        coffee.BSSID = "A0:B1:C2:D3:E4:F5";
        coffee.capabilities = "[ESS]";
        shadowOf(wifiManager).setScanResults(Arrays.asList(coffee));
        List<ScanResult> nearby = new CopyOnWriteArrayList<>();
        ZDetection.getDangerZoneController(app).setListener(new DangerZoneListener() {
            @Override
            public void onDangerousConnection(WifiInfo wifiInfo) {
            }

            @Override
            public void onDangerousProximity(ZPosition position, List<ScanResult> scanResults) {
                nearby.addAll(scanResults);
            }
        });
        cloud(ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE, ZipsZcloud.zIPSCommand.newBuilder()
                .setTrmUpdate(ZipsZcloud.TRMUpdate.newBuilder().addThreatCollect(ZipsZcloud.ThreatCollect.newBuilder()
                        .setThreat(ZipsZcloud.threat_type.DANGERZONE_NEARBY).setCollect(true))));
        enableDangerZone();

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7581);
        here.setLongitude(-73.9854);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        waitFor("the nearby network " + services.requests(), () -> nearby.size() == 1);
        assertEquals("CoffeeShop", nearby.get(0).SSID);
        assertTrue(services.requests().toString(), services.requests().get(services.requests().size() - 1)
                .startsWith("GET /dz/near?lat=40.7581&lng=-73.9854"));
        waitFor("the threat sent", () -> ShadowZcloud.threatsSent().size() == 1);
        assertEquals(ZipsZcloud.threat_type.DANGERZONE_NEARBY, ShadowZcloud.threatsSent().get(0).getType());
        assertEquals("CoffeeShop", ShadowZcloud.threatsSent().get(0).getDangerzoneNearbyWifi());
    }

    private List<String> region(DangerZoneController controller) throws InterruptedException {
        AtomicReference<List<String>> found = new AtomicReference<>();
        controller.getPointsByBounds(new DangerZoneLocation(40.76, -73.99), new DangerZoneLocation(40.755, -73.98),
                new DangerZoneRequestListener() {
                    @Override
                    public void onRequestComplete(DZ_REQUEST_TYPE type, List<DangerZonePoint> results) {
                        List<String> ids = new ArrayList<>();
                        for (DangerZonePoint point : results) {
                            ids.add(point.getId() + (point.isDangerous() ? "!" : ""));
                        }
                        found.set(ids);
                    }

                    @Override
                    public void onRequestError(DZ_REQUEST_TYPE type) {
                        found.set(Arrays.asList("error"));
                    }
                });
        waitFor("the region's points", () -> found.get() != null);
        return found.get();
    }

    @Test
    public void theFilterModeSettingDecidesWhichPointsARegionShows() throws Exception {
        enableDangerZone();
        DangerZoneController controller = ZDetection.getDangerZoneController(app);

        // paranoid unless set: every point with a report
        assertEquals(Arrays.asList("p1!", "p2!", "p3!"), region(controller));
        app.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE).edit().putString("filter_mode", "high").commit();
        assertEquals(Arrays.asList("p1!", "p2!"), region(controller));
        app.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE).edit().putString("filter_mode", "normal").commit();
        assertEquals(Arrays.asList("p1!"), region(controller));
        // an unknown mode counts as normal
        app.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE).edit().putString("filter_mode", "strict").commit();
        assertEquals(Arrays.asList("p1!"), region(controller));
    }
}
