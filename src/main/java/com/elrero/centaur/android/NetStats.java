/*
 * Builds a plain-text network diagnostic report and finds which uid owns a socket. print walks the
 * interfaces that are up, getNetworks adds routes, DNS, capabilities and proxies from
 * ConnectivityManager, and getNetStats appends /proc/net/dev below API 29. getConnectionOwnerUid
 * asks ConnectivityManager from API 29, and otherwise scans /proc/net/tcp or udp and the matching
 * 6 table, with reverseBy reordering the decoded addresses. saveLogCat dumps logcat to a file, and
 * closeQuietly releases its process streams and the /proc readers.
 */
package com.elrero.centaur.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Build;
import android.system.OsConstants;

import com.elrero.common.MiLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Iterator;

public final class NetStats {
    private static final String TAG = "MINetStat";
    final private static String LIMITER = "\n ____________\n";

    private NetStats() {}

    /**
     * Returns whatever was appended before a failure; a SocketException from listing interfaces is
     * logged and also skips the networks and /proc/net/dev sections, since both calls sit in the
     * same try.
     */
    public static String print(Context ctx) {
        StringBuilder stat = new StringBuilder();
        stat.append("\n*** Network Stats ***");
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down are left out; each up one lists every bound address,
                // then its MTU and flags.
                if (intf.isUp()) {
                    stat.append(LIMITER + "Interface: " + intf.getDisplayName());
                    for (InterfaceAddress addr : intf.getInterfaceAddresses()) {
                        stat.append("\n       " + addr.getAddress().toString());
                    }
                    stat.append("\n  MTU: " + intf.getMTU());
                    stat.append("\n  is loopback: " + intf.isLoopback());
                    stat.append("\n  is virtual: " + intf.isVirtual());
                    stat.append("\n  is point-to-point: " + intf.isPointToPoint());
                }
            }
            getNetworks(ctx, stat);
            stat.append(getNetStats());
        } catch (SocketException e) {
            MiLog.e(TAG, "failed to enum net interfaces: " + e.getMessage());
        }

        return stat.toString();
    }

    /**
     * Appends to the caller's builder. Routes, DNS, capabilities and proxy are gathered in
     * separate builders across all networks and appended only after the loop, so each section
     * lists every network together instead of interleaving them.
     */
    public static void getNetworks(Context ctx, StringBuilder stat) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        StringBuilder routes = new StringBuilder();
        StringBuilder dns = new StringBuilder();
        StringBuilder networkCap = new StringBuilder();
        StringBuilder proxy = new StringBuilder();

        // getRestrictBackgroundStatus exists only from API 24 (N), so older releases omit this
        // line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stat.append(LIMITER + "Background Data Restrict: " + cm.getRestrictBackgroundStatus());
        }

        String ifName;
        routes.append(LIMITER + "Routes:");
        dns.append(LIMITER + "DNS:");
        proxy.append(LIMITER + "Proxy: ");

        for (Network network : cm.getAllNetworks()) {
            LinkProperties linkProperty = cm.getLinkProperties(network);
            // A network without LinkProperties contributes nothing to any section, not even
            // capabilities.
            if (linkProperty == null) {
                continue;
            }

            // Proxy
            if (linkProperty.getHttpProxy() != null) {
                ifName = linkProperty.getInterfaceName();
                proxy.append("\n   " + ifName + " " + linkProperty.getHttpProxy().toString());
            }

            // Routes
            Iterator<RouteInfo> itr = linkProperty.getRoutes().iterator();
            while (itr.hasNext()) {
                RouteInfo route = itr.next();
                ifName = linkProperty.getInterfaceName();
                routes.append("\n   " + ifName + " "
                        + (route.isDefaultRoute() ? "<default>" : "")
                        + " " + route.getDestination().toString()
                        + " -> " + route.getGateway());
            }

            // DNS servers
            ifName = linkProperty.getInterfaceName();
            // A domains line is written for every network, empty when getDomains returns null,
            // followed by one line per DNS server tagged with the interface name.
            dns.append("\n  domains: " +
                    (linkProperty.getDomains() != null ? linkProperty.getDomains() : ""));
            Iterator<InetAddress> itr2 = linkProperty.getDnsServers().iterator();
            while (itr2.hasNext()) {
                InetAddress inetAddr = itr2.next();
                dns.append("\n   " + inetAddr.toString().toString() + " " + ifName);
            }

            // Network capabilities
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            // Missing capabilities skip only this section; routes and DNS for this network were
            // already appended.
            if (networkCapabilities == null) {
                continue;
            }
            networkCap.append(LIMITER + "Network Capabilities: " +
                    linkProperty.getInterfaceName());
            networkCap.append("\n   Downstream Kbps:" + networkCapabilities
                    .getLinkDownstreamBandwidthKbps());
            networkCap.append("\n   Upstream Kbps:" + networkCapabilities
                    .getLinkUpstreamBandwidthKbps());

            networkCap.append("\n capabilities: ");
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                networkCap.append("Internet ");
            }
            // Metered and Restricted are reported when NOT_METERED or NOT_RESTRICTED is absent, so
            // a network lacking both capabilities prints both words.
            if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            ) {
                networkCap.append("Metered ");
            }
            if (!networkCapabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)) {
                networkCap.append("Restricted ");
            }
            networkCap.append("\n transport: ");
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                networkCap.append("Vpn ");
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                networkCap.append("Cell ");
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                networkCap.append("Bluetooth ");
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                networkCap.append("Ethernet ");
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                networkCap.append("Wifi ");
            }
        }

        stat.append(routes);
        stat.append(dns);
        stat.append(networkCap);
        stat.append(proxy);
    }

    /**
     * Returns an empty string from API 29 up and when the file cannot be read; otherwise a header
     * and every /proc/net/dev row except those containing rmnet_ or dummy anywhere in the line.
     */
    public static String getNetStats () {
        String stats = "";
        try {
            if (Build.VERSION.SDK_INT >= 29) // API 29 and above
                return stats;
            StringBuilder sb = new StringBuilder();
            File f = new File("/proc/net/dev");
            FileInputStream fis = new FileInputStream(f);

            String line = null;

            BufferedReader buf=new BufferedReader(new InputStreamReader(fis,
                    Charset.defaultCharset()));

            sb.append(LIMITER + "/proc/net/dev");
            while ((line = buf.readLine()) != null) {
                if (line.contains("rmnet_") || line.contains("dummy"))
                    continue;
                sb.append("\n"+line);
            }
            buf.close();
            stats = sb.toString();
        } catch (IOException e) {
            MiLog.i(TAG, "failed to read /proc/net/dev" + e.getMessage());
        }
        return stats;
    }

    /**
     * Reverses data in place within consecutive groups of reverse bytes and returns the same
     * array; a reverse of zero or less reverses the whole array, and a short last group is
     * reversed on its own. With 8 bytes and reverse 4, mid is 7/4 = 1, so groups 0..3 and 4..7 are
     * each reversed, turning 01 00 00 7F into 7F 00 00 01.
     */
    private static byte[] reverseBy(byte[] data, int reverse) {
        if (data == null || data.length == 0) {
            return data;
        }

        int n = data.length - 1;
        if (reverse <= 0) {
            reverse = data.length;
        }

        int mid = n / reverse;
        for (int i = 0; i <= mid; i++) {
            int j = i * reverse;
            int k = (i + 1) * reverse;
            // k starts at the group's last index, clamped to the array end, and the two indices
            // meet in the middle; a one-byte group is left untouched.
            for (k = Math.min(k, data.length) - 1; k > j; ++j, --k) {
                byte c = data[k];
                data[k] = data[j];
                data[j] = c;
            }
        }

        return data;
    }

    /**
     * Below API 29, returns the matching uid, or -1 when no row matches or either table cannot be
     * opened or read; any protocol other than TCP or UDP gives -1 on every release.
     */
    public static int getConnectionOwnerUid(int protocol,
                                     InetSocketAddress local,
                                     InetSocketAddress remote
    ) {
        if (protocol != OsConstants.IPPROTO_TCP && protocol != OsConstants.IPPROTO_UDP) {
            return -1;
        }

        // The platform call gets both endpoints; the /proc fallback below compares only the local
        // address and port.
        if (Build.VERSION.SDK_INT >= 29) {
            ConnectivityManager cm = GlobalState.getContext()
                    .getSystemService(ConnectivityManager.class);
            return cm.getConnectionOwnerUid(protocol, local, remote);
        } else {
            // The IPv6 table has the same name with 6 appended, and both files must open before
            // any row is scanned.
            String fname = (protocol == OsConstants.IPPROTO_TCP ?
                    "/proc/net/tcp" : "/proc/net/udp");
            int uid = -1;
            FileInputStream fis = null;
            FileInputStream fis6 = null;
            try {
                String line = null;

                File f = new File(fname);
                File f6 = new File(fname + "6");
                fis = new FileInputStream(f);
                fis6 = new FileInputStream(f6);

                BufferedReader buf = new BufferedReader(new InputStreamReader(
                        fis, Charset.defaultCharset()));
                BufferedReader buf6 = new BufferedReader(new InputStreamReader(
                        fis6, Charset.defaultCharset()));

                // skip header lines
                buf.readLine();
                buf6.readLine();
                // IPv4 table first, then the IPv6 one
                while ((line = buf.readLine()) != null || (line = buf6.readLine()) != null) {
                    // IPv4 rows are read until that reader is exhausted, then IPv6 rows. Splitting
                    // on colons and blank runs turns a row like '   0: 0100007F:0035 ...' into an
                    // empty token, the slot number, another empty token, then the local address
                    // (3) and port (4), with the uid at 13; shorter rows are skipped.
                    String[] tokens = line.split(":|\\s+");
                    if (tokens.length > 13) {
                        // The hex address is decoded and each 4-byte word reversed, giving 4 bytes
                        // for IPv4 rows and 16 for IPv6; the port is hex, so 0035 is 53, while the
                        // uid is decimal.
                        InetAddress addr = InetAddress.getByAddress(reverseBy(
                                HexDump.hexStringToByteArray(tokens[3]), 4));
                        int port = Integer.parseInt(tokens[4], 16);
                        int lineUid = Integer.parseInt(tokens[13]);

                        // The first row whose local endpoint equals the given one ends the scan,
                        // so IPv4 rows win over IPv6.
                        if (local.getAddress().equals(addr)
                                && local.getPort() == port) {
                            uid = lineUid;

                            if (MiLog.isVerboseEnabled() && MiLog.logTraffic == MiLog.TV_ALL) {
                                MiLog.v(TAG, "---> Does match " + tokens[13]
                                        + " with  " + addr + ":" + port + "\n" + line);
                            }
                            break;
                        } else if (tokens == null && MiLog.isVerboseEnabled() && MiLog.logTraffic == MiLog.TV_ALL) {
                            MiLog.v(TAG, "---> Doesn't match with  " + addr + ":" + port);
                        }
                    }
                }
                buf.close();
                buf6.close();
            } catch (IOException e) {
                MiLog.i(TAG, "failed to read " + fname + " : " + e.getMessage());
            } finally {
                closeQuietly(fis);
                closeQuietly(fis6);
            }

            return uid;
        }
    }

    /**
     * Returns true once the whole dump is written to outFname, false on any IOException, including
     * a failed exec or an unopenable file. The -d flag makes logcat dump and exit, so readLine
     * reaches end of stream.
     */
    public static Boolean saveLogCat(String outFname, GlobalState gs) {
        Process process = null;
        try {
            String cmd = "logcat -d " + GlobalState.logcatParams;
            MiLog.v(TAG, "exec '" + cmd + "'");

            process = Runtime.getRuntime().exec(cmd);
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), Charset.defaultCharset()));

            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(outFname), Charset.defaultCharset()));
            try {
                String newLine = System.getProperty("line.separator");

                String strLine;
                while ((strLine = bufferedReader.readLine()) != null) {
                    out.append(strLine).append(newLine);
                }
            } finally {
                // Closed in finally so the output file is flushed and released even when reading
                // the process output fails.
                out.close();
            }
            return true;
        } catch (IOException e) {
            MiLog.e(TAG, e.getMessage());
            return false;
        } finally {
            if (process != null) {
                closeQuietly(process.getInputStream());
                closeQuietly(process.getErrorStream());
                closeQuietly(process.getOutputStream());
                process.destroy();
            }
        }
    }

    /**
     * Null-tolerant close that swallows IOException, so a failed close never replaces the caller's
     * result.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // ignore
        }
    }

}
