package com.prinevia.zdetection.api.v1;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.prinevia.NativeSide;
import com.prinevia.Protocol;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * detectCriticalThreats: of the attacks the engine reports, the callback hears those whose
 * severity ranks CRITICAL, while a detectAllThreats callback hears them all.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatTypeSeverityFilterTest {

    /** The engine reports an attack as an internal event envelope. */
    private static void reportAttack(ZipsZcloud.threat_type type) {
        ZipsInternal.zIPSEvent event = ZipsInternal.zIPSEvent.newBuilder()
                .setActionReportAttack(ZipsInternal.zEventReportAttack.newBuilder()
                        .setExternalThreat(ZipsZcloud.zEventThreatDetected.newBuilder()
                                .setType(type)
                                .setThreatUuid(UUID.randomUUID().toString())))
                .build();
        Protocol.ZipsEventEnvelope envelope = Protocol.ZipsEventEnvelope.newBuilder()
                .setHeader(Protocol.ZipsEventHeader.newBuilder()
                        .setEventType(Protocol.EventType.ZIPS_INTERNAL_EVENT)
                        .setInternalEventName(ZipsInternal.zips_event_names.EVENT_REPORT_ATTACK))
                .setInternalBody(event)
                .build();
        Zcloud.runnerEvent(envelope.toByteArray());
    }

    @Test
    public void criticalThreatsCallbackHearsOnlyCriticalThreats() {
        Application app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        List<ThreatType> critical = new ArrayList<>();
        List<ThreatType> all = new ArrayList<>();
        ThreatCallback criticalCallback = (uri, threat) -> critical.add(threat.getThreatType());
        ThreatCallback allCallback = (uri, threat) -> all.add(threat.getThreatType());

        ZDetection.detectCriticalThreats(app, criticalCallback);
        ZDetection.detectAllThreats(app, allCallback);
        try {
            // Default severities: USB debugging IMPORTANT, ARP MITM CRITICAL, DNS change LOW.
            reportAttack(ZipsZcloud.threat_type.USB_DEBUGGING_ON);
            reportAttack(ZipsZcloud.threat_type.ARP_MITM);
            reportAttack(ZipsZcloud.threat_type.DNS_CHANGE);
        } finally {
            ZDetection.stopDetecting(criticalCallback);
            ZDetection.stopDetecting(allCallback);
        }

        assertEquals(Arrays.asList(ThreatType.USB_DEBUGGING_ON, ThreatType.ARP_MITM, ThreatType.DNS_CHANGE), all);
        assertEquals(Collections.singletonList(ThreatType.ARP_MITM), critical);
    }
}
