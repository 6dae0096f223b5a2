package com.prinevia.zdetection.api.v1;

/**
 * Addresses of a simulated network attack, passed to the ZDetectionTester network tests.
 */
public class ZSimulatedAttack {
    private final String ip;
    private final String mac;
    private final String gatewayIP;
    private final String gatewayMAC;

    /**
     * @param ip         attacker IP address.
     * @param mac        attacker MAC address.
     * @param gatewayIP  gateway IP address.
     * @param gatewayMAC gateway MAC address.
     */
    public ZSimulatedAttack(String ip, String mac, String gatewayIP, String gatewayMAC) {
        this.ip = ip;
        this.mac = mac;
        this.gatewayIP = gatewayIP;
        this.gatewayMAC = gatewayMAC;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public String getGatewayIP() {
        return gatewayIP;
    }

    public String getGatewayMAC() {
        return gatewayMAC;
    }
}
