package com.prinevia.config;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zlog.ZLog;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Holds the licence state and the login configuration of the detection library: acceptor, tenant,
 * device and MDM ids, login credentials and the entitlements.
 * <p>
 * The licence format and its verification key are not part of this library, so no licence key can
 * be verified: every key is refused and hasLicense() stays false. The other values come from the
 * setters and from the configuration files read by initConfig.
 */
public class ConfigController {

    /**
     * Configuration files in the app's files folder, read in this order by initConfig; a value in
     * a later file replaces the same value of an earlier one. LogoutHandler deletes them.
     */
    private static final String[] CONFIG_FILES = {
            "config.json",
            "zdetection_config.json"
    };

    /**
     * Entitlements of the accepted licence, handed to the native engine. Null without a licence.
     */
    public static String h;
    /**
     * Device id.
     */
    public static String deviceId;
    /**
     * MDM id.
     */
    public static String mdmId;
    public static String acceptor;
    public static String username;
    public static String password;
    public static String activationId;
    /**
     * Local data of a login made before this time ("yyyy/MM/dd HH:mm", UTC) is cleared.
     */
    public static String ignoreLoginBefore;
    /**
     * App id sent to the cloud; a non-positive value sends none.
     */
    public static int appId = -1;

    private static String tenantId;
    /**
     * When set, a saved auth token is not used and the configured login runs instead.
     */
    private static boolean force;

    private ConfigController() {
    }

    private static void log(String message) {
        ZLog.i("ConfigController: " + message);
    }

    /**
     * @deprecated use {@link #setLicenseKey(Context, byte[])}.
     * @return false: no licence key can be verified.
     */
    @Deprecated
    public static boolean setLicenseKey(byte[] licenseKey, boolean debugLoggingOn) {
        try {
            return setLicenseKey(null, licenseKey);
        } catch (LicenseKeyException e) {
            log("setLicenseKey: " + e.getMessage());
            return false;
        }
    }

    /**
     * Refuses every key, as no licence key can be verified: false for an empty key, a
     * LicenseKeyException for any other.
     *
     * @return false if no key was given.
     * @throws LicenseKeyException if the key is not accepted.
     */
    public static boolean setLicenseKey(Context context, byte[] licenseKey) {
        if (licenseKey == null || licenseKey.length == 0) {
            log("setLicenseKey: no key");
            return false;
        }
        throw new LicenseKeyException("The licence key cannot be verified");
    }

    /**
     * @return true if a licence key has been accepted; never, as no key can be verified.
     */
    public static boolean hasLicense() {
        return false;
    }

    /**
     * Loads the licence saved by an earlier accepted key. No key is ever accepted, so none is
     * saved.
     *
     * @return true if a saved licence was loaded.
     */
    public static boolean readSavedLicenseKey(Context context) {
        return false;
    }

    public static void clearLicenseKey(Context context) {
        log("clearLicenseKey");
        h = null;
    }

    /**
     * @return the JWT of the accepted licence, or null when there is none.
     */
    public static String getLicenseJWT() {
        return null;
    }

    /**
     * @return true if the entitlements of the accepted licence include the feature.
     */
    public static boolean isFeatureEnabled(EntitlementFeature feature) {
        return hasLicense() && h != null && h.contains(feature.name());
    }

    public static String getAcceptor() {
        return acceptor;
    }

    public static void setAcceptor(String newAcceptor) {
        acceptor = newAcceptor;
    }

    public static String getTenantId(Context context) {
        return tenantId;
    }

    public static void setTenantId(String newTenantId) {
        tenantId = newTenantId;
    }

    public static void setDeviceId(String newDeviceId) {
        deviceId = newDeviceId;
    }

    public static void setMdmId(String newMdmId) {
        mdmId = newMdmId;
    }

    /**
     * @return true if the configuration holds a user name or an activation id to log in with.
     */
    public static boolean hasLogin() {
        return !TextUtils.isEmpty(username) || !TextUtils.isEmpty(activationId);
    }

    public static boolean isForce() {
        return force;
    }

    /**
     * Reads the configuration files (JSON objects) from the app's files folder. Only the keys a
     * file holds change a value: acceptor, tenant_id, device_id, mdm_id, username, password,
     * activation_id, app_id, force and ignore_login_before. A file that cannot be read is
     * skipped.
     */
    public static void initConfig(Context context) {
        log("initConfig");
        if (context == null) {
            return;
        }
        for (String name : CONFIG_FILES) {
            File file = new File(context.getFilesDir(), name);
            if (!file.exists()) {
                continue;
            }
            try {
                applyConfig(new JSONObject(readFile(file)));
                log("\tRead " + name);
            } catch (Exception e) {
                log("\tFailed to read " + name + ": " + e);
            }
        }
    }

    private static void applyConfig(JSONObject config) {
        if (config.has("acceptor")) {
            acceptor = config.optString("acceptor");
        }
        if (config.has("tenant_id")) {
            tenantId = config.optString("tenant_id");
        }
        if (config.has("device_id")) {
            deviceId = config.optString("device_id");
        }
        if (config.has("mdm_id")) {
            mdmId = config.optString("mdm_id");
        }
        if (config.has("username")) {
            username = config.optString("username");
        }
        if (config.has("password")) {
            password = config.optString("password");
        }
        if (config.has("activation_id")) {
            activationId = config.optString("activation_id");
        }
        if (config.has("app_id")) {
            appId = config.optInt("app_id", -1);
        }
        if (config.has("force")) {
            force = config.optBoolean("force", false);
        }
        if (config.has("ignore_login_before")) {
            ignoreLoginBefore = config.optString("ignore_login_before");
        }
    }

    private static String readFile(File file) throws java.io.IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            while (offset < data.length) {
                int read = in.read(data, offset, data.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            return new String(data, 0, offset, StandardCharsets.UTF_8);
        }
    }
}
