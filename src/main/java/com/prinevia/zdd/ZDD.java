/*
 * Java side of a native rules engine. The constructor loads two native libraries, restores a saved
 * bearer token from the "zdd" preferences and then creates the native rules controller; most
 * public methods forward to native ones. Package-private methods cover HTTP fetching, Java
 * function dispatch and result delivery. Rule, threat, status and mitigation results are queued on
 * one single-thread executor, so they reach the user callbacks in order and off the calling
 * thread. stop destroys the controller and shuts the executor.
 */
package com.prinevia.zdd;

import android.content.Context;

import com.prinevia.CommandRouter;
import com.prinevia.zdeviceevents.SystemBroadcastMonitor;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZDD {
    private static final String TAG = "DD_SDK";
    private String bearer;
    private final Context appContext;
    private final SystemBroadcastMonitor androidEvents = new SystemBroadcastMonitor();
    private ZDDThreatCallback threatCallback;
    private ZDDRunRuleCallback runRuleCallback;
    private ZDDStatusCallback statusCallback;
    private ForensicLogCallback logCallback;

    private CommandRouter androidFunctions;
    /**
     * A single thread, so callbacks run one at a time in submission order.
     */
    private final ExecutorService callbackThread = Executors.newSingleThreadExecutor();

    /**
     * Stops the native controller being destroyed twice, once by stop and again by finalize.
     */
    private boolean stopped = false;
    private Set<Integer> dynamicLegacyThreatIds = new HashSet<>();
    private long jniPointer = 0;

    /**
     * Failures to load a library are swallowed, so a missing library first shows up as
     * UnsatisfiedLinkError when a native method is called. The bearer is loaded before
     * createRulesController, so it is already set when that call runs.
     */
    public ZDD(Context context, String rulesFilePath, String rulesVersion,
               ZDDThreatCallback threatCallback,
               ZDDRunRuleCallback runRuleCallback,
               ZDDStatusCallback statusCallback,
               ForensicLogCallback logCallback) {
        appContext = context;
        this.threatCallback = threatCallback;
        this.runRuleCallback = runRuleCallback;
        this.statusCallback = statusCallback;
        this.logCallback = logCallback;

        androidFunctions = new CommandRouter(context);

        try {
            System.loadLibrary("dd-sdk-lib");
        } catch (Exception | Error e) { /* cannot load */ }

        try {
            System.loadLibrary("zcloud");
        } catch (Exception | Error e) { /* cannot load */ }
        
        loadBearer();

        createRulesController(rulesFilePath, rulesVersion);
    }

    private void notifyMitigation(MitigationCallback callback, boolean result) {
        callbackThread.submit(() -> invokeMitigation(callback, result));
    }

    private static void invokeMitigation(MitigationCallback callback, boolean result) {
        callback.onMitigationResult(result);
    }

    /**
     * The stored value is the raw token, and the "Bearer " prefix is added only in memory. An
     * empty or missing value is kept without the prefix.
     */
    private void loadBearer() {
        final String saved = appContext.getSharedPreferences("zdd", Context.MODE_PRIVATE)
                .getString("bearer", null);
        if (saved != null && saved.length() > 0)
            bearer = "Bearer " + saved;
        else
            bearer = saved;
    }

    public void addUrlForMonitoring(String url, String ruleId) {
        nativeAddUrlForMonitoring(url, ruleId);
    }

    public void addWatchRule(String ruleId) {
        nativeAddWatchRule(ruleId);
    }

    /**
     * Returns true only for status 200. A 304, any other status or any exception returns false.
     */
    boolean checkHttpRulesFileChanged(String remoteURL, String lastModified) {
        try {
            final HttpURLConnection c = HttpUtil.openConditionalConnection(remoteURL, bearer, lastModified);
            c.getResponseCode();
            return (c.getResponseCode() == 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The native result goes through notifyMitigation, so the caller's callback runs on the
     * callback executor.
     */
    public void checkMitigation(String deviceId, String eventId, String mitigationBearer,
                                String applicationId, MitigationCallback callback) {
        nativeCheckMitigation(deviceId, eventId, mitigationBearer, applicationId,
                result -> notifyMitigation(callback, result));
    }

    public void checkRulesForUpdates() {
        nativeCheckRulesForUpdates();
    }

    public void clearStoredUrls() {
        nativeClearStoredUrls();
    }

    public void disableAndroidEvents() {
        androidEvents.unregister(appContext);
    }

    public void enableAndroidEvents() {
        androidEvents.register(appContext);
    }

    /**
     * Any Error or Exception from dispatch becomes a ResultError holding its toString text, so
     * nothing propagates to the caller.
     */
    Result evaluateJavaFunction(int functionId, Object[] data) {
        final String dataString = Arrays.toString(data);

        try {
            return androidFunctions.dispatch(functionId, data);
        } catch (Error | Exception e) {
            e.printStackTrace();
            return new ResultError(e.toString());
        }
    }

    /**
     * Frees the native controller if stop was never called; the executor is not shut down here.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (stopped == false)
            destroyRulesController();
    }

    public String getAllRulesAsJson() {
        return nativeGetAllRules();
    }

    public CommandRouter getAndroidFunctions() {
        return androidFunctions;
    }

    public boolean hasDynamicType(int type) {
        return dynamicLegacyThreatIds.contains(type);
    }

    /**
     * Never throws: any failure, including a decode error, gives success false. On success the
     * body is decoded by the encoding string, and the ETag and Last-Modified headers are recorded,
     * or null when absent.
     */
    HttpResult httpFetchEncrypted(String remoteURL, String rawEncryption) {
        final HttpResult result = new HttpResult();

        try {
            final HttpURLConnection c = HttpUtil.openConnection(remoteURL, bearer);
            result.downloadedBytes = HttpUtil.decodeBody(c.getInputStream(), rawEncryption);
            result.eTag = c.getHeaderField("ETag");
            result.lastModified = c.getHeaderField("Last-Modified");
            result.success = true;
        } catch (Exception e) {
            e.printStackTrace();
            result.success = false;
        }
        return result;
    }

    /**
     * Runs on the caller's thread, unlike the other result methods, and does nothing when no log
     * callback was given.
     */
    void onForensicLog(String tag, String data) {
        if (logCallback != null) {
            logCallback.onForensicLog(tag, data);
        }
    }

    /**
     * Only queues the delivery; after stop the executor rejects new submissions with
     * RejectedExecutionException.
     */
    void onRuleResult(String event, boolean fileChanged, String value, String eventId,
                      int priority, String id, boolean reportThreat, String extraData) {
        callbackThread.submit(() -> dispatchRuleResult(event, fileChanged, value, eventId,
                priority, id, reportThreat, extraData));
    }

    void onStatusChange(String status, String description) {
        callbackThread.submit(() -> dispatchStatusChange(status, description));
    }

    void onThreat(String type, String tag, String ruleId, int cmd, int severity, String description) {
        callbackThread.submit(() -> dispatchThreat(type, tag, ruleId, cmd, severity, description));
    }

    public void removeWatchRule(String ruleId) {
        nativeRemoveWatchRule(ruleId);
    }

    /**
     * Saves the raw token and keeps the prefixed form in memory, matching loadBearer. A null token
     * removes the stored key, and an empty string is saved and used without the prefix.
     */
    public void setBearer(String bearer) {
        if (bearer != null && bearer.length() > 0)
            this.bearer = "Bearer " + bearer;
        else
            this.bearer = bearer;
        appContext.getSharedPreferences("zdd", Context.MODE_PRIVATE)
                .edit()
                .putString("bearer", bearer)
                .apply();
    }

    /**
     * Later calls do nothing. Tasks already queued still run after shutdown.
     */
    public void stop() {
        if (stopped == false) {
            stopped = true;
            destroyRulesController();
            callbackThread.shutdown();
        }
    }

    /**
     * Replaces the whole set rather than adding to it, so ids missing from array are dropped and
     * duplicates collapse.
     */
    void updateDynamicLegacyThreatIds(int[] array) {
        Set<Integer> set = new HashSet<>();
        for (int n : array) set.add(n);
        dynamicLegacyThreatIds = set;
    }

    private void dispatchRuleResult(String event, boolean fileChanged, String value, String eventId,
                                    int priority, String id, boolean reportThreat, String extraData) {
        runRuleCallback.onRuleResult(event, fileChanged, value, eventId, priority, id,
                reportThreat, extraData);
    }

    private void dispatchThreat(String type, String tag, String ruleId, int cmd, int severity, String description) {
        threatCallback.onThreat(type, tag, ruleId, cmd, severity, description);
    }

    private void dispatchStatusChange(String status, String description) {
        statusCallback.onStatusChange(status, description);
    }

    /**
     * Native bzip2 decompression, used by HttpUtil for encodings 2 and 4.
     */
    static native byte[] bzip2Decompress(byte[] bytes);
    native void createRulesController(String rulesDataFilePath, String rulesVersion);
    native void nativeAddUrlForMonitoring(String url, String ruleId);
    native void nativeAddWatchRule(String ruleId);
    native void nativeCheckMitigation(String deviceId, String eventId, String mitigationBearer,
                                      String applicationId, MitigationCallback callback);
    native void nativeCheckRulesForUpdates();
    native void nativeClearStoredUrls();
    native String nativeGetAllRules();
    native void destroyRulesController();
    native void nativeRemoveWatchRule(String ruleId);
}
