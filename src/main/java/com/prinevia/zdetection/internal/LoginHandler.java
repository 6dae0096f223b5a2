/*
 * Runs every Zcloud login and logout one at a time on a single background handler thread. The
 * entry methods pack their arguments into a Bundle and post a message whose what is a LoginType
 * ordinal, delayed by a backoff that grows with the attempt counter. processMessage then
 * initializes the native library on first use, configures it through initZcloudNative, runs the
 * matching process method and saves the bundle so retryLogin can post it again.
 * notifyLoginTokenResult turns the native result string into listener callbacks and decides
 * whether the handler counts as logged in. While logged in, login messages are skipped until a
 * logout message resets the state.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.prinevia.config.ConfigController;
import com.prinevia.config.LicenseKeyException;
import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.utils.DeviceIdStore;
import com.prinevia.zdetection.utils.ZVpnSettings;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;
import com.prinevia.zlog.ZLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LoginHandler {

    /**
     * The ordinal of the chosen constant is passed to Zcloud.setAgentType, so reordering these
     * constants changes the number the native side receives; ZIPS is 0 and ZIAP is 2.
     */
    enum AgentType {
        ZIPS,
        ZANTI,
        ZIAP
    }

    /**
     * Callbacks run on the worker thread, except onError from loginWithLicenseJWT, which runs on
     * the caller's thread when storing the license key fails.
     */
    public interface LoginListener {

        /**
         * Called when login has started.
         */
        void onLoginStarted(Context context, LoginType type, String acceptor);

        /**
         * Called when the login has successfully finished.
         */
        void onLoginSuccess(Context context, LoginType type, String acceptor, String returnToken, String email);

        /**
         * Called when an unexpected exception is thrown when attempting to log in.
         */
        void onError(Context context, Exception ex);

        /**
         * Called when zcloud returns null, an empty result or -2.
         */
        void onConnectionError(Context context, LoginType type);

        /**
         * Called when zcloud returns -4.
         */
        void onBlocked(Context context, LoginType type);

        /**
         * Called when zcloud returns -3 for a login type other than AUTO_HASH.
         */
        void onRetryable(Context context, LoginType type);

        /**
         * Called after the logout has been processed.
         */
        void onLogout(Context context);
        
        /**
         * Called when zcloud returns -1, or -3 for AUTO_HASH.
         */
        void onAuthFailed(Context context, LoginType type);
    }

    /**
     * Each constant's ordinal is used as the Message.what code on the worker handler and is mapped
     * back with values()[msg.what], so this order decides which queued messages hasMessages,
     * removeMessages and processMessage treat as one type; TERMINATE and LOGOUT are handled
     * without a login attempt.
     */
    public enum LoginType {
        TERMINATE,
        LOGOUT,
        AUTH_TOKEN,
        CONFIG,
        AUTO_HASH,
        MANUAL,
        INTUNE_TOKEN,
        GOOD_TOKEN,
        IAM_TOKEN,
        ACTIVATION_TOKEN,
        LICENSE_TOKEN,
        TENANT_DEVICE_ID,
    }

    /**
     * Has no bearing on the actual login attempt. This is used to store last
     * login attempt.
     */
    private LoginType lastLoginType;
    /**
     * A separate Bundle holding the request processed last; retryLogin posts it again, and
     * processLogout sets it to null so no retry follows a logout.
     */
    private Bundle lastLoginBundle;
    /**
     * Bound to the looper of zCloudWorkerThread, so every queued request runs on that one thread
     * in order of its due time.
     */
    private Handler handler;
    /**
     * Number of login messages processed since the last reset or logout; it drives getRetryDelay
     * and is raised before the native call.
     */
    private int loginAttempts = 0;
    /**
     * Type of the message being processed, or null; isRetryQueued counts it as already queued, so
     * a duplicate request is dropped while one of the same type runs.
     */
    private LoginType currentType;
    private List<LoginListener> listeners = new ArrayList<>();
    /**
     * Wall-clock time of the first attempt in the current run, or 0 when no attempt has run since
     * reset or logout.
     */
    private long loginStartTime = 0;
    /**
     * Empty until set by the caller or filled in by initZcloudNative; saved to DeviceIdStore after
     * a successful login.
     */
    private String deviceId = "";
    private String mdmId = "";
    /**
     * Default acceptor copied into the bundle by the entry methods that take no explicit one; its
     * value is captured when the request is queued, so a later setAcceptor does not change
     * requests already waiting.
     */
    private String acceptor;
    /**
     * Acceptor of the last successful login; processLogout resets it to an empty string.
     */
    private String activeAcceptor;
    private Context context;
    /**
     * Sent to Zcloud.setApp only when greater than zero, so with the default -1 no setApp call is
     * made.
     */
    private int appId = -1;
    private String defaultTenantId = "";
    /**
     * Set from each process method's result; while true, processMessage skips login messages.
     */
    private boolean loggedIn = false;
    /**
     * Tracks whether setLocalPath and init2 have run; processTerminate clears it so the next login
     * message initializes the native client again.
     */
    private boolean nativeInitialized = false;

    /**
     * Starts a dedicated HandlerThread that this class never quits; all Zcloud calls and the state
     * changes in processMessage happen on it one after another.
     */
    LoginHandler(Context context) {

        this.context = context;

        HandlerThread requestHandlerThread = new HandlerThread("zCloudWorkerThread");
        requestHandlerThread.start();

        handler = new Handler(requestHandlerThread.getLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                processMessage(msg);
            }

        };
    }

    /**
     * Writes at info level with a fixed prefix; callers pass user names, ids and URLs into it.
     */
    private static void log(String msg) {
        ZLog.i("LoginHandler: " + msg);
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    String getActiveAcceptor() {
        return activeAcceptor;
    }

    void setDefaultTenantId(String tenantId) {
        log("setDefaultTenantId: " + tenantId);
        // A null tenant is stored as an empty string; processMessage uses this value whenever a
        // request bundle has no tenantId.
        defaultTenantId = tenantId == null ? "" : tenantId;
    }

    public String getMdmId() {
        return this.mdmId;
    }

    public String getDefaultTenantId() {
        return this.defaultTenantId;
    }

    /**
     * Returns early if a logout is already queued or running; otherwise it removes every pending
     * request, so no queued login runs after the logout, and posts the logout with no delay.
     */
    public void logout() {

        log("logout()");

        if (isRetryQueued(LoginType.LOGOUT)) {
            return;
        }

        clearQueue();

        Bundle bundle = new Bundle();
        // The acceptor here comes from the current statistics value, not from this.acceptor.
        bundle.putString("acceptor", ZipsStatistics.getStat("STAT_CURRENT_ACCEPTOR"));

        Message msg = handler.obtainMessage(LoginType.LOGOUT.ordinal(), bundle);

        handler.sendMessageDelayed(msg, 0);

    }

    /**
     * Posts the last processed login type again with its saved bundle, delayed by the current
     * backoff. It does nothing before any login has run and after a logout, because
     * lastLoginBundle is null then.
     */
    void retryLogin() {

        log("retryLogin():");
        log("\ttype=" + lastLoginType);

        if (lastLoginBundle != null) {

            // loginAttempts already counts the attempt that failed, so after the first failure
            // (count 1) this delay is 30 seconds.
            long delay = getRetryDelay(lastLoginType);

            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Retrying in " +
                    TimeUnit.MILLISECONDS.toSeconds(getRetryElapsedTime()) + " seconds.");

            log("\tdelay (" + TimeUnit.MILLISECONDS.toSeconds(delay) +
                    ") seconds. Been trying for (" + TimeUnit.MILLISECONDS.toMinutes(getRetryElapsedTime()) + ") minutes");

            Message msg = handler.obtainMessage(lastLoginType.ordinal(), this.lastLoginBundle);

            handler.sendMessageDelayed(msg, delay);

        } else {
            log("\tThere is no value for lastLoginBundle.");
        }
    }

    /**
     * True when a message of this type is waiting in the queue or is being processed now. Example:
     * while a MANUAL login runs on the worker, a second manualLogin call returns without queuing
     * anything.
     */
    private boolean isRetryQueued(LoginType type) {
        return handler.hasMessages(type.ordinal()) || type == currentType;
    }

    /**
     * Listeners are called in the order they were added; a listener added twice gets each callback
     * twice.
     */
    public void addListener(LoginListener listener) {
        listeners.add(listener);
    }

    public void setAcceptor(String url) {
        log("setAcceptor: " + url);
        this.acceptor = url;
        // The URL is also added to the VPN whitelist each time the acceptor is set.
        ZVpnSettings.addWhitelistedPrineviaUrl(url);
    }

    public void setDeviceId(String deviceId) {
        log("setDeviceId(" + deviceId + ")");
        this.deviceId = deviceId;
    }

    public void setMdmId(String mdmId) {
        log("setMdmId(" + mdmId + ")");
        this.mdmId = mdmId;
    }

    /**
     * Restarts the backoff: the next queued login gets no delay, and getRetryElapsedTime returns 0
     * until an attempt runs.
     */
    public void reset() {
        log("reset()");
        loginAttempts = 0;
        loginStartTime = 0;
    }

    void setAppId(int appId) {
        log("setAppId: " + appId);
        this.appId = appId;
    }

    /**
     * Follows the same pattern as the other entry methods: return if this type is queued or
     * running, capture the current acceptor, then post with the backoff delay.
     */
    void loginWithTenantDeviceId(String tenantId) {

        log("loginWithTenantDeviceId: tenantId=" + tenantId);
        log("\tLogin Attempts: " + loginAttempts);
        log("\tRetry Already Queued: " + isRetryQueued(LoginType.TENANT_DEVICE_ID));

        if (isRetryQueued(LoginType.TENANT_DEVICE_ID)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("acceptor", this.acceptor);
        bundle.putString("tenantId", tenantId);

        Message msg = handler.obtainMessage(LoginType.TENANT_DEVICE_ID.ordinal(), bundle);

        // With loginAttempts at 0 the delay is 0, and the message runs as soon as the worker is
        // free.
        long delay = getRetryDelay(LoginType.TENANT_DEVICE_ID);
        log("\tdelay: " + delay);
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * After this, nativeInitialized is false, so the next login message repeats setLocalPath,
     * init2, checkDefaultTRM and the certificate store setup.
     */
    private void processTerminate() {
        log("processTerminate()");
        Zcloud.terminate();
        nativeInitialized = false;
    }

    /**
     * Uses the same empty-credential Zcloud.login as the device hash path; the bundle's tenant was
     * already sent by initZcloudNative before this runs.
     */
    private boolean processLoginWithTenantId(Bundle b) {
        log("processLoginWithTenantId()");

        String token = Zcloud.login("", "");

        return notifyLoginTokenResult(LoginType.TENANT_DEVICE_ID, b.getString("acceptor"), token, "");
    }

    /**
     * The bundle's token key holds the value loginForGood received as userName; success is
     * reported under the fixed name LoginForGood.
     */
    private boolean processLoginWithGood(Bundle b) {
        log("processLoginWithGood()");

        String token = b.getString("token");
        String result = Zcloud.loginForGood(token);

        return notifyLoginTokenResult(LoginType.GOOD_TOKEN, b.getString("acceptor"), result, "LoginForGood");
    }

    /**
     * Logs in with an empty username and password; for this type a -3 result is reported as an
     * auth failure, not as retryable.
     */
    private boolean processLoginWithDeviceHash(Bundle b) {

        log("processLoginWithDeviceHash()");

        String token = Zcloud.login("", "");

        return notifyLoginTokenResult(LoginType.AUTO_HASH, b.getString("acceptor"), token, "AUTO");
    }

    /**
     * Sends the JWT that loginWithLicenseJWT queued; success is reported under the name
     * Activation.
     */
    private boolean processLoginWithLicenseJWT(Bundle b) {

        log("processLoginWithLicenseJWT()");

        String jwtToken = b.getString("token");
        String token = Zcloud.loginWithJWT(jwtToken);

        return notifyLoginTokenResult(LoginType.LICENSE_TOKEN, b.getString("acceptor"), token, "Activation");
    }

    /**
     * Queues both the credentials and the activation id; processLoginWithConfigFile decides which
     * one is used.
     */
    void loginWithConfigFile(String user, String password, String activationId) {

        log("loginWithConfigFile: ");
        log("\tLogin Attempts: " + loginAttempts);
        log("\tRetry Already Queued: " + isRetryQueued(LoginType.CONFIG));

        if (isRetryQueued(LoginType.CONFIG)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("acceptor", this.acceptor);
        bundle.putString("username", user);
        bundle.putString("password", password);
        bundle.putString("activationId", activationId);

        Message msg = handler.obtainMessage(LoginType.CONFIG.ordinal(), bundle);

        long delay = getRetryDelay(LoginType.CONFIG);
        log("\tdelay: " + delay);
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * A non-empty acceptor argument overrides the stored default, for this request only.
     */
    void manualLogin(String user, String password, String acceptor) {

        log("manualLogin: username=" + user);
        log("\tLogin Attempts: " + loginAttempts);
        log("\tRetry Already Queued: " + isRetryQueued(LoginType.MANUAL));
        log("\tExplicit Acceptor: " + acceptor);

        if (isRetryQueued(LoginType.MANUAL)) {
            return;
        }

        Bundle bundle = new Bundle();

        if(!TextUtils.isEmpty(acceptor)) {
            bundle.putString("acceptor", acceptor);
        }
        else {
            bundle.putString("acceptor", this.acceptor);
        }

        bundle.putString("username", user);
        bundle.putString("password", password);

        Message msg = handler.obtainMessage(LoginType.MANUAL.ordinal(), bundle);

        long delay = getRetryDelay(LoginType.MANUAL);
        log("\tdelay: " + delay);
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Does the actual login with zcloud engine.
     */
    private boolean processManualLogin(Bundle b) {

        log("processManualLogin()");

        String username = b.getString("username");
        String password = b.getString("password");

        // A null username in the bundle makes cleanUserName throw, and processMessage then reports
        // the exception through onError.
        username = cleanUserName(username);
        String token = Zcloud.login(username, password);

        return notifyLoginTokenResult(LoginType.MANUAL, b.getString("acceptor"), token, username);
    }


    /**
     * userName is logged as deviceId and sent as the InTune user; the tenant is added only when a
     * default exists, which is the same fallback processMessage applies when the key is absent.
     */
    void loginForInTune(String email, String userName, String token) {

        log("loginForInTune: email=" + email + " deviceId=" + userName);
        log("\tLogin Attempts: " + loginAttempts);
        log("\tRetry Already Queued: " + isRetryQueued(LoginType.INTUNE_TOKEN));

        if (isRetryQueued(LoginType.INTUNE_TOKEN)) {
            return;
        }

         Bundle bundle = new Bundle();
         bundle.putString("acceptor", this.acceptor);
         bundle.putString("username", userName);
         bundle.putString("email", email);
         bundle.putString("token", token);

         if(!TextUtils.isEmpty(defaultTenantId)) {
             bundle.putString("tenantId", defaultTenantId);
         }

         Message msg = handler.obtainMessage(LoginType.INTUNE_TOKEN.ordinal(), bundle);

         long delay = getRetryDelay(LoginType.INTUNE_TOKEN);
         log("\tdelay: " + delay);
         handler.sendMessageDelayed(msg, delay);
     }

    /**
     * Only user and token reach the native call; the email is passed as the name in the success
     * callback.
     */
    private boolean processLoginWithInTune(Bundle b) {
        log("processLoginWithInTune()");

        String token = b.getString("token");
        String email = b.getString("email");
        String user = b.getString("username");

        String result = Zcloud.loginWithInTune(user, token);

        log("\tuser=" + user);
        log("\temail=" + email);

        return notifyLoginTokenResult(LoginType.INTUNE_TOKEN, b.getString("acceptor"), result, email);
    }

    /**
     * userName is stored under the token key; tenantId is added only when non-empty, otherwise
     * processMessage falls back to defaultTenantId.
     */
    void loginForGood(String userName, String acceptor, String tenantId) {

        log("loginForGood:");
        log("\tLogin Attempts: " + loginAttempts);
        log("\tRetry Already Queued: " + isRetryQueued(LoginType.GOOD_TOKEN));

        if (isRetryQueued(LoginType.GOOD_TOKEN)) {
            return;
        }

        Bundle bundle = new Bundle();
        if(!TextUtils.isEmpty(acceptor)) {
            log("loginForGood: acceptor=" + acceptor);
            bundle.putString("acceptor", acceptor);
        }
        else {
            bundle.putString("acceptor", this.acceptor);
        }

        if(!TextUtils.isEmpty(tenantId)) {
            log("loginForGood: tenantId=" + tenantId);
            bundle.putString("tenantId", tenantId);
        }

        bundle.putString("token", userName);

        Message msg = handler.obtainMessage(LoginType.GOOD_TOKEN.ordinal(), bundle);

        long delay = getRetryDelay(LoginType.GOOD_TOKEN);
        log("\tdelay: " + delay);
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * The auth token travels under the authToken key and goes to the single-argument Zcloud.login.
     */
    void loginWithAuthToken(String authToken) {

        log("loginWithAuthToken:");
        log("\tLogin Attempts: " + loginAttempts);
        log("\tRetry Already Queued: " + isRetryQueued(LoginType.AUTH_TOKEN));

        if (isRetryQueued(LoginType.AUTH_TOKEN)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("acceptor", this.acceptor);
        bundle.putString("authToken", authToken);

        Message msg = handler.obtainMessage(LoginType.AUTH_TOKEN.ordinal(), bundle);

        long delay = getRetryDelay(LoginType.AUTH_TOKEN);
        log("\tdelay: " + delay);
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * A username takes precedence over an activation id. Example: username "user@dev" together
     * with an activation id logs in as "user" with the password; with both empty, token stays null
     * and listeners get onConnectionError.
     */
    private boolean processLoginWithConfigFile(Bundle b) {

        log("processLoginWithConfigFile()");

        String token = null;

        String username = b.getString("username");
        String password = b.getString("password");
        String activationId = b.getString("activationId");

        if (!TextUtils.isEmpty(username)) {
            username = cleanUserName(username);
            log("\tUsing the [user/pass] from the ConfigFile: " + username);
            token = Zcloud.login(username, password);
        } else if (!TextUtils.isEmpty(activationId)) {
            log("\tUsing the [activationId] from the ConfigFile.");
            token = Zcloud.loginWithActivationId(activationId);
        }

        return notifyLoginTokenResult(LoginType.CONFIG, b.getString("acceptor"), token, "PRE-SET");
    }

    private boolean processAuthTokenLogin(Bundle b) {

        log("processAuthTokenLogin()");

        String authToken = b.getString("authToken");
        String token = Zcloud.login(authToken);

        return notifyLoginTokenResult(LoginType.AUTH_TOKEN, b.getString("acceptor"), token, "");
    }

    /**
     * Stores the license key before the queue check, so the key is updated even when a request of
     * this type is already pending. A LicenseKeyException goes to every listener's onError on the
     * calling thread, and nothing is queued.
     */
    void loginWithLicenseJWT(String token, String id) {

        log("loginWithLicenseJWT: ID=" + id);

        try {
            ConfigController.setLicenseKey(context, token.getBytes());

            log("\tLogin Attempts: " + loginAttempts);
            log("\tRetry Already Queued: " + isRetryQueued(LoginType.LICENSE_TOKEN));

            if (isRetryQueued(LoginType.LICENSE_TOKEN)) {
                return;
            }

            Bundle bundle = new Bundle();
            // The acceptor is read from ConfigController after the license key is set, not from
            // this.acceptor.
            bundle.putString("acceptor", ConfigController.acceptor);
            bundle.putString("token", token);

            Message msg = handler.obtainMessage(LoginType.LICENSE_TOKEN.ordinal(), bundle);

            long delay = getRetryDelay(LoginType.LICENSE_TOKEN);
            log("\tdelay: " + delay);
            handler.sendMessageDelayed(msg, delay);

        } catch (LicenseKeyException ex) {
            log("\tException: " + ex);
            for (LoginListener listener : listeners) {
                listener.onError(context, ex);
            }
        }
    }

    /**
     * All values, acceptor and tenant included, come from the caller; a null iamTenantId makes
     * processMessage fall back to defaultTenantId.
     */
    void iamTokenLogin(String iamAcceptor, String iamAccessToken, String iamProvider, String iamIdentityToken, String iamEmail, String iamTenantId) {

        log("iamTokenLogin: username=" + iamEmail);
        log("\tLogin Attempts: " + loginAttempts);
        log("\tRetry Already Queued: " + isRetryQueued(LoginType.IAM_TOKEN));

        if (isRetryQueued(LoginType.IAM_TOKEN)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("acceptor", iamAcceptor);
        bundle.putString("access_token", iamAccessToken);
        bundle.putString("id_token", iamIdentityToken);
        bundle.putString("provider", iamProvider);
        bundle.putString("email", iamEmail);
        bundle.putString("tenantId", iamTenantId);

        Message msg = handler.obtainMessage(LoginType.IAM_TOKEN.ordinal(), bundle);

        long delay = getRetryDelay(LoginType.IAM_TOKEN);
        log("\tdelay: " + delay);
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * initZcloudNative has already sent the bundle's tenant; the email goes both to the native
     * call and to the success callback as the name.
     */
    private boolean processIamTokenLogin(Bundle b) {

        log("processIamTokenLogin()");

        String email = b.getString("email");
        String iamAccessToken = b.getString("access_token");
        String iamProvider = b.getString("provider");
        String iamIdToken = b.getString("id_token");

        log("\tiamProvider: " + iamProvider);
        log("\tiamEmail:" + email);

        String result = Zcloud.loginWithIam(iamAccessToken, iamProvider, iamIdToken, email);

        return notifyLoginTokenResult(LoginType.IAM_TOKEN, b.getString("acceptor"), result, email);
    }

    /**
     * The token is stored under activationId, the same key the config file path reads.
     */
    void loginWithActivationToken(String acceptor, String token) {

        log("loginWithActivitationToken:");
        log("\tLogin Attempts: " + loginAttempts);
        log("\tRetry Already Queued: " + isRetryQueued(LoginType.ACTIVATION_TOKEN));

        if (isRetryQueued(LoginType.ACTIVATION_TOKEN)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("acceptor", acceptor);
        bundle.putString("activationId", token);

        Message msg = handler.obtainMessage(LoginType.ACTIVATION_TOKEN.ordinal(), bundle);

        long delay = getRetryDelay(LoginType.ACTIVATION_TOKEN);
        log("\tdelay: " + delay);
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Success is reported under the name PRE-SET, as on the config file path.
     */
    private boolean processLoginWithActivationToken(Bundle b) {

        log("processLoginWithActivationToken()");

        String token = b.getString("activationId");

        log("\tUsing the [activationId].");

        String result = Zcloud.loginWithActivationId(token);

        return notifyLoginTokenResult(LoginType.ACTIVATION_TOKEN, b.getString("acceptor"), result, "PRE-SET");
    }

    /**
     * Determine the delay required for the next login attempt.
     */
    private long getRetryDelay(LoginType type) {

        long delay = 0;

        // The schedule is by attempts already made: 0 gives 0 ms, 1 to 11 give 30 s, attempts 12
        // to 16 give 5 min, 15 min, 30 min, 1 h and 1 h 30 min, and 17 or more give 2 h. Only the
        // shared counter is read, so every login type follows one backoff.
        if (loginAttempts > 0) {
            if (loginAttempts <= 11) {
                delay = TimeUnit.SECONDS.toMillis(30);
            } else if (loginAttempts == 12) {
                delay = TimeUnit.MINUTES.toMillis(5);
            } else if (loginAttempts == 13) {
                delay = TimeUnit.MINUTES.toMillis(15);
            } else if (loginAttempts == 14) {
                delay = TimeUnit.MINUTES.toMillis(30);
            } else if (loginAttempts == 15) {
                delay = TimeUnit.HOURS.toMillis(1);
            } else if (loginAttempts == 16) {
                delay = TimeUnit.HOURS.toMillis(1) + TimeUnit.MINUTES.toMillis(30);
            } else {
                delay = TimeUnit.HOURS.toMillis(2);
            }
        }

        return delay;
    }

    /**
     * Removes pending messages of every type, LOGOUT and TERMINATE included; a message that is
     * already running is not affected.
     */
    void clearQueue() {

        log("clearQueue()");

        for (LoginType type : LoginType.values()) {
            handler.removeMessages(type.ordinal());
        }
    }

    /**
     * Milliseconds since the first attempt of the current run. Example: a first attempt at
     * 1,000,000 ms and a current time of 1,090,000 ms give 90,000 ms, which retryLogin logs as 90
     * seconds.
     */
    long getRetryElapsedTime() {

        if (loginStartTime <= 0) {
            return 0;
        }

        return System.currentTimeMillis() - loginStartTime;
    }

    /**
     * Runs on the worker after logout has cleared the queue. It resets the login state, the
     * attempt counter and the start time so the next login starts without delay, and then notifies
     * every listener.
     */
    private void processLogout() {

        log("processLogout()");

        Zcloud.logout();

        loggedIn = false;
        lastLoginType = LoginType.AUTO_HASH;
        lastLoginBundle = null;
        activeAcceptor = "";
        loginAttempts = 0;
        loginStartTime = 0;

        for (LoginListener listener : listeners) {
            listener.onLogout(this.context);
        }
    }

    /**
     * Each listener gets the callback chosen by the result string; the return value is true only
     * when the string was taken as a session token.
     */
    private boolean notifyLoginTokenResult(LoginType type, String acceptor, String token, String username) {

        log("notifyLoginTokenResult(" + type + ") username=" + username);

        boolean success = false;
        // Cleared before the callbacks run, so a listener that queues this same type again, for
        // example after onRetryable, is not rejected by isRetryQueued.
        currentType = null;

        for (LoginListener listener : listeners) {

            // Result codes: null, blank or "-2" means a connection error; "-1" means the
            // authentication failed; "-3" means retryable, except for AUTO_HASH where it counts as
            // a failed authentication; "-4" means blocked. Any other string is treated as the
            // returned session token.
            if (token == null || token.equals("-2") || token.trim().equals("")) {
                listener.onConnectionError(this.context, type);
            } else if (token.equals("-1")) {
                listener.onAuthFailed(this.context, type);
            } else if (token.equals("-3")) {
                if (type == LoginType.AUTO_HASH) {
                    listener.onAuthFailed(this.context, type);
                } else {
                    listener.onRetryable(this.context, type);
                }
            } else if (token.equals("-4")) {
                listener.onBlocked(this.context, type);
            } else {
                // username is the name the process method chose, such as AUTO, PRE-SET or an
                // email, not always the login user.
                listener.onLoginSuccess(this.context, type, acceptor, token, username);
                success = true;
            }
        }

        return success;
    }

    private String cleanUserName(String userName) {

        String hostname;

        if (userName.endsWith("@test")) {
            hostname = userName.substring(0, userName.length() - 5);
        } else if (userName.endsWith("@dev")) {
            hostname = userName.substring(0, userName.length() - 4);
        } else if (userName.endsWith("@live")) {
            hostname = userName.substring(0, userName.length() - 5);
        } else if (userName.endsWith("@bad")) {
            hostname = userName.substring(0, userName.length() - 4);
        } else {
            hostname = userName;
        }

        log("\tcleanUserName(" + userName + "): " + hostname);

        return hostname;
    }

    /**
     * Handle the msgs sent to the worker queue.
     *
     * @param msg The msg to process.
     */
    private void processMessage(final Message msg) {

        // Every message posted in this class uses a LoginType ordinal as what.
        LoginType type = LoginType.values()[msg.what];
        currentType = type;

        log("processMessage(" + type + ")");

        try {

            if (type == LoginType.LOGOUT) {
                processLogout();
            } else if (type == LoginType.TERMINATE) {
                processTerminate();
            } else {

                // Native setup runs on the first login message and again after a terminate;
                // setLocalPath must come before init2, and checkDefaultTRM and the certificate
                // store follow it.
                if (!nativeInitialized) {

                    String localPath = context.getFilesDir().getAbsolutePath();
                    log("\tCalling the native init().");
                    log("\tsetLocalPath: " + localPath);
                    Zcloud.setLocalPath(localPath);

                    // A null external storage directory is passed to init2 as an empty path.
                    File directory = Environment.getExternalStorageDirectory();

                    Zcloud.init2(directory == null ? "" : directory.getAbsolutePath(), ZDetectionInternal.getTrackingId1(), ZDetectionInternal.getTrackingId2());
                    Zcloud.checkDefaultTRM();
                    PinnedCertStore.getInstance();
                    nativeInitialized = true;
                }

                Bundle b = (Bundle) msg.obj;
                String acceptor = b.getString("acceptor");

                // Checked after native setup but before any callback, so a login that arrives
                // while logged in is dropped quietly and does not count as an attempt.
                if (loggedIn) {
                    log("\tAlready logged in. Bypass attempt.");
                    return;
                }

                for (LoginListener listener : listeners) {
                    listener.onLoginStarted(this.context, type, acceptor);
                }

                // When applying the entitlement reports a change, detection is stopped and started
                // again before the login goes on.
                if(ZDetectionInternal.applyEntitlement(context)) {
                    log("New entitlement detected. Restart engine.");
                    Zips.stopDetection();
                    Zips.startDetection();
                }

                // Counted before the native call, so a retry scheduled from a failure callback
                // already sees this attempt. Example: after the first failure the count is 1, and
                // the next delay is 30 s.
                loginAttempts++;

                if (loginAttempts == 1) {
                    loginStartTime = System.currentTimeMillis();
                }

                // A tenant in the bundle takes precedence; otherwise the default applies, read at
                // processing time rather than when the request was queued.
                String tenantId = b.getString("tenantId");

                if(tenantId == null) {
                    tenantId = defaultTenantId;
                }

                initZcloudNative(acceptor, tenantId);

                // Saved before the attempt, so retryLogin can post this request again even if the
                // process method throws.
                this.lastLoginBundle = (Bundle) b.clone();
                this.lastLoginType = type;

                // Each branch stores its result in loggedIn; a type with no branch here leaves
                // loggedIn unchanged.
                if (type == LoginType.AUTH_TOKEN) {
                    loggedIn = processAuthTokenLogin(b);
                } else if (type == LoginType.CONFIG) {
                    loggedIn = processLoginWithConfigFile(b);
                } else if (type == LoginType.AUTO_HASH) {
                    loggedIn = processLoginWithDeviceHash(b);
                } else if (type == LoginType.MANUAL) {
                    loggedIn = processManualLogin(b);
                } else if (type == LoginType.GOOD_TOKEN) {
                    loggedIn = processLoginWithGood(b);
                } else if (type == LoginType.INTUNE_TOKEN) {
                    loggedIn = processLoginWithInTune(b);
                } else if (type == LoginType.LICENSE_TOKEN) {
                    loggedIn = processLoginWithLicenseJWT(b);
                } else if (type == LoginType.IAM_TOKEN) {
                    loggedIn = processIamTokenLogin(b);
                } else if (type == LoginType.ACTIVATION_TOKEN) {
                    loggedIn = processLoginWithActivationToken(b);
                } else if (type == LoginType.TENANT_DEVICE_ID) {
                    loggedIn = processLoginWithTenantId(b);
                }

                // On success, the ids resolved by initZcloudNative are saved, skipping empty ones.
                if(loggedIn) {

                    activeAcceptor = acceptor;

                    if(!TextUtils.isEmpty(deviceId)) {
                        DeviceIdStore.newInstance().saveDeviceId(context, deviceId);
                    }

                    if(!TextUtils.isEmpty(mdmId)) {
                        DeviceIdStore.newInstance().saveMdmId(context, mdmId);
                    }

                }
            }
        } catch (Exception ex) {

            for (LoginListener listener : listeners) {
                listener.onError(this.context, ex);
            }
        }

        currentType = null;
    }

    /**
     * Sets up the native client for one attempt, in this order: tenant, optional app id, agent
     * type, secure channel to the acceptor, device ids, version info and current network state.
     */
    private void initZcloudNative(String acceptor, String tenantId) {

        int connState = WifiHelper.getConnectionStateType(context);

        log("initZcloudNative:");
        log("\tsetSecureCommunicationChannel: " + acceptor);
        log("\tsetConnectionState: " + connState);
        log("\tsetDefaultTenantId: " + tenantId);

        Zcloud.setTenantId(tenantId);

        // When the host-app flag in the zcloud shared preferences is true the agent type is ZIPS;
        // otherwise it is ZIAP.
        boolean isZImpHost = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).getBoolean("com.prinevia.zips.hostapp", false);

        if(appId > 0) {
            log("\tsetApp: " + appId);
            Zcloud.setApp(appId);
        }

        AgentType agentType = isZImpHost ? AgentType.ZIPS : AgentType.ZIAP;

        Zcloud.setAgentType(agentType.ordinal());
        Zcloud.setSecureCommunicationChannel(acceptor, "zKey");

        // Empty ids are filled in from ZDetectionInternal and kept in the fields, so later
        // getDeviceId calls and the success path see the resolved values.
        mdmId = !TextUtils.isEmpty(mdmId) ? mdmId : ZDetectionInternal.getMdmId(context);
        deviceId = !TextUtils.isEmpty(deviceId) ? deviceId : ZDetectionInternal.getDeviceId(context);

        log("\tsetUniqueDeviceId: " + deviceId);
        log("\tsetUniqueMdmId: " + mdmId);

        // When the MDM id is present it is also sent as the unique device id; otherwise the device
        // id is sent.
        if (!TextUtils.isEmpty(mdmId)) {
            Zcloud.setUniqueDeviceId(mdmId);
        } else {
            Zcloud.setUniqueDeviceId(deviceId);
        }

        Zcloud.setUniqueMdmId(mdmId);
        Zcloud.setVersion("4", "15.0", "Multi", "11525");
        Zcloud.setConnectionState(connState, WifiHelper.getCurrentSSID(context), WifiHelper.getCurrentBSSID(context));
    }
}
