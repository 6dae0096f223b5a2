/*
 * Scans a list of URLs on a background thread and sorts them into clean and phishing lists
 * delivered to a UrlScanResultIF callback on the main thread. For each URL, doInBackground opens a
 * PhishingApi and runScan optionally follows redirects, rejects the URL if any redirect hop is on
 * the local blacklist, and otherwise passes the final URL to classifyUrl. classifyUrl applies
 * whitelists, blacklist, safe-browsing and classifier checks chosen by statistics flags, and may
 * queue the URL for a batched HTTPS lookup in searchRemote, whose positives become phishing and
 * the rest clean. Result lists and error are instance fields filled during the run and read by
 * onPostExecute, which reports onError instead of the lists whenever error was set.
 */
package com.prinevia.siteinsight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ZThreatReporter;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.internal.DetectionLoginManager;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This API provides a way to scan URLs for malicious behaviour including:
 * <ul>
 *     <li>URL Reputation (local databases and remote lookup)</li>
 *     <li>Malicious Indicators (local classifier)</li>
 *     <li>URL Redirection (redirect chain checks)</li>
 * </ul>
 */
public class UrlScanTask extends AsyncTask<Void, Void, Void> {

    /**
     * The callback that is used to notify about the task's results.
     */
    private UrlScanResultIF callback;

    /**
     * List of URLs to scan, as well as their final resolved URLs (for redirects)
     */
    private List<UrlEntry> entries = new ArrayList<>();

    /**
     * Collection of URLs that ended up as clean, non-phishy.
     */
    private List<String> clean = new ArrayList<>();

    /**
     * Collection of URLs that ended up classified as phishy.
     */
    private List<String> phishing = new ArrayList<>();

    /**
     * Collection of URLs that are pending approval from the Online API.
     */
    private List<String> pendingRemote = new ArrayList<>();

    /**
     * Errors encountered during scan.
     */
    private Exception error = null;

    /**
     * The timeout for the web server.
     */
    private static final long timeoutMillis = TimeUnit.MINUTES.toMillis(5);

    /**
     * Enable or disable if the scan should be following any redirects.
     */
    private boolean followRedirects = true;

    /**
     * When true, runScan passes every URL in phishing to ZThreatReporter after all checks,
     * including remote ones, are finished.
     */
    private boolean reportThreats;

    public UrlScanTask(List<String> urls, UrlScanResultIF callback, boolean reportThreats) {
        super();
        for (String s : urls) {
            if (!TextUtils.isEmpty(s)) {
                // Remove trailing slash
                if (s.endsWith("/"))
                    s = s.substring(0, s.length() - 1);

                entries.add(new UrlEntry(s));
            }
        }
        this.callback = callback;
        this.reportThreats = reportThreats;
    }

    private static void log(String message) {
        ZLog.i("SiteInsiteUrlScan: " + message);
    }

    /**
     * Creates a new ZThreatReporter for each reported URL.
     */
    private void reportMaliciousUrl(String url) {
        log("notifyClickedThroughThreat");
        ZThreatReporter mZThreatReporter = new ZThreatReporter();
        mZThreatReporter.maliciousUrlVisited(url);
    }

    /**
     * url is the input as stored by the constructor; resolvedUrl is set by resolveRedirects or
     * runScan; redirectChain stays null until the first redirect is followed. equals and hashCode
     * use only url, and equals also accepts a plain String.
     */
    private static class UrlEntry {
        final String url;
        String resolvedUrl;

        List<String> redirectChain;

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof UrlEntry)
                return url.equals(((UrlEntry)obj).url);
            else if (obj instanceof String)
                return url.equals(obj);
            return false;
        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }

        private UrlEntry(String url) {
            this.url = url;
        }
    }

    private JSONArray toJsonArray(List<String> list) {
        JSONArray out = new JSONArray();
        for (int x = 0 ; x < list.size() ; x++) {
            out.put(list.get(x));
        }
        return out;
    }

    /**
     * Search on the remote server the list of URLs provided
     * @param urls - list of URLs to search
     * @return - returns a list of the URLs that failed the scan (e.g. malicious)
     */
    public List<String> searchRemote(List<String> urls) {
        // Returns an empty list without any network traffic when the remote inspection flag is
        // off; the auth token is fetched once and reused for every batch.
        log("searchRemoteDB(): " + ZDetectionUrls.getUrl("STAT_SITEINSIGHT_URL"));
        List<String> output = new ArrayList<>();

        boolean disabled = !ZipsStatistics.getBooleanStat("STAT_PHISHING_REMOTE_INSPECTION", false);
        if (disabled) {
            log("\tRemote lookups disabled.");
            return output;
        }
        long startTime = System.currentTimeMillis();
        String token = DetectionLoginManager.getInstance().getAuthToken(ZDetectionInternal.getAppContext());

        String apiUrl = ZDetectionUrls.getUrl("STAT_SITEINSIGHT_URL");
        // Each batch of up to ten URLs becomes one POST with body {"urls":[...]}; a failed batch
        // does not stop the later ones.
        List<List<String>> parts = partition(urls);
        log("\tBatched " + entries.size() + " into: " + parts.size() + " chunks.");

        int partCount = 0;
        for (List<String> part : parts) {
            partCount += 1;
            log("\tBatch: " + partCount);
            if (part.size() > 0) {
                JSONArray jpart = toJsonArray(part);
                HttpsURLConnection conn = null;
                try {
                    PinnedCertStore pinnedCertStore = PinnedCertStore.getInstance();

                    conn = (HttpsURLConnection) new URL(apiUrl).openConnection();

                    // Use the socket factory of the pinned certificate store
                    final SSLSocketFactory sslSocketFactory = pinnedCertStore.getContext().getSocketFactory();
                    // TLS connections use the socket factory from PinnedCertStore's context rather
                    // than the platform default.
                    conn.setSSLSocketFactory(sslSocketFactory);

                    // Five minutes is 300000 milliseconds, which fits the int that the timeout
                    // setters take.
                    conn.setReadTimeout((int) timeoutMillis);
                    conn.setConnectTimeout((int) timeoutMillis);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Authorization", "Token " + token);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, StandardCharsets.UTF_8));

                    JSONObject obj = new JSONObject();
                    obj.put("urls", jpart);

                    writer.write(obj.toString());
                    writer.flush();
                    writer.close();
                    os.close();

                    conn.connect();

                    // Check HTTP response code
                    int responseCode = conn.getResponseCode();
                    if (responseCode == 200) {
                        // Get input stream from connection
                        InputStream inputStream = conn.getInputStream();

                        // Read the input stream into a String
                        byte[] data = new byte[4096];
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        int nRead;

                        // Reads until read returns zero or -1, collecting the whole response body
                        // before parsing it as JSON.
                        while ((nRead = inputStream.read(data)) > 0) {
                            buffer.write(data, 0, nRead);
                        }

                        JSONObject results = new JSONObject(new String(buffer.toByteArray()));
                        // The response is expected to be a JSON object mapping each submitted URL
                        // to a boolean; only URLs mapped to true are returned, and a missing or
                        // non-boolean entry is logged and treated as not flagged.
                        for (String crit : part) {
                            try {
                                if (results.getBoolean(crit)) {
                                    log("\t\t" + crit + ":true");
                                    output.add(crit);
                                }
                            } catch (JSONException e) {
                                log("\tException:" + e);
                                log("\tResult:" + results.toString());
                            }
                        }
                    } else {
                        // Exception - server did not return 200
                        throw new Exception("Invalid server response code - " + responseCode);
                    }
                } catch (Exception e) {
                    // some exception occurred
                    error = e;
                    // The exception is stored in error, so onPostExecute will call onError even
                    // though positives from other batches are still returned and added to
                    // phishing.
                    log("Exception in URL scan: " + e);
                    log("Calling the onError(" + e + ")");
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            } else {
                // Nothing to send to server in this batch
                log("\tNo urls to send to server in this batch.");
            }
        }
        long endTime = System.currentTimeMillis();
        long seconds = TimeUnit.MILLISECONDS.toSeconds(endTime - startTime);
        log("\tRemote took: " + seconds + " seconds");
        return output;
    }

    /**
     * Split the list of URLs into paged sets (in order to batch)
     * @param urls - url
     * @return - returns a parted batch
     */
    private List<List<String>> partition(List<String> urls) {
        // Splits into consecutive chunks of ten in input order: 23 URLs give [0,10), [10,20),
        // [20,23); 20 give exactly two chunks; an empty list gives none.
        List<List<String>> output = new ArrayList<>();
        int step = 10;
        int startIndex = 0;
        int endIndex = 0;
        int totalSize = urls.size();
        while (endIndex < totalSize) {
            endIndex = startIndex + step;
            List<String> partisan = new ArrayList<>(urls.subList(startIndex, Math.min(totalSize, endIndex)));
            output.add(partisan);
            startIndex = endIndex;
        }
        return output;
    }

    /**
     * Step 0 increments the URL counter; any other step increments a name built from the number,
     * such as "STAT_PHISHING_STATS_STEP_3". classifyUrl and runScan use 2 for whitelisted, 3 for
     * blacklisted, 4 for a safe-browsing hit, 5 for a classifier hit, 6 for queued remote and 7
     * for a remote positive.
     */
    private void recordStat(int step) {
        if (step == 0) {
            ZipsStatistics.incStat("STAT_PHISHING_STATS_URLS", 1);
        } else {
            String stat = "STAT_PHISHING_STATS_STEP_" + step;
            ZipsStatistics.incStat(stat, 1);
        }
    }

    /**
     * Follows redirects by hand, making at most five requests with three-second timeouts; a URL
     * that is not valid for java.net.URL, or any connection failure, throws to runScan, which
     * falls back to the original URL and keeps any chain gathered so far.
     */
    private void resolveRedirects(UrlEntry uEntry) throws IOException {
        // Check for redirects

        URL url = new URL(uEntry.url);
        HttpURLConnection con = null;

        int redirectCount = 0;

        while (redirectCount < 5) {
            con = (HttpURLConnection) url.openConnection();
            try {
                con.setConnectTimeout(3000);
                con.setReadTimeout(3000);
                con.setInstanceFollowRedirects(false);
                con.connect();

                int resCode = con.getResponseCode();
                final String location = con.getHeaderField("Location");

                log("original:" + url + " redirectCount:" + redirectCount + " response:" + resCode + " location:" + location);

                // Only codes 301 to 399 with a Location header count as redirects; the location is
                // resolved against the current URL, so relative targets work. For a→b→c→200 the
                // chain is [b, c] and resolvedUrl becomes c.
                if (resCode > 300 && resCode < 400 && location != null) {
                    if (uEntry.redirectChain == null) {
                        uEntry.redirectChain = new ArrayList<>();
                    }
                    url = new URL(url, location);
                    uEntry.redirectChain.add(url.toString());
                } else {
                    // Any other response ends the walk with the connection's URL; if five
                    // redirects are followed, the last Location is kept without being requested.
                    url = con.getURL();
                    break;
                }
            } finally {
                con.disconnect();
            }

            redirectCount += 1;
        }

        if (url != null) {
            uEntry.resolvedUrl = url.toString();
        } else {
            uEntry.resolvedUrl = uEntry.url;
        }
    }

    /**
     * Returns one Boolean per input URL in the same order; true comes only from the local
     * blacklist, and both whitelist checks take precedence over it.
     */
    private List<Boolean> classifyLocally(com.prinevia.siteinsight.PhishingApi phishApi, List<String> redirectUrls) {
        List<Boolean> output = new ArrayList<>();

        for (String redirectUrl : redirectUrls) {
            redirectUrl = redirectUrl.trim();
            URI uri = null;
            try {
                uri = URI.create(redirectUrl);
            } catch (IllegalArgumentException e) {
                log("\t can't parse " + redirectUrl);
            }
            if (uri != null && uri.getHost() != null) {
                Context context = ZDetectionInternal.getAppContext();
                // The user whitelist in shared preferences is matched by exact host; if the URL
                // cannot be parsed this step is skipped, but the PhishingApi checks still run.
                SharedPreferences sharedPreferences = context.getSharedPreferences("zvpn_whitelist", Context.MODE_PRIVATE); // private
                Set<String> whiteList = sharedPreferences.getStringSet("whitelist", null);
                if (whiteList != null) {
                    String host = uri.getHost();
                    if (whiteList.contains(host)) {
                        log("\t redirect url " + redirectUrl + " found as clean with local user whitelist");
                        output.add(false);
                        continue;
                    }
                }
            }

            if (phishApi.checkWhitelisted(redirectUrl)) {
                log("\t url " + redirectUrl + " found as clean with local whitelist");
                output.add(false);
                continue;
            }

            // Check redirect URL against local blacklist db
            if (phishApi.checkBlacklisted(redirectUrl)) {
                log("\t url " + redirectUrl + " found as phishing with local blacklist");
                output.add(true);
                continue;
            }

            output.add(false);
        }
        return output;
    }

    /**
     * Every path adds the URL to exactly one of clean, phishing or pendingRemote. The checks run
     * in this order: user whitelist, PhishingApi whitelist, blacklist, then the classifier and
     * remote branches chosen by the four flags.
     */
    private void classifyUrl(com.prinevia.siteinsight.PhishingApi phishApi, String resolvedUrl) {
        boolean classifier = ZipsStatistics.getBooleanStat("STAT_PHISHING_CLASSIFIER_ENABLED", false);
        boolean remoteInspection = ZipsStatistics.getBooleanStat("STAT_PHISHING_REMOTE_INSPECTION", false);
        boolean zVpnIsRunning = com.prinevia.zdetection.service.ZVpnService.IsRunning;
        boolean localClassifierDetection = ZipsStatistics.getBooleanStat("STAT_PHISHING_LOCAL_CLASSIFIER_DETECTION", false);

        resolvedUrl = resolvedUrl.trim();
        URI uri = null;
        try {
            uri = URI.create(resolvedUrl);
        } catch (IllegalArgumentException e) {
            log("\t can't parse " + resolvedUrl);
        }
        if (uri != null && uri.getHost() != null) {
            Context context = ZDetectionInternal.getAppContext();
            SharedPreferences sharedPreferences = context.getSharedPreferences("zvpn_whitelist", Context.MODE_PRIVATE); // private
            Set<String> whiteList = sharedPreferences.getStringSet("whitelist", null);
            if (whiteList != null) {
                String host = uri.getHost();
                if (whiteList.contains(host)) {
                    log("\t url " + resolvedUrl + " found as clean with local user whitelist");
                    clean.add(resolvedUrl);
                    // record stats
                    recordStat(2);
                    return;
                }
            }
        }
        if (phishApi.checkWhitelisted(resolvedUrl)) {
            log("\t url " + resolvedUrl + " found as clean with local whitelist");
            clean.add(resolvedUrl);
            // record stats
            recordStat(2);
            return;
        }

        // Check url against local blacklist db
        if (phishApi.checkBlacklisted(resolvedUrl)) {
            log("\t url " + resolvedUrl + " found as phishing with local blacklist");
            phishing.add(resolvedUrl);
            // record stats
            recordStat(3);
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Phishing Code3 - " + resolvedUrl);
            return;
        }

        // Without loaded databases the URL is declared clean unless remote inspection can still
        // judge it, in which case the later branches run.
        if (!phishApi.allDatabasesLoaded()) {
            log("Phishing Error! Not all databases loaded - Not running classifier checks");
            if (!remoteInspection) {
                clean.add(resolvedUrl);
                return;
            }
        }

        // Local classifier detection without remote inspection decides the URL here, with no
        // safe-browsing step.
        if (localClassifierDetection && !remoteInspection) {
            if (phishApi.checkLocalPhish(resolvedUrl)) {
                phishing.add(resolvedUrl);
                // record stats
                recordStat(5);
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Phishing Code5 LocalClassifierDetection - " + resolvedUrl);
            } else {
                clean.add(resolvedUrl);
            }
            return;
        }

        // With remote inspection on and the VPN service not running, the URL goes straight to the
        // remote queue, skipping safe-browsing and classifier checks.
        if (remoteInspection && !zVpnIsRunning) {
            pendingRemote.add(resolvedUrl);
            // record stats
            recordStat(6);
            return;
        }

        if (!classifier && !remoteInspection) {
            clean.add(resolvedUrl);
            return;
        }

        // Run through 4-byte checks
        if (!phishApi.checkSafebrowsing(resolvedUrl)) {
            if (remoteInspection && classifier && phishApi.checkLocalPhish(resolvedUrl)) {
                // record stats
                recordStat(5);
            } else {
                log("\t url " + resolvedUrl + " found as clean with 4byte safe browsing " + (classifier ? "and classifier" : ""));
                clean.add(resolvedUrl);
                return;
            }
        } else {
            // record stats
            recordStat(4);
            // With only the local classifier enabled, a classifier hit is reported as phishing
            if (classifier && !remoteInspection) {
                if (phishApi.checkLocalPhish(resolvedUrl)) {
                    phishing.add(resolvedUrl);
                    // record stats
                    recordStat(5);
                    ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Phishing Code4+5 - " + resolvedUrl);
                    return;
                } // otherwise fall through to the remote check
            }
        }

        // Check final remote db
        if (remoteInspection) {
            pendingRemote.add(resolvedUrl);
            // record stats
            recordStat(6);
        } else {
            clean.add(resolvedUrl);
        }
    }

    /**
     * This is a convenience method for running the scan. (Note this is blocking)
     * @param phishApi - the phishing API used for the local checks
     * @return - returns the phishing items
     */
    public List<String> runScan(com.prinevia.siteinsight.PhishingApi phishApi) {
        // These flags are only logged here; classifyUrl reads them again for each URL.
        boolean classifier = ZipsStatistics.getBooleanStat("STAT_PHISHING_CLASSIFIER_ENABLED", false);
        boolean remoteInspection = ZipsStatistics.getBooleanStat("STAT_PHISHING_REMOTE_INSPECTION", false);

        log("\tClassifier: " + classifier);
        log("\tRemote Inspection: " + remoteInspection);

        // Run through each entry
        for (UrlEntry uEntry : entries) {
            if (followRedirects) {
                try {
                    resolveRedirects(uEntry);
                } catch (Exception e) {
                    // Resolved errored out
                    String logline = uEntry.url;
                    uEntry.resolvedUrl = uEntry.url;
                }

                // The chain may be partial if resolveRedirects threw after following some hops.
                List<String> redirectUrls = uEntry.redirectChain;

                // Check the urls of the redirect chain, if any
                if (redirectUrls != null) {
                    List<Boolean> redirectUrlStatuses = classifyLocally(phishApi, redirectUrls);
                    int index = redirectUrlStatuses.indexOf(true);
                    // A blacklisted hop anywhere in the chain marks the final URL as phishing and
                    // skips classifyUrl for this entry.
                    if (index >= 0) {
                        log("Found blacklisted url in redirect chain -- "
                                + uEntry.redirectChain.get(index));
                        phishing.add(uEntry.resolvedUrl);

                        // record stats
                        recordStat(3);
                        ZDetectionInternal.logEvent(ZLogLevel.DEBUG,  "Phishing Code3 Redirect - "
                                + uEntry + " :: "
                                + uEntry.redirectChain.get(index));
                        continue;
                    }

                }
            } else {
                uEntry.resolvedUrl = uEntry.url;
            }

            // Check to see if its whitelisted or not
            classifyUrl(phishApi, uEntry.resolvedUrl);
        }

        // Manage the pending remote urls before reporting - this will batch everything up and send in paged
        // amount upto server
        if (!pendingRemote.isEmpty()) {
            // Positives move to phishing; removeAll drops every copy of them from the queue, and
            // whatever remains, including URLs from failed batches, is added to clean.
            List<String> positives = searchRemote(pendingRemote);
            phishing.addAll(positives);
            for (String url : positives) {
                log("\t url " + url + " found as phishy with remote server lookup");
                // record stats
                recordStat(7);
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Phishing Code7 - " + url);
            }
            pendingRemote.removeAll(positives);
            clean.addAll(pendingRemote);
            pendingRemote.clear();
        }

        log("\tFlagged: " + phishing.size());
        if (reportThreats) {
            for (String url : phishing) {
                reportMaliciousUrl(url);
            }
        }
        // Returns the phishing field itself, so the caller sees the same list that onPostExecute
        // later passes to the callback.
        return phishing;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        log("doInBackground(): Checking " + entries.size() + " URLS.");
        com.prinevia.siteinsight.PhishingApi phishApi = new com.prinevia.siteinsight.PhishingApi();
        // Native resources are opened from the app's files directory and closed in the finally
        // block, whether runScan returns or throws.
        phishApi.openNativeResources(ZDetectionInternal.getAppContext().getFilesDir().getAbsolutePath());
        try {
            runScan(phishApi);
        } catch (Exception e) {
            // Exceptions from runScan are kept in error so that onPostExecute reports onError.
            error = e;
            return null;
        } finally {
            phishApi.closeNativeResources();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the main thread after doInBackground; a set error takes precedence, so partly
        // filled lists are not delivered, and a null callback receives nothing.
        if (callback != null) {
            if (error != null) {
                callback.onError(error);
            } else
                callback.onResult(clean, phishing);
        }
    }

    /**
     * Set/Reset if the scan should follow any redirects or not.
     * @param val - if must follow redirects
     */
    public void setFollowRedirects(boolean val) {
        // Read by runScan for each entry; when false, resolvedUrl is the input URL and no redirect
        // chain is checked.
        followRedirects = val;
    }
}
