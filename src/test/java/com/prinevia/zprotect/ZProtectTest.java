package com.prinevia.zprotect;

import static com.prinevia.NativeSide.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;

import com.prinevia.NativeSide;
import com.prinevia.Protocol;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.android.ShadowHostParcelFileDescriptor;
import host.android.ShadowVpnServiceBuilder;
import host.android.TunInterface;
import host.zcloud.ShadowZcloud;

/**
 * ZProtect as an app drives it: its configuration and status, and its VPN (ZVpnService with
 * ZVpnApi) started with the user's consent, answering the engine's phishing upcalls, and stopped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowZcloud.class, ShadowVpnServiceBuilder.class, ShadowHostParcelFileDescriptor.class})
public class ZProtectTest {

    private Application app;
    private ZProtect zProtect;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        ShadowZcloud.reset();
        ZDetection.initialize(app);
        zProtect = new ZProtect();
    }

    @After
    public void tearDown() {
        ZVpnService.IsRunning = false;
        ShadowVpnServiceBuilder.reset();
    }

    @Test
    public void aConfigurationIsKeptAndTheStatusListenerHearsIt() throws Exception {
        List<ZProtectStatus> statuses = new CopyOnWriteArrayList<>();
        zProtect.addZProtectStatusChangeListener(statuses::add);
        ZProtectConfig config = ZProtectConfig.createConfigWithDefaults();
        config.setPhishing(true);
        config.setSinkhole(true);
        config.setDisplayName("Corp Protect");
        config.setPhishingBlacklist(new HashSet<>(Arrays.asList("http://evil.example.test/", "")));

        zProtect.updateConfiguration(config);

        waitFor("a status", () -> !statuses.isEmpty());
        ZProtectStatus status = statuses.get(statuses.size() - 1);
        assertTrue(status.getPhishingStatus().isPhishingEnabled());
        assertTrue(status.getSinkholeStatus().isSinkholeEnabled());
        assertFalse(status.isVPNRunning());
        ZProtectConfig current = ZProtectConfig.createConfigWithCurrentValues();
        assertEquals("Corp Protect", current.displayName);
        assertEquals(Collections.singleton("http://evil.example.test"), current.phishingBlacklist);
    }

    @Test
    public void everyStatusListenerHearsTheChange() throws Exception {
        List<ZProtectStatus> first = new CopyOnWriteArrayList<>();
        List<ZProtectStatus> second = new CopyOnWriteArrayList<>();
        zProtect.addZProtectStatusChangeListener(first::add);
        zProtect.addZProtectStatusChangeListener(second::add);
        ZProtectConfig config = ZProtectConfig.createConfigWithDefaults();
        config.setPhishing(true);

        zProtect.updateConfiguration(config);

        waitFor("both listeners told", () -> !first.isEmpty() && !second.isEmpty());
        assertTrue(first.get(first.size() - 1).getPhishingStatus().isPhishingEnabled());
        assertTrue(second.get(second.size() - 1).getPhishingStatus().isPhishingEnabled());
    }

    @Test
    public void theVpnNeedsConsentThenRunsAndAnswersThePhishingUpcallsUntilStopped() throws Exception {
        try {
            zProtect.startVPN();
            fail("no VPN without the user's consent");
        } catch (ZProtectException expected) {
            // the consent is asked first
        }
        ShadowVpnService.setPrepareResult(null);
        Zcloud.cloudCommand(Protocol.CommandEnvelope.newBuilder()
                .setHeader(Protocol.CommandHeader.newBuilder().setType(Protocol.CommandType.ZIPS_COMMAND)
                        .setCommandId("c").setZcloudCommand(ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE))
                .setZcloudBody(ZipsZcloud.zIPSCommand.newBuilder().setTrmUpdate(ZipsZcloud.TRMUpdate.newBuilder()
                        .addThreatCollect(ZipsZcloud.ThreatCollect.newBuilder()
                                .setThreat(ZipsZcloud.threat_type.MALICIOUS_WEBSITE).setCollect(true))))
                .build().toByteArray());
        List<String> alerts = new CopyOnWriteArrayList<>();
        zProtect.setPhishingAlertCallback(alerts::add);
        zProtect.setVpnNotificationCallback(context -> new Notification.Builder(context, "vpn").build());

        zProtect.startVPN();

        // the system runs the service the app asked for
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, ZVpnService.class), start.getComponent());
        ServiceController<ZVpnService> service = Robolectric.buildService(ZVpnService.class, start).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(),
                service.get().onBind(start));
        assertTrue(zProtect.isVPNRunning());
        TunInterface tun = ShadowVpnServiceBuilder.lastInterface();
        assertEquals("10.0.0.2/32", tun.addresses.get(0).toString());
        assertEquals(Collections.singletonList("8.8.8.8"), tun.dnsServers);
        assertEquals(1600, tun.mtu);

        // the engine's upcalls for a page it stopped
        com.prinevia.zdetection.service.ZVpnApi api = org.robolectric.util.ReflectionHelpers.getField(service.get(), "vpnApi");
        api.notifyPhishing("k1", "http://evil.example.test/login", false);
        api.reportPhishing("k1", "http://evil.example.test/login", false);
        waitFor("the alert", () -> alerts.size() == 1);
        assertEquals("http://evil.example.test/login", alerts.get(0));
        waitFor("the threat sent", () -> ShadowZcloud.threatsSent().size() == 1);
        assertEquals(ZipsZcloud.threat_type.MALICIOUS_WEBSITE, ShadowZcloud.threatsSent().get(0).getType());
        assertEquals("http://evil.example.test/login", ShadowZcloud.threatsSent().get(0).getHostAttack().getSuspectedUrl());

        zProtect.stopVPN();
        waitFor("the VPN stopped", () -> !zProtect.isVPNRunning() && shadowOf(service.get()).isStoppedBySelf());
        assertFalse(tun.isOpen());
    }
}
