// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): a firewall rule; two
// rules are equal when their type, address type, application and address are.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

import java.util.Objects;

public class FirewallRule {
    public enum RuleType {
        DENY
    }

    private final RuleType ruleType;
    private final Firewall.AddressType addressType;
    private AppIdentity application;
    private String ipAddress;

    public FirewallRule(RuleType ruleType, Firewall.AddressType addressType) {
        this.ruleType = ruleType;
        this.addressType = addressType;
    }

    public void setApplication(AppIdentity application) {
        this.application = application;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FirewallRule)) {
            return false;
        }
        FirewallRule other = (FirewallRule) o;
        return ruleType == other.ruleType && addressType == other.addressType
                && Objects.equals(application, other.application) && Objects.equals(ipAddress, other.ipAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ruleType, addressType, application, ipAddress);
    }

    @Override
    public String toString() {
        return ruleType + " " + addressType + (application != null ? " app " + application.getPackageName() : "")
                + (ipAddress != null ? " ip " + ipAddress : "");
    }
}
