/*
 * Wraps a VpnService.Builder so that, when the isMTD flag is set, routes, DNS servers and per-app
 * rules are dropped unless the caller marks them as split-route entries. All other settings are
 * passed straight through. Every setter returns this so calls can be chained, and establish()
 * finally hands the collected configuration to the platform builder.
 */
package com.elrero.centaur.android;

import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.net.Network;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.net.InetAddress;

public class MIVpnBuilder {
    protected VpnService.Builder builder;
    /**
     * When true, route, DNS and application calls reach the builder only if they carry
     * isSplitRoute = true; the InetAddress addRoute and addAllowedApplication have no such flag
     * and are skipped outright.
     */
    protected boolean isMTD;

    public MIVpnBuilder(boolean isMTD, VpnService.Builder builder) {
        this.builder = builder;
        this.isMTD = isMTD;
    }

    public MIVpnBuilder setSession(String session) {
        builder.setSession(session);
        return this;
    }

    public MIVpnBuilder setConfigureIntent(PendingIntent intent) {
        builder.setConfigureIntent(intent);
        return this;
    }

    public MIVpnBuilder setMtu(int mtu) {
        builder.setMtu(mtu);
        return this;
    }

    public MIVpnBuilder setHttpProxy(ProxyInfo proxyInfo) {
        builder.setHttpProxy(proxyInfo);
        return this;
    }

    public MIVpnBuilder addAddress(InetAddress address, int prefixLength) {
        builder.addAddress(address, prefixLength);
        return this;
    }

    public MIVpnBuilder addAddress(String address, int prefixLength) {
        builder.addAddress(address, prefixLength);
        return this;
    }

    /**
     * With isMTD set this overload never adds a route, because it takes no split-route flag.
     */
    public MIVpnBuilder addRoute(InetAddress address, int prefixLength) {
        if (!isMTD) {
            builder.addRoute(address, prefixLength);
        }
        return this;
    }

    public MIVpnBuilder addRoute(String address, int prefixLength, boolean isSplitRoute) {
        // Example: isMTD = true and isSplitRoute = false skips the route, while isSplitRoute =
        // true adds it; with isMTD = false the route is always added.
        if (isSplitRoute || !isMTD) {
            builder.addRoute(address, prefixLength);
        }
        return this;
    }

    public MIVpnBuilder addDnsServer(InetAddress address, boolean isSplitRoute) {
        // Same rule as addRoute: a DNS server is registered under isMTD only for split-route use.
        if (isSplitRoute || !isMTD) {
            builder.addDnsServer(address);
        }
        return this;
    }

    public MIVpnBuilder addDnsServer(String address, boolean isSplitRoute) {
        if (isSplitRoute || !isMTD) {
            builder.addDnsServer(address);
        }
        return this;
    }

    public MIVpnBuilder addSearchDomain(String domain) {
        builder.addSearchDomain(domain);
        return this;
    }

    public MIVpnBuilder allowFamily(int family) {
        builder.allowFamily(family);
        return this;
    }

    /**
     * Under isMTD no allowed application is recorded, so the builder's own per-app handling
     * applies without this list.
     */
    public MIVpnBuilder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!isMTD) {
            builder.addAllowedApplication(packageName);
        }
        return this;
    }

    public MIVpnBuilder addDisallowedApplication(String packageName, boolean isSplitRoute) throws PackageManager.NameNotFoundException {
        // Disallowed applications follow the split-route rule, so under isMTD an app is excluded
        // only when isSplitRoute is true.
        if (isSplitRoute || !isMTD) {
            builder.addDisallowedApplication(packageName);
        }
        return this;
    }

    public MIVpnBuilder allowBypass() {
        builder.allowBypass();
        return this;
    }

    public MIVpnBuilder setBlocking(boolean blocking) {
        builder.setBlocking(blocking);
        return this;
    }

    public MIVpnBuilder setUnderlyingNetworks(Network[] networks) {
        builder.setUnderlyingNetworks(networks);
        return this;
    }

    public MIVpnBuilder setMetered(boolean isMetered) {
        builder.setMetered(isMetered);
        return this;
    }

    /**
     * Returns whatever the wrapped builder's establish returns. Routes and DNS servers skipped
     * above are absent from the resulting interface.
     */
    public ParcelFileDescriptor establish() {
        return builder.establish();
    }
}
