// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): keeps the registered
// network monitor profiles and which of them collect. A registration is answered with the NPA_STATUS
// broadcast. No device flows exist here, so no flow records are produced.
package com.samsung.android.knox.net.nap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.knox.log.AuditLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkAnalytics {
    private static final String ACTION_NPA_STATUS = "com.samsung.android.knox.intent.action.NPA_STATUS";
    private static final String EXTRA_REGISTRATION_STATUS = "com.samsung.android.knox.intent.extra.REGISTRATION_STATUS";

    private final Context context;
    /** Profile name to its profile_attribute JSON. */
    private final Map<String, JSONObject> profiles = new HashMap<>();
    private final Set<String> started = new HashSet<>();

    public NetworkAnalytics(Context context) {
        this.context = context;
    }

    /** @return 1 when the profile is registered, else 0. */
    public synchronized int isProfileActivated(String profileName) {
        return profiles.containsKey(profileName) ? 1 : 0;
    }

    /**
     * Registers the profile of {"NETWORK_ANALYTICS_PARAMETERS":{"profile_attribute":{"profile_name",...}}}.
     * @return 0, or -1 when the JSON is not such a profile; the NPA_STATUS broadcast carries the same status.
     */
    public int registerNetworkMonitorProfile(String profileJson) {
        int status;
        try {
            JSONObject attribute = new JSONObject(profileJson).getJSONObject("NETWORK_ANALYTICS_PARAMETERS")
                    .getJSONObject("profile_attribute");
            synchronized (this) {
                profiles.put(attribute.getString("profile_name"), attribute);
            }
            AuditLog.record("NetworkAnalytics", "register profile " + attribute.getString("profile_name"));
            status = 0;
        } catch (JSONException | NullPointerException e) {
            status = -1;
        }
        Intent intent = new Intent(ACTION_NPA_STATUS);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_STATUS, status);
        context.sendBroadcast(intent);
        return status;
    }

    /** @return 0 when the registered profile starts collecting, -1 when it is not registered. */
    public synchronized int start(String profileName, Bundle parameters) {
        if (!profiles.containsKey(profileName)) {
            return -1;
        }
        started.add(profileName);
        AuditLog.record("NetworkAnalytics", "start " + profileName);
        return 0;
    }

    public synchronized int stop(String profileName) {
        if (!started.remove(profileName)) {
            return -1;
        }
        AuditLog.record("NetworkAnalytics", "stop " + profileName);
        return 0;
    }

    public synchronized boolean isStarted(String profileName) {
        return started.contains(profileName);
    }

    public synchronized int unregisterNetworkMonitorProfile(String profileName) {
        started.remove(profileName);
        if (profiles.remove(profileName) == null) {
            return -1;
        }
        AuditLog.record("NetworkAnalytics", "unregister profile " + profileName);
        return 0;
    }
}
