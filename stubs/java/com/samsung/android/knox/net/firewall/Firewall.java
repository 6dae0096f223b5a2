// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): keeps the firewall
// rules and whether the firewall is enabled, so they can be read back. No traffic is filtered here.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.log.AuditLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Firewall {
    public enum AddressType {
        IPV4
    }

    private final Set<FirewallRule> rules = new LinkedHashSet<>();
    private boolean enabled = false;

    public synchronized boolean addRules(FirewallRule[] newRules) {
        if (newRules == null) {
            return false;
        }
        rules.addAll(Arrays.asList(newRules));
        AuditLog.record("Firewall", "add rules " + Arrays.toString(newRules));
        return true;
    }

    /** Removes the kept rules equal to the given ones. */
    public synchronized boolean removeRules(FirewallRule[] oldRules) {
        if (oldRules == null) {
            return false;
        }
        AuditLog.record("Firewall", "remove rules " + Arrays.toString(oldRules));
        return rules.removeAll(Arrays.asList(oldRules));
    }

    public synchronized List<FirewallRule> getRules() {
        return new ArrayList<>(rules);
    }

    public synchronized boolean enableFirewall(boolean enable) {
        enabled = enable;
        AuditLog.record("Firewall", enable ? "enabled" : "disabled");
        return true;
    }

    public synchronized boolean isFirewallEnabled() {
        return enabled;
    }
}
