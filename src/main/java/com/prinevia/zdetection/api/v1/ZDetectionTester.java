/*
 * Injects simulated threat events and clears simulated threats afterwards. Each test method builds
 * a ZipsZcloud.zIPSEvent with ThreatEventBuilder and passes it to Zcloud.notifyZipsEvent under
 * EVENT_THREAT_DETECTED. The network-attack tests copy the attacker and gateway addresses from a
 * ZSimulatedAttack. testThreatWithThreatType sends an event built from the threat type alone.
 * removeAllSimulatedThreats walks the threats from ThreatUtil and deletes the ones flagged as
 * simulated.
 */
package com.prinevia.zdetection.api.v1;

import android.content.Context;

import com.prinevia.DatabaseHolder;
import com.prinevia.DetectionDbHelper;
import com.prinevia.zdetection.ThreatEventBuilder;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.List;

public class ZDetectionTester {
    /**
     * Prefix put on every log line from this class, so simulated-threat activity can be picked out
     * of the log.
     */
    private static final String TAG = "ZDetectionTester";

    /**
     * Joins the tag and the message into one string; the extra arguments go to ZLog.i unchanged.
     */
    private static void info(String message, Object... args) {
        ZLog.i(TAG + ": " + message, args);
    }

    /**
     * Uses the builder's simulated-event form, which takes only the threat type's value, so the
     * event carries no attacker or gateway addresses.
     */
    private void testThreat(ThreatType threatType) {
        ZipsZcloud.zIPSEvent zipsEvent = ThreatEventBuilder.buildSimulatedEvent(threatType.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, zipsEvent);
    }

    /**
     * Returns true whatever the outcome; the counter is only logged. With no simulated threats,
     * nothing is deleted, and the method logs 0 and still returns true.
     */
    public boolean removeAllSimulatedThreats(Context context) {
        // One helper serves every deletion in the loop and is closed once, after the loop ends.
        DetectionDbHelper detectionDbHelper = new DetectionDbHelper(context);
        int counter = 0;
        List<? extends Threat> allThreats = ThreatUtil.getAllThreats();
        for (Threat threat : allThreats) {
            if (threat.isSimulated()) {
                // Asks the helper for its writable database on each deletion and hands it to the
                // shared DatabaseHolder to remove this threat.
                DatabaseHolder.getInstance().forDatabase(detectionDbHelper.getWritableDatabase()).delete(threat);
                counter++;
            }
        }
        detectionDbHelper.close();
        info("\tremoveAllSimulatedThreats=" + counter);
        return true;
    }

    /**
     * Tests the detection of an ARP MITM attack.
     *
     * @param zSimulatedAttack
     */
    public void testARPMITMThreat(ZSimulatedAttack zSimulatedAttack) {
        ThreatType threatType = ThreatType.ARP_MITM;
        // A null attack still sends the event, without network fields.
        ZipsZcloud.zIPSEvent eventToSend = ThreatEventBuilder.create().
                setAttackerIp(zSimulatedAttack != null ? zSimulatedAttack.getIp() : null).
                setAttackerMac(zSimulatedAttack != null ? zSimulatedAttack.getMac() : null).
                setGatewayMac(zSimulatedAttack != null ? zSimulatedAttack.getGatewayMAC() : null).
                setGatewayIp(zSimulatedAttack != null ? zSimulatedAttack.getGatewayIP() : null).
                buildNetworkAttackEvent(threatType.getValue());

        // Sends the event through the same notify call that the other tests use, so only the
        // builder inputs differ between them.
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, eventToSend);
    }

    /**
     * Tests the detection of an ARP scan attack.
     *
     * @param zSimulatedAttack
     */
    public void testARPScanThreat(ZSimulatedAttack zSimulatedAttack) {
        // Uses the same builder chain as the ARP MITM test; only this threat type changes.
        ThreatType threatType = ThreatType.ARP_SCAN;
        // As in the ARP MITM test, each address falls back to null when no attack is given, and
        // the event is still sent.
        ZipsZcloud.zIPSEvent eventToSend = ThreatEventBuilder.create().
                setAttackerIp(zSimulatedAttack != null ? zSimulatedAttack.getIp() : null).
                setAttackerMac(zSimulatedAttack != null ? zSimulatedAttack.getMac() : null).
                setGatewayMac(zSimulatedAttack != null ? zSimulatedAttack.getGatewayMAC() : null).
                setGatewayIp(zSimulatedAttack != null ? zSimulatedAttack.getGatewayIP() : null).
                buildNetworkAttackEvent(threatType.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, eventToSend);
    }

    /**
     * Tests the detection of an ICMP Redirection attack
     *
     * @param zSimulatedAttack
     */
    public void testICMPRedirectThreat(ZSimulatedAttack zSimulatedAttack) {
        // The ICMP redirect event carries the same four address fields as the ARP events.
        ThreatType threatType = ThreatType.ICMP_REDIR_MITM;
        ZipsZcloud.zIPSEvent eventToSend = ThreatEventBuilder.create().
                setAttackerIp(zSimulatedAttack != null ? zSimulatedAttack.getIp() : null).
                setAttackerMac(zSimulatedAttack != null ? zSimulatedAttack.getMac() : null).
                setGatewayMac(zSimulatedAttack != null ? zSimulatedAttack.getGatewayMAC() : null).
                setGatewayIp(zSimulatedAttack != null ? zSimulatedAttack.getGatewayIP() : null).
                buildNetworkAttackEvent(threatType.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, eventToSend);
    }

    /**
     * Tests the detection of a proxy change
     *
     * @param zSimulatedAttack
     */
    public void testProxyChangeThreat(ZSimulatedAttack zSimulatedAttack) {
        // A proxy change also goes through buildNetworkAttackEvent, so it is reported with
        // attacker and gateway addresses like the ARP cases.
        ThreatType threatType = ThreatType.PROXY_CHANGE;
        ZipsZcloud.zIPSEvent eventToSend = ThreatEventBuilder.create().
                setAttackerIp(zSimulatedAttack != null ? zSimulatedAttack.getIp() : null).
                setAttackerMac(zSimulatedAttack != null ? zSimulatedAttack.getMac() : null).
                setGatewayMac(zSimulatedAttack != null ? zSimulatedAttack.getGatewayMAC() : null).
                setGatewayIp(zSimulatedAttack != null ? zSimulatedAttack.getGatewayIP() : null).
                buildNetworkAttackEvent(threatType.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, eventToSend);
    }

    /**
     * Simulates a Rogue Access point.
     *
     * @param zSimulatedAttack
     */
    public void testRogueAccessPointThreat(ZSimulatedAttack zSimulatedAttack) {
        // The rogue access point simulation fills the same attacker and gateway fields from the
        // attack object.
        ThreatType threatType = ThreatType.ROGUE_ACCESS_POINT;
        ZipsZcloud.zIPSEvent eventToSend = ThreatEventBuilder.create().
                setAttackerIp(zSimulatedAttack != null ? zSimulatedAttack.getIp() : null).
                setAttackerMac(zSimulatedAttack != null ? zSimulatedAttack.getMac() : null).
                setGatewayMac(zSimulatedAttack != null ? zSimulatedAttack.getGatewayMAC() : null).
                setGatewayIp(zSimulatedAttack != null ? zSimulatedAttack.getGatewayIP() : null).
                buildNetworkAttackEvent(threatType.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, eventToSend);
    }

    /**
     * Tests the detection of simulated SSL stripping (HTTPS to HTTP redirection)
     *
     * @param zSimulatedAttack
     */
    public void testSSLStripThreat(ZSimulatedAttack zSimulatedAttack) {
        // SSL stripping is sent as a network attack event with the same four address fields, not
        // as a host event.
        ThreatType threatType = ThreatType.SSL_STRIP;
        ZipsZcloud.zIPSEvent eventToSend = ThreatEventBuilder.create().
                setAttackerIp(zSimulatedAttack != null ? zSimulatedAttack.getIp() : null).
                setAttackerMac(zSimulatedAttack != null ? zSimulatedAttack.getMac() : null).
                setGatewayMac(zSimulatedAttack != null ? zSimulatedAttack.getGatewayMAC() : null).
                setGatewayIp(zSimulatedAttack != null ? zSimulatedAttack.getGatewayIP() : null).
                buildNetworkAttackEvent(threatType.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, eventToSend);
    }

    /**
     * Simulates a threat of the given type.
     *
     * @param threatType
     */
    public void testThreatWithThreatType(ThreatType threatType) {
        // Goes through testThreat, so any threat type can be simulated here, but without network
        // fields even for network threats.
        testThreat(threatType);
    }
}
