/*
 * Runs one remote app-risk request as a Callable, whose result list comes from hooks that a
 * subclass supplies. call() first asks loadCached, and a non-null list goes straight to
 * onCompleted and is returned. Otherwise getQuery gives the URL. Only when that URL is non-empty
 * and the device reports a connected network is an authenticated HTTPS GET made, with its body
 * handed to parseResults. onCompleted then receives the collected list, possibly empty, unless the
 * request throws, in which case the exception leaves call() before onCompleted runs.
 */
package com.prinevia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.internal.DetectionLoginManager;
import com.prinevia.zlog.ZLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

/**
 * Perform Remote lookup.
 */
public abstract class AppRiskWorker implements Callable<List<AppRisk>> {

    private Context context;

    AppRiskWorker(Context context) {
        this.context = context;
    }

    private static void log(String s) {
        ZLog.i("AppRiskWorker: " + s);
    }

    private boolean hasNetworkConnection() {
        log("hasNetworkConnection():");
        // The service lookup uses the application context; no active network gives null, which
        // counts as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        log("\tinfo: " + info);
        if (info == null) {
            return false;
        } else {
            return info.isConnected();
        }
    }

    Context getContext() {
        return context;
    }

    /**
     * Handles HTTP fetch. Returns the page contents
     *
     * @return page contents
     */
    private String doHttpRequest(String url) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        log("\tdoHttpRequest()");

        HttpsURLConnection urlConnection = null;

        try {
            // Tags this thread's socket traffic so that the system's network statistics attribute
            // it to the tag.
            TrafficStats.setThreadStatsTag(10000);

            final PinnedCertStore certStore = PinnedCertStore.getInstance();

            log("\turl:" + url);
            URL obj = new URL(url);
            // The cast requires an https URL; the pinned certificate store supplies the socket
            // factory for it.
            urlConnection = (HttpsURLConnection) obj.openConnection();
            urlConnection.setSSLSocketFactory(certStore.getContext().getSocketFactory());
            // Connect and read each time out after 5 seconds (5 * 1000 ms), and a timeout's
            // IOException propagates out of call().
            urlConnection.setConnectTimeout(5 * 1000);
            urlConnection.setReadTimeout(5 * 1000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");

            // The login manager's token is sent on each request as "token <value>" in the
            // authorization header.
            final String authToken = DetectionLoginManager.getInstance().getAuthToken(context);
            urlConnection.setRequestProperty("authorization", "token " + authToken);

            urlConnection.connect();
            int code = urlConnection.getResponseCode();
            log("\tConnect code: " + code);

            // Only HTTP 200 yields a body; any other code returns an empty string, which
            // parseResults still receives.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in =
                        new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                StringBuilder sb = new StringBuilder();
                String output;
                // readLine drops line breaks, so a multi-line JSON body is joined into one line,
                // which still parses.
                while ((output = in.readLine()) != null) {
                    sb.append(output);
                }
                in.close();

                String result = sb.toString();

                log("\tResponse : " + url);
                log("\tJSON: " + result);

                return result;
            }
            return "";

        } finally {
            // Disconnecting in finally releases the connection on success, on a non-200 code and
            // on exceptions alike.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    @Override
    public List<AppRisk> call() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        //checking for a cached result
        List<AppRisk> cached = loadCached();
        if (cached != null) {
            log("call: Cached ");
            onCompleted(cached);
            return cached;
        }

        List<AppRisk> result = new ArrayList<AppRisk>();

        final String url = getQuery();

        if (!TextUtils.isEmpty(url)) {
            log("call: " + url);
            if (hasNetworkConnection()) {
                String response = doHttpRequest(url);
                List<AppRisk> parsed = parseResults(response);
                if (parsed != null && parsed.size() > 0) {
                    result.addAll(parsed);
                }
            } else {
                log("\tNo network connection. Won't run query.");
            }
        } else {
            log("\tQuery String is empty. Nothing to do.");
        }

        // Also reached when the query is empty or there is no network, so those paths still
        // deliver a non-null list to onCompleted.
        onCompleted(result);
        return result;
    }

    abstract List<AppRisk> loadCached();

    abstract List<AppRisk> parseResults(String response);

    abstract void onCompleted(List<AppRisk> result);

    abstract String getQuery();

}
