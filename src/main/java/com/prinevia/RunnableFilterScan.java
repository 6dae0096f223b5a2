/*
 * Runs one scan batch. Apps that are installed and due for a scan are sent as a JSON list to the
 * server in a pinned-certificate HTTPS POST, and the response decides how each one is scanned.
 * Apps the server lists as unknown get a ZblbScanRunnable and are dropped from the installed list;
 * the rest go through RunnableLocalScan with an inner listener that forwards only malware hits. If
 * the request fails or returns a non-200 status, the apps still in the installed list get
 * ZblbScanRunnable instead. Due files in external storage always get ZblbScanRunnable. The
 * caller's listener receives onBatchComplete on success, or onError for any exception that
 * escapes.
 */
package com.prinevia;

import android.net.TrafficStats;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.internal.DetectionLoginManager;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.Zips;
import com.prinevia.zlog.ZLog;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RunnableFilterScan implements Runnable {
    /**
     * Five minutes in milliseconds (300000), cast to int for both the connect timeout and the read
     * timeout.
     */
    private static final long TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5l);
    private ScanListener listener;
    private List<ScanFile> apps;
    private String serverUrl;
    /**
     * Kept as a field so run's finally block can disconnect it. It stays null when no request was
     * made.
     */
    private HttpsURLConnection connection = null;
    /**
     * Private and not changed in this class, so doFilterScan always adds the batch count.
     */
    private boolean countScans = true;
    /**
     * Listener handed to the local scans in handleResponse. Malware hits go to the outer listener,
     * while per-app errors and completions are dropped, so the caller only gets this runnable's
     * own onBatchComplete or onError.
     */
    private ScanListener innerListener = new ScanListener() {

        @Override
        public void onMalwareFound(MaliciousAppInfo malInfo) {
            logFilter("onRunnableMalware(): " + malInfo.packageName);
            listener.onMalwareFound(malInfo);
        }

        @Override
        public void onAppScanned(ScanFile scanFile) {

        }

        @Override
        public void onError(Exception e) {

        }

        @Override
        public void onBatchComplete(List<ScanFile> batchScanned) {

        }
    };

    /**
     * Any null entry in apps makes doFilterScan's first loop throw NullPointerException, which run
     * reports through onError.
     */
    RunnableFilterScan(String serverUrl, List<ScanFile> apps, ScanListener listener) {
        this.serverUrl = serverUrl;
        this.apps = apps;
        this.listener = listener;
    }

    /**
     * Linear search of the full batch; the first match wins, and null is returned when none
     * matches. TextUtils.equals treats two nulls as equal.
     */
    private ScanFile findAppByPackage(String packageName) {
        for (ScanFile app: apps) {
            if (TextUtils.equals(packageName, app.getPackageName())) {
                return app;
            }
        }
        return null;
    }

    private static void logFilter(String msg) {
        ZLog.i("RunnableFilterScan: " + msg);
    }

    @Override
    public void run() {
        try {
            // hashCode tags this instance's start and end log lines so the two can be paired.
            logFilter("FilterTime["+ hashCode() + "]: ");
            long startTime = System.currentTimeMillis();

            doFilterScan();
            // Every app in the batch gets a new scan time, even ones needsScan skipped, but only
            // when doFilterScan returns normally.
            for (ScanFile file : apps) {
                file.saveScanTime(ZDetectionInternal.getAppContext(), System.currentTimeMillis());
            }
            
            long endTime = System.currentTimeMillis();
            logFilter("FilterTime["+ hashCode() + "]: " + TimeUnit.MILLISECONDS.toSeconds(endTime-startTime) + " seconds");
            listener.onBatchComplete(apps);
        } catch (Exception e) {
            logFilter("Exception in server malware scan: " + e);
            logFilter("Calling the onError("+ e + ")");
            ZDetectionInternal.getDebugLogger().logScanEvent("Filter: exception=" + e);
            listener.onError(e);
        } finally {
            // Runs on both outcomes, so a connection opened in doFilterScan is released even when
            // the scan threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Keeps the non-null installed apps whose needsScan is true, in batch order. The list is new,
     * so handleResponse can remove entries from it without touching apps.
     */
    private List<ScanFile> collectInstalledFiles() {
        logFilter("\tgetInstalledFiles()");
        List<ScanFile> result = new ArrayList<>();
        for (int i = 0 ; i < apps.size() ; i++) {
            ScanFile file = apps.get(i);
            if (file != null && file.isInstalled()) {
                boolean needsScan = file.needsScan(ZDetectionInternal.getAppContext());
                if (needsScan) {
                    logFilter("\tAdded: " + file.getPackageName());
                    result.add(file);
                } else {
                    logFilter("\tNot needed: " + file.getPackageName());
                }
            }
        }
        return result;
    }

    /**
     * Each existing file becomes an object with package, md5_hash, signature and name. Files that
     * don't exist, or whose getters throw, are left out, so the array can be shorter than the
     * input.
     */
    private JSONArray buildAppJson(List<ScanFile> files) {
        logFilter("getAppJson()");
        JSONArray jsonArray = new JSONArray();
        for (int i = 0 ; i < files.size() ; i++) {
            ScanFile file = files.get(i);
            logFilter("\tAPK: " + file.getPackageName() + "," + file.getPath());
            try {
                if (file.exists()){
                    JSONObject jsonApk = new JSONObject();
                    jsonApk.put("package", file.getPackageName());
                    jsonApk.put("md5_hash", file.getHash());
                    jsonApk.put("signature", file.getSignature());
                    jsonApk.put("name", file.getLabel());
                    logFilter("\t" + jsonApk.toString());
                    jsonArray.put(jsonApk);
                } else {
                    logFilter("\tFile is not installed: " + file.getName());
                }
            } catch (Exception e) {
                logFilter("\tException: " + e);
            }
        }
        return jsonArray;
    }

    /**
     * Same filter as collectInstalledFiles, but it selects files in external storage. An app
     * matching both predicates goes through both paths.
     */
    private List<ScanFile> collectDownloadedFiles() {
        logFilter("\tgetDownloadedFiles()");
        List<ScanFile> result = new ArrayList<>();
        for (int i = 0 ; i < apps.size() ; i++) {
            ScanFile file = apps.get(i);
            if (file != null && file.isInExternalStorage()) {
                boolean needsScan = file.needsScan(ZDetectionInternal.getAppContext());
                if (needsScan) {
                    logFilter("\tAdded: " + file.getPackageName());
                    result.add(file);
                } else {
                    logFilter("\tNot needed: " + file.getPackageName());
                }
            }
        }
        return result;
    }

    /**
     * Reads the whole body into memory, decodes it with the platform default charset, then parses
     * it as a JSON object.
     */
    private void handleResponse(List<ScanFile> localScan) throws IOException, JSONException {
        InputStream inputStream = connection.getInputStream();
        byte[] buffer = new byte[4096];
        int count = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        do {
            count = inputStream.read(buffer);
            if (count > 0) {
                baos.write(buffer, 0, count);
            }
        } while (count > 0);
        inputStream.close();

        String response = new String(baos.toByteArray());
        logFilter("Response: " + response);

        JSONObject responseJson = new JSONObject(response);
        // Without an unknown key no app takes the ZBLB path here, and blank or unmatched names are
        // skipped.
        if (responseJson.has("unknown")) {
            JSONArray unknownArray = responseJson.getJSONArray("unknown");
            for (int i = 0 ; i < unknownArray.length() ; i++) {
                String packageName = unknownArray.getString(i);
                if (!TextUtils.isEmpty(packageName)) {
                    // Looks up the full batch rather than localScan, so an unknown app that was
                    // not sent still gets a ZBLB scan.
                    ScanFile unknownApp = findAppByPackage(packageName);
                    if (unknownApp != null) {
                        // localScan is the installed list from doFilterScan, so this removal also
                        // shrinks the list the HTTP-error fallback walks.
                        localScan.remove(unknownApp);
                        logFilter("\tRemoving " + unknownApp.getPackageName() + " from local scan list");
                        // Scan locally.
                        ZblbScanRunnable localRunnable = new ZblbScanRunnable(unknownApp).setCountScan(false);
                        localRunnable.run();
                    }
                }
            }
        }

        // Example: with installed [a, b, c] and unknown [b], b gets a ZBLB scan above, and a and c
        // get local scans here with counting off.
        for (ScanFile file : localScan) {
            if (file != null) {
                new RunnableLocalScan(file, innerListener).setCountScanned(false).run();
            }
        }
    }

    /**
     * The first loop only logs each app's needsScan; the selection itself is repeated in the
     * collect methods.
     */
    private void doFilterScan() throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
        logFilter("doFilterScan(): " + apps.size());
        for (ScanFile file : apps) {
            boolean needsScan = file.needsScan(ZDetectionInternal.getAppContext());
            ZDetectionInternal.getDebugLogger().logScanEvent("Filter: " + file.getPackageName() + " - " + needsScan);
            logFilter("\tNeeds Scan: " + needsScan);
        }
        List<ScanFile> installed = collectInstalledFiles();
        // With nothing installed to send, no request is made and connection stays null.
        if (installed.size() > 0) {
            boolean httpError = false;
            try {
                JSONArray apkArray = buildAppJson(installed);
                // Tags this thread's traffic for TrafficStats accounting before the socket opens.
                TrafficStats.setThreadStatsTag(10001);
                PinnedCertStore store = PinnedCertStore.getInstance();
                connection = (HttpsURLConnection)new URL(serverUrl).openConnection();
                // The KeyStore, algorithm and certificate exceptions this method declares are not
                // caught below. They skip the ZBLB fallback, because httpError stays false, and
                // reach run's onError after the finally block runs.
                connection.setSSLSocketFactory(store.getContext().getSocketFactory());
                connection.setReadTimeout((int)TIMEOUT_MILLIS);
                connection.setConnectTimeout((int)TIMEOUT_MILLIS);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Authorization",
                        "Token " + DetectionLoginManager.getInstance().getAuthToken(ZDetectionInternal.getAppContext()));
                // The body is {"applications": [...]} in UTF-8, and closing the writer ends the
                // request body before the response is read.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));
                JSONObject postObj = new JSONObject();
                postObj.put("applications", apkArray);
                writer.write(postObj.toString());
                writer.flush();
                writer.close();
                os.close();

                // connect is ignored once getOutputStream has opened the connection;
                // getResponseCode completes the exchange and returns the status.
                connection.connect();
                int responseCode = connection.getResponseCode();
                logFilter("\tResponseCode: " + responseCode);
                // Only 200 counts as success. Any other status, such as 204 or 401, sends the
                // batch to the fallback.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    handleResponse(installed);
                } else {
                    httpError = true;
                }
            } catch (IOException|JSONException e) {
                logFilter("\tException on connecting to FilterScan API: " + e);
                httpError = true;
                ZDetectionInternal.getDebugLogger().logScanEvent("Filter: io exception=" + e);
            } finally {
                // Counts the whole batch, including apps that were never sent and downloaded
                // files. It runs even when the request failed.
                if (countScans) Zips.addScannedAppCount(apps.size());
                if (httpError) {
                    logFilter("\rHTTP Error -- Revert to RunnableZBLBScan for this batch.");
                    for (ScanFile file : installed) {
                        new ZblbScanRunnable(file).run();
                    }
                }
            }
        }

        // Downloaded files are scanned whether or not the server step succeeded, but not when an
        // uncaught exception has already left the method.
        List<ScanFile> downloaded = collectDownloadedFiles();
        if (downloaded.size() > 0) {
            for (ScanFile file : downloaded) {
                logFilter("\tRunning ZBLB scan on downloaded apk: " + file.getPath());
                new ZblbScanRunnable(file).run();
            }
        }
    }

}
