/*
 * Holds the state one profile reports to the other: which profile it is, the package, cloud and
 * engine states and, when activation sharing is on, the activation data. The Context constructor
 * snapshots the local state for the listener's reply, and toJson writes it under fixed keys.
 * fromJson rebuilds a copy from the peer's reply, filling defaults for anything missing or
 * invalid.
 */
package com.prinevia.zdetection.afw;

import android.content.Context;

import com.prinevia.config.ConfigController;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.internal.DetectionLoginManager;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zlog.ZLog;

import org.json.JSONObject;

public class ZiapProfile {

    //
    // Data that is shared with zIAP.
    //
    // The main purpose here it to communicate the state and which profile
    // this is.
    //
    private String profile; // PERSONAL or WORK
    private String packageName;
    private ZCloudState cloudState = ZCloudState.NOT_RUNNING;
    private ZEngineState engineState = ZEngineState.NOT_DETECTING;
    /**
     * Activation fields stay empty unless the sending profile shares activation data.
     */
    private String activationToken = "";
    private boolean activatePersonal = false;
    private String acceptor = "";

    private String deviceId = "";
    private String mdmId = "";
    private String tenantId = "";

    private ZiapProfile() {}

    protected static void log(String message, Object... args) {
        ZLog.i("ZiapProfile:" + message, args);
    }

    public String getAcceptor() {
        return acceptor;
    }
    public boolean getActivatePersonal() {
        return activatePersonal;
    }
    public String getActivationToken() {
        return activationToken;
    }
    public ZCloudState getCloudState() {
        return cloudState;
    }
    public ZEngineState getDetectionState() {
        return engineState;
    }

    public String getDeviceId() {
        return deviceId;
    }
    public String getMdmId() {
        return mdmId;
    }
    public String getTenantId() {
        return tenantId;
    }

    /**
     * Returns an empty string both for an absent key and when getString throws, such as for a JSON
     * null.
     */
    private static String optString(JSONObject json, String key) {
    try {
        if (json.has(key)) {
            return json.getString(key);
        }
    } catch (Exception e) {
        log("Exception: " + e);
    }
    return "";
}

    /**
     * Parse an instance of this class from JSON.
     *
     * @param json A valid JSON object.  Fields that were not found will be
     *      populated with defaults.
     * @return An instance of this class.
     */
    static ZiapProfile fromJson(JSONObject json) {
        ZiapProfile res = new ZiapProfile();

        res.profile = optString(json, "profile");
        res.packageName = optString(json, "package");
        {
            try {
                // A missing key gives an empty string, and valueOf of an empty string throws, so
                // an absent or unknown state falls back to NOT_RUNNING.
                res.cloudState = ZCloudState.valueOf(optString(json, "zcloud"));
            } catch (Exception e) {
                log("Exception: " + e);
                res.cloudState = ZCloudState.NOT_RUNNING;
            }
        }
        {
            try {
                res.engineState = ZEngineState.valueOf(optString(json, "zengine"));
            } catch (Exception e) {
                log("Exception: " + e);
                res.engineState = ZEngineState.NOT_DETECTING;
            }
        }
        try {
            // getBoolean throws on a missing key, so a reply without enroll_personal reads as
            // false.
            res.activatePersonal = json.getBoolean("enroll_personal");
        } catch (Exception e) {
            log("Exception: " + e);
            res.activatePersonal = false;
        }

        res.activationToken = optString(json, "activation_token");

        res.mdmId = optString(json, "mdm_id");
        res.tenantId = optString(json, "tenant_id");
        res.deviceId = optString(json, "device_id");

        res.acceptor = optString(json, "acceptor");

        return res;
    }

    ZiapProfile(Context context) {
        this.profile = ZDetectionInternal.isWorkProfile() ? "WORK" : "PERSONAL";
        this.packageName = context.getPackageName();
        // With no detection state yet, the field defaults NOT_RUNNING and NOT_DETECTING are sent.
        if (DetectionLoginManager.getInstance().getDetectionState() != null) {
            this.cloudState = DetectionLoginManager.getInstance().getDetectionState().cloudState;
            this.engineState = DetectionLoginManager.getInstance().getDetectionState().engineState;
        }
        this.activatePersonal = ZDetectionInternal.getShareActivationData();
        // The token and the ids are copied only when sharing activation data; otherwise they stay
        // empty strings.
        if (this.activatePersonal) {
            this.activationToken = ConfigController.getLicenseJWT();
            this.deviceId = ZDetectionInternal.getDeviceId(context);
            this.mdmId = ZDetectionInternal.getMdmId(context);
            this.tenantId = ZDetectionInternal.getTenantId(context);
            this.acceptor = ZDetectionInternal.getAcceptor(context);
        }
    }
    /**
     * Keys must match the ones fromJson reads; the enum states go in as objects and are read back
     * with valueOf, so their text must be the constant name.
     */
    JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("zcloud", cloudState);
            obj.put("profile", profile);
            obj.put("package", packageName);
            obj.put("zengine", engineState);
            obj.put("enroll_personal", activatePersonal);
            obj.put("activation_token", activationToken);
            obj.put("device_id", deviceId);
            obj.put("mdm_id", mdmId);
            obj.put("tenant_id", tenantId);
            obj.put("acceptor", acceptor);
        } catch (Exception e) {}
        // A failing put is swallowed, leaving only the keys written before it.
        return obj;
    }
}
