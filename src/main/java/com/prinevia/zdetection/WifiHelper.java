/*
 * Static helpers that read the device's Wi-Fi and connectivity state from Android's WifiManager
 * and ConnectivityManager and turn DHCP integers into dotted addresses with intToIp. They also
 * keep per-BSSID trusted and alert-suppressed flags as JSON objects in the "networks"
 * SharedPreferences file. BSSID, gateway and encryption lookups chain together: the BSSID is read,
 * rewritten from the gateway when it ends in zero octets, then matched against scan results.
 * getHostName resolves names on a background thread and shares them through a static cache, so the
 * first call for a key returns "" and later calls read the stored answer. Most getters catch
 * exceptions and return placeholders such as "", "00:00", "Unknown" or -1.
 */
package com.prinevia.zdetection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.prinevia.zlog.ZLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiHelper {

    /**
     * Written by lookup threads and read by callers, hence the concurrent map. It is keyed by the
     * caller's cacheKey, not the IP. Entries are never removed in this class, so an empty result
     * stays stored just like a real name.
     */
    private static Map<String, String> hostNameCache = new ConcurrentHashMap<>();

    private static void logMessage(String message) {
        ZLog.i("WifiHelper: " + message);
    }

    /**
     * Sends the fixed request bytes to UDP port 137 of the host and returns the reply's characters
     * at offsets 57 to 72, trimmed. Failures in resolving the host or creating the socket are
     * thrown to the caller. Send and receive errors, including the 200 ms receive timeout, only
     * move on to the next of three attempts. A silent host therefore costs about 600 ms before
     * null is returned.
     */
    private static String queryNetbiosName(String userInput) throws SocketException, UnknownHostException {
        // build request packet (NetBIOS node status query)
        byte[] addrs = {-126, 40, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 32, 67, 75, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65,
                65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 0, 0, 33, 0, 1};

        InetAddress ipaddr = InetAddress.getByName(userInput);

        // now open the socket
        DatagramSocket s = new DatagramSocket();
        s.setSoTimeout(200);
        try {
            byte[] res = new byte[128];
            DatagramPacket packetRes = new DatagramPacket(res, res.length, ipaddr, 137);
            DatagramPacket packetSend = new DatagramPacket(addrs, addrs.length, ipaddr, 137);
            for (int c = 0; c < 3; c++) {
                try {
                    // send the packet and wait for response
                    s.send(packetSend);
                    s.receive(packetRes);
                    // make sure the response is valid
                    byte[] response = packetRes.getData();
                    // A reply shorter than 74 bytes cannot hold the field read below, so it is
                    // ignored and the next attempt is made.
                    if (response != null && packetRes.getLength() >= 74) {
                        // we know we got a valid response
                        return new String(response, "ASCII").substring(57, 73).trim();
                    }
                } catch (IOException e) {
                    // failed to read
                    continue;
                }
            }
            return null;
        } finally {
            s.close();
        }
    }

    public static String convertToSafeBSSID(String originalBSSID, String gatwayIP) {
        if (!TextUtils.isEmpty(originalBSSID) && originalBSSID.endsWith("00:00:00:00") && !TextUtils.isEmpty(gatwayIP)) {
            boolean replace = false;
            try {
                String[] bssidParts = TextUtils.split(originalBSSID, "[:]");
                String[] ipParts = TextUtils.split(gatwayIP, "[.]");

                if (bssidParts.length > 4 && ipParts.length >= 4) {
                    for (int i = 1; i <= 4; i++) {
                        if (bssidParts[bssidParts.length - i].equals("00")) {
                            //replace zeroes with the current gateway parts
                            bssidParts[bssidParts.length - i] = String.format("%02x", Integer.parseInt(ipParts[ipParts.length - i]));
                            replace = true;
                        }
                    }
                }
                if (replace) {
                    //convert back to the expected format with separators
                    return TextUtils.join(":", bssidParts);
                }
            } catch (Exception e) {
                ZLog.i("getSafeBSSID: exception occurred=" + e.getMessage());
            }
        }
        //defaults to the original bssid
        return originalBSSID;
    }

    /**
     * Returns 0 when Wi-Fi is connected, 1 when only mobile data is, and 2 otherwise; Wi-Fi is
     * checked first, so with both connected the result is 0.
     */
    public static int getConnectionStateType(Context mContext){

        final ConnectivityManager cManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifiInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        final NetworkInfo mobileInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if(wifiInfo != null && wifiInfo.isConnected()){
            return 0;
        }

        if(mobileInfo != null && mobileInfo.isConnected()){
            return 1;
        }
        return 2;
    }

    /**
     * The suffix check means the gateway is read only when a rewrite may happen. Any exception
     * yields "00:00", the same placeholder getConnectionBSSID gives without a WifiManager. "00:00"
     * lacks the zero suffix, so it is returned as is.
     */
    public static String getCurrentBSSID(Context mContext) {
        try {
            String currentBSSID = getConnectionBSSID(mContext);
            if (!TextUtils.isEmpty(currentBSSID) && currentBSSID.endsWith("00:00:00:00")) {
                currentBSSID = convertToSafeBSSID(currentBSSID, getCurrentGateway(mContext));
            }
            return currentBSSID;
        } catch (Exception e) {
        }
        return "00:00";
    }


    /**
     * Finds the current BSSID, compared after any rewrite by convertToSafeBSSID, among the latest
     * scan results and returns that entry's capabilities string. "Unknown" is returned when Wi-Fi
     * is off or not associated, no manager exists, no scan entry matches, or anything throws, such
     * as a null BSSID reaching equals.
     */
    public static String getCurrentEncryption(Context mContext) {
        try {
            if (isWifiEnabledAndConnected(mContext)) {
                String currentBSSID = WifiHelper.getCurrentBSSID(mContext);
                WifiManager wifiManager =  (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    return "Unknown";
                }
                List<ScanResult> scanResults = wifiManager.getScanResults();
                if (scanResults != null) {
                    for (ScanResult scanResult : scanResults) {
                        if (currentBSSID.equals(scanResult.BSSID)) {
                            return scanResult.capabilities;
                        }
                    }
                }
            }
        } catch (Exception e) {}
        return "Unknown";
    }

    public static String getCurrentGateway(Context context) {
        String gatewayIP = "";
        try {
            WifiManager wfm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wfm != null) {
                gatewayIP = intToIp(wfm.getDhcpInfo().gateway);
            }
        } catch (Exception e) { }
        return gatewayIP;
    }

    /**
     * Android returns the SSID in double quotes when it decodes as text, so the quotes are
     * stripped: "\"HomeNet\"" becomes "HomeNet". An empty SSID or the "<unknown ssid>" placeholder
     * goes to getFallbackSSID, which returns "". Any exception also gives "".
     */
    public static String getCurrentSSID(Context context) {
        try {
            WifiManager wfm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wfm != null) {
                String ssid = wfm.getConnectionInfo().getSSID();
                if (TextUtils.isEmpty(ssid)) {
                    return getFallbackSSID(context);
                }
                if (ssid.equalsIgnoreCase("<unknown ssid>")) {
                    return getFallbackSSID(context);
                }
                if (!TextUtils.isEmpty(ssid)) {
                    ssid = ssid.replace("\"", "");
                }
                logMessage("\tssid: " + ssid);
                return ssid;
            }
        } catch (Exception e) { }
        return "";
    }

    public static String getCurrentSubnet(Context context) {
        String subnet = "";
        try {
            // From API 23 the mask comes from the active network's link addresses, whatever
            // transport that network uses; older versions read the Wi-Fi DHCP netmask instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connManager != null) {
                    LinkProperties linkProperties = connManager.getLinkProperties(connManager.getActiveNetwork());
                    if (linkProperties != null) {
                        List<LinkAddress> links = linkProperties.getLinkAddresses();
                        for (LinkAddress address: links) {
                            if (address.getAddress().getAddress().length == 4 && address.getPrefixLength() != 0) {
                                // mask the IPV4
                                int shift = 32 - address.getPrefixLength();
                                long mask = 0xffffffffL & ~((1 << shift) - 1);
                                subnet = String.format("%d.%d.%d.%d",
                                        (mask&0xff000000L)>>24, (mask&0xff0000L)>>16,
                                        (mask&0xff00L)>>8, mask&0xffL);
                                break;
                            }
                        }
                    }
                }
            } else {
                WifiManager wfm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wfm != null) {
                    subnet = intToIp(wfm.getDhcpInfo().netmask);
                }
            }
        } catch (Exception e) {
        }
        return subnet;
    }

    /**
     * Returns the connected Wi-Fi frequency in MHz as WifiInfo reports it. It returns -1 when
     * Wi-Fi is not associated, the API level is below 21, or the lookup throws.
     */
    @SuppressLint("NewApi")
    public static int getCurrentWifiFrequency(Context context) {

        if (!WifiHelper.isWifiEnabledAndConnected(context)) {
            return -1;
        }

        int frequency = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                WifiManager wfm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                return wfm.getConnectionInfo().getFrequency();
            } catch (Exception e) {
                // ignore and fall back to -1
            }
        }

        // frequency is not available before API 21
        return frequency;
    }

    /**
     * Never blocks. A stored name for cacheKey is returned at once; otherwise a lookup thread
     * starts and "" is returned, so callers must call again later for the result. Null arguments
     * return "" with no lookup. Each call made before a thread finishes starts another thread.
     */
    public static String getHostName(final String ip, final String cacheKey) {

        if (ip == null || cacheKey == null) {
            return "";
        }

        if (WifiHelper.hostNameCache.containsKey(cacheKey)) {
            return WifiHelper.hostNameCache.get(cacheKey);
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                String hostName = "";
                try {
                    // The NetBIOS reply is tried first; reverse DNS runs only when that gives
                    // null, blank text or an exception.
                    hostName = WifiHelper.queryNetbiosName(ip);
                } catch (Exception ignored) {}

                try {
                    if (hostName == null || hostName.trim().equals("")) {
                        hostName = InetAddress.getByName(ip).getHostName();
                    }
                } catch (Exception ignored) {}

                // A null name is skipped before put, since ConcurrentHashMap rejects null values;
                // because nothing is stored, a later call for the same key starts a new lookup.
                if (hostName == null) {
                    return;
                }

                // Test to check if the IP is in the format XXX.XXX.XXX.XXX, X being numbers.
                Pattern pattern = Pattern
                        .compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
                Matcher matcher = pattern.matcher(hostName);

                // InetAddress.getHostName falls back to the textual address when no name is found.
                // An answer equal to the IP, or shaped like a dotted IPv4 address, is therefore
                // stored as "".
                if (hostName.equals(ip) || matcher.matches()) {
                    hostName = "";
                }
                WifiHelper.hostNameCache.put(cacheKey, hostName);
            }
        };
        thread.start();

        return "";
    }

    /**
     * Reads the JSON object stored under "suppressed" (default "{}") and returns this BSSID's
     * flag. A missing key makes getBoolean throw JSONException, which is logged and read as false,
     * as is stored text that does not parse.
     */
    public static boolean getNetworkSuppressedAlerts(Context context, String bssid) {
        boolean suppressed = false;
        SharedPreferences prefs = context.getSharedPreferences("networks", Context.MODE_PRIVATE);
        String suppressedList = prefs.getString("suppressed", "{}");
        try {
            JSONObject suppressedListJSON = new JSONObject(suppressedList);
            logMessage(suppressedListJSON.toString());
            suppressed = suppressedListJSON.getBoolean(bssid);
            logMessage("getNetworkSuppressedAlerts("+bssid+"): " + suppressedListJSON.getBoolean(bssid));
        } catch (JSONException e) {
            logMessage("getNetworkSuppressedAlerts("+bssid+"): false");
            logMessage("\tJSONException: " + e);
        }
        return suppressed;
    }

    /**
     * Same pattern over the "trusted" entry: a BSSID absent from the stored object, or stored text
     * that does not parse, reads as not trusted.
     */
    public static boolean getNetworkTrusted(Context context, String bssid) {
        boolean trusted = false;
        SharedPreferences prefs = context.getSharedPreferences("networks", Context.MODE_PRIVATE);
        String trustedList = prefs.getString("trusted", "{}");
        try {
            JSONObject trustedListJSON = new JSONObject(trustedList);
            logMessage(trustedListJSON.toString());
            trusted = trustedListJSON.getBoolean(bssid);
            logMessage("getNetworkTrusted("+bssid+"): " + trustedListJSON.getBoolean(bssid));
        } catch (JSONException e) {
            logMessage("getNetworkTrusted("+bssid+"): false");
            logMessage("\tJSONException: " + e);
        }
        return trusted;
    }

    public static String getOwnIP(Context context) {
        String ip = "";
        WifiManager wfm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wfm != null) {
            ip = intToIp(wfm.getConnectionInfo().getIpAddress());
        }
        return ip;
    }

    @SuppressLint("DefaultLocale")
    public static String intToIp(int i) {
        return (i & 0xFF ) + "." + ((i >> 8 ) & 0xFF) + "." + ((i >> 16 ) & 0xFF) + "." + ( i >> 24 & 0xFF );
    }

    // Checks network connectivity.
    public static boolean isWifiConnected(Context context) {
        // Checks the system's active network, so it is false while another transport is active
        // even if Wi-Fi is associated; isWifiEnabledAndConnected asks WifiManager instead.
        NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager =  (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    public static boolean isWifiEnabledAndConnected(Context context) {
        WifiManager wifiManager =  (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // WifiInfo reports a network id of -1 when no network is current, so the result is
            // true only when Wi-Fi is on and associated.
            if (wifiInfo != null && wifiInfo.getNetworkId() != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Read-modify-write of the "suppressed" JSON: true stores the BSSID with value true, false
     * removes the key. So false is never stored, and absence means not suppressed. Stored text
     * that does not parse is logged and nothing is written; apply saves without waiting for the
     * disk.
     */
    public static void setNetworkSuppressAlerts(Context context, String bssid, boolean suppress) {
        logMessage("setNetworkSuppressAlerts("+bssid+"): " + suppress);
        SharedPreferences prefs = context.getSharedPreferences("networks", Context.MODE_PRIVATE);
        String suppressedList = prefs.getString("suppressed", "{}");
        try {
            JSONObject suppressedListJSON = new JSONObject(suppressedList);
            if (suppress) {
                suppressedListJSON.put(bssid, true);
            } else {
                if (suppressedListJSON.has(bssid)) {
                    suppressedListJSON.remove(bssid);
                }
            }
            logMessage(suppressedListJSON.toString());
            prefs.edit().putString("suppressed", suppressedListJSON.toString()).apply();
        } catch (JSONException e) {
            logMessage("\tJSONException: " + e);
        }
    }

    /**
     * Same update as setNetworkSuppressAlerts but on the "trusted" entry, which getNetworkTrusted
     * reads back.
     */
    public static void setNetworkTrusted(Context context, String bssid, boolean trust) {
        logMessage("setNetworkTrusted("+bssid+"): " + trust);
        SharedPreferences prefs = context.getSharedPreferences("networks", Context.MODE_PRIVATE);
        String trustList = prefs.getString("trusted", "{}");
        try {
            JSONObject trustListJSON = new JSONObject(trustList);
            if (trust) {
                trustListJSON.put(bssid, true);
            } else {
                if (trustListJSON.has(bssid)) {
                    trustListJSON.remove(bssid);
                }
            }
            logMessage(trustListJSON.toString());
            prefs.edit().putString("trusted", trustListJSON.toString()).apply();
        } catch (JSONException e) {
            logMessage("\tJSONException: " + e);
        }
    }

    /**
     * Returns the raw BSSID from the connection info, which can be null when not associated;
     * "00:00" is returned when there is no manager or the lookup throws.
     */
    private static String getConnectionBSSID(Context context) {
        try {
            WifiManager wfm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wfm != null) {
                return wfm.getConnectionInfo().getBSSID();
            }
        } catch (Exception e) {}
        return "00:00";
    }

    private static String getFallbackSSID(Context context) {
        return "";
    }
}
