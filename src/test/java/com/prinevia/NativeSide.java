package com.prinevia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.ZiapDetectionConfiguration;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import host.dataservices.DataServices;

/**
 * What the cloud and the native engine send the library in the tests, as the envelope bytes they
 * send, and the wait for its answer.
 */
public final class NativeSide {

    private NativeSide() {
    }

    /** A device without managed configuration: its restrictions are an empty bundle. */
    public static void noManagedConfiguration(Context app) {
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(new Bundle());
    }

    /** Runs the main looper until the condition holds, for at most 20 s, then asserts it. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The cloud's threat response policy: the engine collects these types. */
    public static void cloudCollects(ThreatType... types) {
        ZipsZcloud.TRMUpdate.Builder trm = ZipsZcloud.TRMUpdate.newBuilder();
        for (ThreatType type : types) {
            trm.addThreatCollect(ZipsZcloud.ThreatCollect.newBuilder()
                    .setThreat(ZipsZcloud.threat_type.forNumber(type.getValue())).setCollect(true));
        }
        Protocol.CommandEnvelope command = Protocol.CommandEnvelope.newBuilder()
                .setHeader(Protocol.CommandHeader.newBuilder()
                        .setType(Protocol.CommandType.ZIPS_COMMAND)
                        .setCommandId("trm-1")
                        .setZcloudCommand(ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE))
                .setZcloudBody(ZipsZcloud.zIPSCommand.newBuilder().setTrmUpdate(trm))
                .build();
        Zcloud.cloudCommand(command.toByteArray());
    }

    /** The engine reports a threat as an attack (an internal event). */
    public static void engineReports(ZipsZcloud.zEventThreatDetected threat) {
        Protocol.ZipsEventEnvelope envelope = Protocol.ZipsEventEnvelope.newBuilder()
                .setHeader(Protocol.ZipsEventHeader.newBuilder()
                        .setEventType(Protocol.EventType.ZIPS_INTERNAL_EVENT)
                        .setInternalEventName(ZipsInternal.zips_event_names.EVENT_REPORT_ATTACK))
                .setInternalBody(ZipsInternal.zIPSEvent.newBuilder()
                        .setActionReportAttack(ZipsInternal.zEventReportAttack.newBuilder()
                                .setSimulated(threat.getSimulated())
                                .setExternalThreat(threat.toBuilder().setThreatUuid(UUID.randomUUID().toString()))))
                .build();
        Zcloud.runnerEvent(envelope.toByteArray());
    }

    /**
     * The data-services stand-in, answering from the tests' data file, and the library started with
     * a detection configuration that trusts its certificate.
     */
    public static DataServices trustedDataServices(Context app) throws Exception {
        DataServices services = new DataServices(NativeSide.class.getResourceAsStream("/dataservices.json"), 60000);
        String pem = services.certificatePem();
        ZDetection.setConfiguration(new ZiapDetectionConfiguration() {
            @Override
            public String getSupportedCertificates() {
                return pem;
            }
        });
        ZDetection.initialize(app);
        // the pinned store lives as long as the process: one made earlier gets the certificate
        // the way it takes a host's downloaded one
        PinnedCertStore.getInstance().addCert(pem);
        return services;
    }
}
