/*
 * Sends analytics events to Mixpanel. init records the context and an enabled flag, and the client
 * instance is created lazily by checkAndStart on the first send. The token used depends on whether
 * the app is a release package. Each send method first passes through checkAndStart, builds a
 * JSONObject of properties keyed by MPEVENTS display names, and tracks it. setEnabled(false) drops
 * the instance, and a later re-enable creates a new one on the next send.
 */
package com.elrero.centaur.android;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.elrero.common.MiLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanel {
    private static final String TAG = "MixPanel";

    /**
     * Null until the first successful checkAndStart, and reset to null whenever analytics is
     * disabled.
     */
    private MixpanelAPI mixPanel;
    /**
     * Defaults to true, so sends work even before init. In that case, however, context is still
     * null when the instance is created.
     */
    private boolean     isEnabled = true;
    private Context     context;

    private static final String MIXPANEL_PROD_TOKEN = "MIXPANEL_PROD_TOKEN_PLACEHOLDER";
    private static final String MIXPANEL_DEVE_TOKEN = "MIXPANEL_DEV_TOKEN_PLACEHOLDER";

    /**
     * Records settings only and does not create the client. Returns false when analytics is
     * disabled, clearing any existing instance.
     */
    public boolean init(boolean enabled, Context context)
    {
        this.context = context;
        this.isEnabled = enabled;

        if (!this.isEnabled) {
            MiLog.d(TAG, "Analytics(mp) is disabled by configuration");
            mixPanel = null;
            return false;
        }

        return true;
    }

    /**
     * Lazily obtains the client on first use and returns whether sending can proceed. The result
     * is false while disabled or if getInstance produced null.
     */
    private boolean checkAndStart()
    {
        if (!this.isEnabled) {
            return false;
        }

        if (mixPanel == null) {
            MiLog.d(TAG, "Analytics (mp) is enabled: ");

            // Release builds use the production token; all other builds use the development token.
            if (GlobalState.isReleasePackage()) {
                mixPanel = MixpanelAPI.getInstance(context, MIXPANEL_PROD_TOKEN, false);
            } else{
                mixPanel = MixpanelAPI.getInstance(context, MIXPANEL_DEVE_TOKEN, false);
            }
        }

        return mixPanel != null;
    }

    public void flush()
    {
        // Nothing is flushed if no event has ever been sent, because the instance does not exist
        // yet.
        if (this.isEnabled && mixPanel != null) {
            mixPanel.flush();
        }
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Disabling discards the instance so that checkAndStart must build it again after a re-enable.
     */
    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
        if (!isEnabled && null != mixPanel) {
            mixPanel = null;
        }
    }

    /**
     * Tracks a single event with one property. It returns false if analytics is unavailable or the
     * JSON could not be built.
     */
    public boolean sendProperty(MPEVENTS event, MPEVENTS property, String value) {
        if (!checkAndStart()) {
            return false;
        }

        try {
            MiLog.d(TAG, "send mp event :" + event.toString() + "." + property.toString() + " = " + value);

            JSONObject props = new JSONObject();
            props.put(property.toString(), value);
            mixPanel.track(event.toString(), props);
            return true;
        } catch (JSONException e) {
            MiLog.d(TAG, "JSONException: " + e);
        }
        return false;
    }

    /**
     * Tracks one event per list element, each carrying one property. For example, three values
     * produce three track calls. A null or empty list returns true without tracking anything.
     */
    public boolean sendProperty(MPEVENTS event, MPEVENTS property, ArrayList<String> valueArray) {
        if (!checkAndStart()) {
            return false;
        }

        try {
            MiLog.d(TAG, "send mp multiple events: " + event.toString() + "." + property.toString() + " count: " + (null == valueArray ? 0 : valueArray.size()));

            if (null == valueArray || valueArray.size() <= 0)
                return true;

            for (String value : valueArray) {
                JSONObject props = new JSONObject();
                props.put(property.toString(), value);
                mixPanel.track(event.toString(), props);
            }

            return true;
        } catch (JSONException e) {
            MiLog.d(TAG, "JSONException: " + e);
        }
        return false;
    }

    /**
     * Sends a single "Tunnel Features" event describing the tunnel configuration.
     */
    public boolean sendTunnelFeatures(boolean splitNetwork,
                                      boolean splitDns,
                                      boolean isBlacklist,
                                      String container,
                                      String tunnelType,
                                      String accessCluster,
                                      String emmPrefix) {
        if (!checkAndStart()) {
            return false;
        }

        try {
            MiLog.d(TAG, "send: " + MPEVENTS.MPE_FEATURES.toString());

            JSONObject prop = new JSONObject();

            prop.put(MPEVENTS.MPE_SPLIT.toString(), splitNetwork);
            prop.put(MPEVENTS.MPE_SPLIT_DNS.toString(), splitDns);
            // The boolean is stored as a label rather than true or false under the "App List" key.
            prop.put(MPEVENTS.MPE_WHITELIST.toString(), isBlacklist ? "blacklist" : "whitelist");
            prop.put(MPEVENTS.MPE_CONTAINER.toString(), container);
            prop.put(MPEVENTS.MPE_TUNNEL_TYPE.toString(), tunnelType);
            // Null cluster and prefix values are replaced with empty strings so that both keys are
            // always present.
            prop.put(MPEVENTS.MPE_ACCESS_CLUSTER.toString(), accessCluster == null ? "" : accessCluster);
            prop.put(MPEVENTS.MPE_EMM_PREFIX.toString(), emmPrefix == null ? "" : emmPrefix);

            mixPanel.track(MPEVENTS.MPE_FEATURES.toString(), prop);
            return true;
        } catch (JSONException e) {
            MiLog.d(TAG, "JSONException: " + e);
        }

        return false;
    }

    /**
     * Each constant's display name serves as an event name or a property key, depending on where
     * it is used.
     */
    public enum MPEVENTS
    {
        MPE_TUNNEL ("Tunnel"),
        MPE_APPS_BLACKLIST("Tunnel App Blacklist"),
        MPE_APPS_WHITELIST("Tunnel App Whitelist"),
        MPE_FEATURES("Tunnel Features"),
        MPE_TYPE("Type"),
        MPE_BUNDLEID("Bundle ID"),
        MPE_SPLIT("Split Tunnel"),
        MPE_SPLIT_DNS("Split DNS"),
        MPE_WHITELIST("App List"),
        MPE_CONTAINER("Container"),
        MPE_TUNNEL_TYPE("Tunnel Type"),
        MPE_ACCESS_CLUSTER("Access Cluster"),
        MPE_EMM_PREFIX("EMM Prefix");

        private String name;

        MPEVENTS(String eventName) {
            name = eventName;
        }

        /**
         * Returns the display name, so toString() yields keys such as "Split DNS" rather than the
         * constant name.
         */
        public String toString() {
            return this.name;
        }
    }


}
