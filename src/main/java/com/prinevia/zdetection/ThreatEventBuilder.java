package com.prinevia.zdetection;

import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Builds zIPSEvent messages flagged as simulated.
 */
public class ThreatEventBuilder {
    private String attackerIp;
    private String attackerMac;
    private String gatewayMac;
    private String gatewayIp;

    public static ThreatEventBuilder create() {
        return new ThreatEventBuilder();
    }

    /**
     * Carries only the type. valueOf() returns null for an unknown code, and the protobuf setter
     * then throws NullPointerException.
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
     * All four network fields must be set first. Generated protobuf string setters throw
     * NullPointerException on null.
     */
    public ZipsZcloud.zIPSEvent buildNetworkAttackEvent(int threatTypeCode) {
        ZipsZcloud.zEventThreatDetected.zNetworkAttack networkThreat = ZipsZcloud.zEventThreatDetected.zNetworkAttack.newBuilder()
                .setAttackerIp(attackerIp)
                .setAttackerMac(attackerMac)
                .setGwMac(gatewayMac)
                .setGwIp(gatewayIp)
                .build();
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
