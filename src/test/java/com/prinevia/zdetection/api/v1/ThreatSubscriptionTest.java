package com.prinevia.zdetection.api.v1;

import com.prinevia.NativeSide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.zcloud.ShadowZcloud;

/**
 * Threat subscriptions: each filtered one hears only its types, detectAllThreats hears them all;
 * and a simulated attack from ZDetectionTester goes to the engine and, reported back, reaches the
 * subscribers as a simulated threat that removeAllSimulatedThreats clears.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZcloud.class)
public class ThreatSubscriptionTest {

    private Application app;
    private final List<ThreatCallback> callbacks = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        ZDetection.setAppContext(app);
        NativeSide.cloudCollects(ThreatType.ARP_MITM);
    }

    @After
    public void tearDown() {
        for (ThreatCallback callback : callbacks) {
            ZDetection.stopDetecting(callback);
        }
    }


    /** The engine reports an attack as an internal event envelope. */
    private static void engineReports(ZipsZcloud.zEventThreatDetected.Builder threat) {
        NativeSide.engineReports(threat.build());
    }

    private static void engineReports(ZipsZcloud.threat_type type) {
        engineReports(ZipsZcloud.zEventThreatDetected.newBuilder().setType(type));
    }

    private ThreatCallback recorder(List<ThreatType> heard) {
        ThreatCallback callback = (uri, threat) -> heard.add(threat.getThreatType());
        callbacks.add(callback);
        return callback;
    }

    @Test
    public void filteredSubscriptionsHearOnlyTheirTypes() {
        List<ThreatType> network = new CopyOnWriteArrayList<>();
        List<ThreatType> compromised = new CopyOnWriteArrayList<>();
        List<ThreatType> sslCert = new CopyOnWriteArrayList<>();
        List<ThreatType> all = new CopyOnWriteArrayList<>();
        ZDetection.detectRogueNetwork(app, recorder(network));
        ZDetection.detectDeviceCompromised(app, recorder(compromised));
        ZDetection.detectRogueSSLCert(app, recorder(sslCert));
        ZDetection.detectAllThreats(app, recorder(all));

        engineReports(ZipsZcloud.threat_type.SSL_STRIP);
        engineReports(ZipsZcloud.threat_type.ARP_MITM);
        engineReports(ZipsZcloud.threat_type.SSL_MITM);
        engineReports(ZipsZcloud.threat_type.SYSTEM_TAMPERING);
        engineReports(ZipsZcloud.threat_type.USB_DEBUGGING_ON);

        assertEquals(Arrays.asList(ThreatType.SSL_STRIP, ThreatType.ARP_MITM), network);
        assertEquals(Collections.singletonList(ThreatType.SYSTEM_TAMPERING), compromised);
        assertEquals(Collections.singletonList(ThreatType.SSL_MITM), sslCert);
        assertEquals(Arrays.asList(ThreatType.SSL_STRIP, ThreatType.ARP_MITM, ThreatType.SSL_MITM,
                ThreatType.SYSTEM_TAMPERING, ThreatType.USB_DEBUGGING_ON), all);

        // A stopped subscription hears nothing more.
        ZDetection.stopDetecting(callbacks.get(0));
        engineReports(ZipsZcloud.threat_type.ARP_MITM);
        assertEquals(2, network.size());
    }

    @Test
    public void simulatedAttackReachesSubscribers() {
        List<Threat> heard = new CopyOnWriteArrayList<>();
        ThreatCallback callback = (uri, threat) -> heard.add(threat);
        callbacks.add(callback);
        ZDetection.detectRogueNetwork(app, callback);

        ZDetectionTester tester = ZDetection.createZDetectionTester();
        tester.testARPMITMThreat(new ZSimulatedAttack("127.0.0.9", "02:00:00:00:00:09", "127.0.0.1", "02:00:00:00:00:01"));

        List<ZipsZcloud.zEventThreatDetected> sent = ShadowZcloud.threatsSent();
        ZipsZcloud.zEventThreatDetected attack = sent.get(sent.size() - 1);
        assertEquals(ZipsZcloud.threat_type.ARP_MITM, attack.getType());
        assertTrue(attack.getSimulated());
        assertEquals("127.0.0.9", attack.getNetworkThreat().getAttackerIp());
        assertEquals("02:00:00:00:00:09", attack.getNetworkThreat().getAttackerMac());
        assertEquals("127.0.0.1", attack.getNetworkThreat().getGwIp());

        engineReports(attack.toBuilder());
        assertEquals(1, heard.size());
        assertEquals(ThreatType.ARP_MITM, heard.get(0).getThreatType());
        assertTrue(heard.get(0).isSimulated());
        assertEquals(1, ThreatUtil.getActiveThreats(ThreatType.ARP_MITM).size());

        assertTrue(tester.removeAllSimulatedThreats(app));
        assertTrue(ThreatUtil.getAllThreats(ThreatType.ARP_MITM).isEmpty());

        // A null attack still sends the event, without network fields.
        tester.testARPMITMThreat(null);
        sent = ShadowZcloud.threatsSent();
        assertEquals(ZipsZcloud.threat_type.ARP_MITM, sent.get(sent.size() - 1).getType());
        assertFalse(sent.get(sent.size() - 1).getNetworkThreat().hasAttackerIp());
    }
}
