// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): keeps the blocked Wi-Fi
// networks and the minimum required Wi-Fi security set on it so they can be read back.
package com.samsung.android.knox.wifi;

import com.samsung.android.knox.log.AuditLog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WifiPolicy {
    private final Set<String> blockedNetworks = new LinkedHashSet<>();
    private int minimumRequiredSecurity = 0;

    public synchronized boolean setMinimumRequiredSecurity(int security) {
        minimumRequiredSecurity = security;
        AuditLog.record("WifiPolicy", "minimum required security " + security);
        return true;
    }

    public synchronized int getMinimumRequiredSecurity() {
        return minimumRequiredSecurity;
    }

    public synchronized boolean addBlockedNetwork(String ssid) {
        AuditLog.record("WifiPolicy", "block network " + ssid);
        return ssid != null && blockedNetworks.add(ssid);
    }

    public synchronized boolean removeBlockedNetwork(String ssid) {
        AuditLog.record("WifiPolicy", "unblock network " + ssid);
        return blockedNetworks.remove(ssid);
    }

    public synchronized List<String> getBlockedNetworks() {
        return new ArrayList<>(blockedNetworks);
    }
}
