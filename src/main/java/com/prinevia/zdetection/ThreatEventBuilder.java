/*
 * Builds protobuf zIPSEvent messages, each carrying a zEventThreatDetected marked as simulated.
 * buildSimulatedEvent is a one-shot static call. For network attacks, create() gives an instance
 * whose fluent setters store attacker and gateway addresses, and buildNetworkAttackEvent copies
 * them into a zNetworkAttack. The instance keeps its fields after building, so one builder can
 * produce several events with the same addresses.
 */
package com.prinevia.zdetection;

import com.prinevia.zips.zcloud.ZipsZcloud;

public class ThreatEventBuilder {
    private String attackerIp;
    private String attackerMac;
    private String gatewayMac;
    private String gatewayIp;

    public static ThreatEventBuilder create() {
        return new ThreatEventBuilder();
    }

    /**
     * The int goes through threat_type.valueOf, and the event carries only the type and the
     * simulated flag, with no network details.
     */
    public static ZipsZcloud.zIPSEvent buildSimulatedEvent(int threatTypeCode) {
        ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ZipsZcloud.threat_type.valueOf(threatTypeCode))
                .setSimulated(true)
                .build();
        return ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threatDetected).build();
    }

    public ThreatEventBuilder setGatewayIp(String gatewayIp) {
        this.gatewayIp = gatewayIp;
        return this;
    }

    public ThreatEventBuilder setGatewayMac(String gatewayMac) {
        this.gatewayMac = gatewayMac;
        return this;
    }

    public ThreatEventBuilder setAttackerIp(String attackerIp) {
        this.attackerIp = attackerIp;
        return this;
    }

    /**
     * Only the network fields that were set are set.
     */
    public ZipsZcloud.zIPSEvent buildNetworkAttackEvent(int threatTypeCode) {
        // Skipping nulls leaves unset fields at their protobuf default, since generated protobuf
        // setters do not accept null; for example, setting only attackerIp yields a zNetworkAttack
        // with just that field.
        ZipsZcloud.zEventThreatDetected.zNetworkAttack.Builder networkThreat = ZipsZcloud.zEventThreatDetected.zNetworkAttack.newBuilder();
        if (attackerIp != null) networkThreat.setAttackerIp(attackerIp);
        if (attackerMac != null) networkThreat.setAttackerMac(attackerMac);
        if (gatewayMac != null) networkThreat.setGwMac(gatewayMac);
        if (gatewayIp != null) networkThreat.setGwIp(gatewayIp);
        ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ZipsZcloud.threat_type.valueOf(threatTypeCode))
                .setNetworkThreat(networkThreat)
                .setSimulated(true)
                .build();
        return ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threatDetected).build();
    }

    public ThreatEventBuilder setAttackerMac(String attackerMac) {
        this.attackerMac = attackerMac;
        return this;
    }
}
