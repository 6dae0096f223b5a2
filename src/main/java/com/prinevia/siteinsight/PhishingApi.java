/*
 * Checks URLs against local reputation data held by a native library, adding Java-side candidate
 * generation: each check hashes one or more variants of the URL with SHA-256 and passes the digest
 * bytes to a native whitelist, blacklist or safe-browsing lookup. The whitelist and blacklist
 * checks first look at plain-text sets read from ZipsStatistics, which are compared without
 * hashing. openNativeResources records in allDatabasesLoaded whether the native open succeeded,
 * and closeNativeResources releases the native side and clears that flag; UrlScanTask opens before
 * scanning and closes in a finally block. The static block asks Zcloud to load its library before
 * any native method is called.
 */
package com.prinevia.siteinsight;

import android.text.TextUtils;

import com.prinevia.zdetection.utils.Sha256;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;
import com.prinevia.zlog.ZLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class PhishingApi {

    private static final String TAG = "PhishingApi";
    private long jniPointer = 0;
    /**
     * Holds the result of the last openResources call; it is false until a successful open, is
     * reset by closeNativeResources, and keeps its old value if both load attempts in
     * openNativeResources throw.
     */
    private boolean allDatabasesLoaded;

    static {
        Zcloud.no_op_load(); // Make sure the zcloud library gets loaded
    }

    private static void info(String str) {
        ZLog.i(TAG + ": " + str);
    }

    private native boolean openResources(String appPath);
    /**
     * These three native lookups receive SHA-256 digests, never plain URLs; the Java overloads
     * below decide which strings get hashed.
     */
    private native boolean checkWhitelisted(byte[] dataToCheck);
    private native boolean checkBlacklisted(byte[] dataToCheck);
    private native boolean checkSafebrowsing(byte[] dataToCheck);
    public native boolean checkZPhish(String url, float threshold);
    private native boolean closeResources();

    public boolean allDatabasesLoaded() { return allDatabasesLoaded; }

    /**
     * Delegates to the Zips classifier on the raw URL, so it does not depend on the databases
     * opened through openResources.
     */
    public boolean checkLocalPhish(String url) {
        return Zips.runPhishingScan(url);
    }

    public boolean checkBlacklisted(String url) {
        // Inputs of zero or one character return false before any lookup.
        if (url.length() < 2) {
            info("checkBlacklisted too short " + url);
            return false;
        }

        // Don't use the sha256 on RT config safe/whitelisted - these are the full urls
        boolean enabledRTConfig = ZipsStatistics.getBooleanStat("STAT_ZPROTECT_CONFIG_ENABLED", false);
        // The real-time config set holds full URLs, so an exact string match is enough and wins
        // before any hashed lookup.
        if (enabledRTConfig) {
            Set<String> whitelisted = ZipsStatistics.getSetStat("STAT_ZPROTECT_PHISHING_BLACKLIST");
            if (whitelisted != null && whitelisted.contains(url)) {
                return true;
            }
        }

        if (checkBlacklisted(Sha256.sha256(url))) {
            info("checkBlacklisted match for " + url);
            return true;
        }

        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        } else {
            url = url + "/";
        }
        if (checkBlacklisted(Sha256.sha256(url))) {
            info("checkBlacklisted match for " + url);
            return true;
        }

        info("checkBlacklisted no match for " + url);
        return false;
    }

    public boolean checkSafebrowsing(String url) {
        URI uri;
        try {
            uri = URI.create(url).normalize();
        } catch (IllegalArgumentException e) {
            info("checkSafebrowsing can't parse " + url);
            return false;
        }
        // Without a host there are no candidates to build, so an unparseable or host-less URL
        // counts as no match rather than throwing.
        if (uri.getHost() == null) {
            info("checkSafebrowsing no host for " + url);
            return false;
        }

        List<String> hostParts = Arrays.asList(uri.getHost().split("\\."));
        List<String> hostSubdomains = new ArrayList<>();
        hostSubdomains.add(TextUtils.join(".", hostParts));

        // Need to include different levels of host subdomains as well, up to top 5 level domains
        int idx = hostParts.size() - 2;
        int domainsChecked = 1;
        while(idx > 0) {
            hostSubdomains.add(TextUtils.join(".", hostParts.subList(idx, hostParts.size())));
            idx -= 1;
            domainsChecked += 1;
            if (domainsChecked > 4)
                break;
        }

        // Need to include different levels of decreasing path directories as well
        List<String> pathParts = new ArrayList<>();
        String path = uri.getPath();
        if (path.equals("") || path.equals("/")) {
            path = "/";
        } else {
            List<String> pathDirs = Arrays.asList(path.substring(1).split("/"));
            int i = 1;
            // Adds up to three leading directory prefixes: "/1/2/3/4/5" gives "/1/", "/1/2/",
            // "/1/2/3/", then "/", the full path and the full path plus "/".
            while (i < Math.min(4, pathDirs.size())) {
                pathParts.add("/" + TextUtils.join("/", pathDirs.subList(0, i)) + "/");
                i++;
            }
            pathParts.add("/");
        }
        pathParts.add(path);
        if (!path.endsWith("/"))
            pathParts.add(path +"/");

        if (uri.getQuery() != null) {
            // Include the entire path with query string appended
            pathParts.add(path + "?" + uri.getQuery());
        }

        // Every host candidate is paired with every path candidate, so at most five hosts times
        // the path list are hashed, stopping at the first native hit.
        for (String host : hostSubdomains) {
            for (String pathPart : pathParts) {
                if (checkSafebrowsing(Sha256.sha256(host + pathPart))) {
                    info("checkSafebrowsing - match for " + url + " on " + host + pathPart);
                    return true;
                }
            }
        }

        info("checkSafebrowsing no match for " + url);
        return false;
    }

    public boolean checkWhitelisted(String url) {
        if (url.length() < 2) {
            info("checkWhitelisted too short " + url);
            return false;
        }

        // Only plain-http URLs get an exact full-URL lookup; every later step compares host
        // candidates alone, ignoring path and query.
        if (url.startsWith("http://")) {
            if (checkWhitelisted(Sha256.sha256(url))) {
                info("checkWhitelisted - match for " + url);
                return true;
            }
        }
        // A url that does not parse or has no host is not whitelisted, as in checkSafebrowsing.
        URI uri;
        try {
            uri = URI.create(url).normalize();
        } catch (IllegalArgumentException e) {
            info("checkWhitelisted can't parse " + url);
            return false;
        }
        if (uri.getHost() == null) {
            info("checkWhitelisted no host for " + url);
            return false;
        }

        List<String> hostSubdomains = new ArrayList<>();

        List<String> hostParts = Arrays.asList(uri.getHost().split("\\."));
        // Add the entire host
        hostSubdomains.add(TextUtils.join(".", hostParts));

        // Need to include different levels of domains, up to top 5 level domains
        int idx = hostParts.size() - 2;
        int domainsChecked = 1;
        while(idx > 0) {
            hostSubdomains.add(TextUtils.join(".", hostParts.subList(idx, hostParts.size())));
            idx -= 1;
            domainsChecked += 1;
            if (domainsChecked > 4)
                break;
        }

        // --- Check against the vendor's whitelisted domains ---
        Set<String> whitelisted = ZipsStatistics.getSetStat("STAT_PHISHING_PRINEVIA_WHITELIST_DOMAINS");
        if (whitelisted != null) {
            for (String crit : hostSubdomains) {
                if (whitelisted.contains(crit)) {
                    info("checkWhitelisted - match for examplecorp url");
                    return true;
                }
            }
        }

        // Don't use the sha256 on RT config safe/whitelisted - these are the full urls or domains
        boolean enabledRTConfig = ZipsStatistics.getBooleanStat("STAT_ZPROTECT_CONFIG_ENABLED", false);
        if (enabledRTConfig) {
            whitelisted = ZipsStatistics.getSetStat("STAT_ZPROTECT_PHISHING_WHITELIST");
            if (whitelisted != null) {
                for (String crit : hostSubdomains) {
                    if (whitelisted.contains(crit)) {
                        info("checkWhitelisted - match for zprotect config");
                        return true;
                    }
                }
            }
        }

        // --- Check local whitelist db ---
        for (String crit : hostSubdomains) {
            if (checkWhitelisted(Sha256.sha256(crit))) {
                info("checkWhitelisted - match for " + url + " on " + crit);
                return true;
            }
        }

        info("checkWhitelisted no match for " + url);
        return false;
    }

    public void closeNativeResources() {
        closeResources();
        allDatabasesLoaded = false;
    }

    /**
     * If the first native call throws UnsatisfiedLinkError, the library is loaded with
     * System.loadLibrary and the open is retried once; an error thrown by System.loadLibrary
     * itself is not caught here and reaches the caller.
     */
    public void openNativeResources(final String appPath) {
        try {
            allDatabasesLoaded = openResources(appPath);
        } catch (UnsatisfiedLinkError e) {
            // Try again with System.loadLibrary
            info("libzcloud.so load failed, trying to load...");
            System.loadLibrary("zcloud");

            try {
                allDatabasesLoaded = openResources(appPath);
            } catch (UnsatisfiedLinkError e2) {
                // Failure at this point - giving up.
                info("Can't manage to load libzcloud.so - giving up");
            }
        }
    }
}
