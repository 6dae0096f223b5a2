/*
 * Holds one VPN profile's JSON config, its connection state and three flags, and copies the config
 * and flags to and from SharedPreferences under fixed keys. The connection state and error message
 * stay in memory only.
 */
package com.elrero.centaur.android;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** store one vpn profile */
class VpnProfile {
    public enum CONNSTATE {
        /**
         * The codes don't follow declaration order: DISCONNECTING is 3 but is declared after
         * CONNECTED (4), so use getState rather than ordinal.
         */
        IDLE(1), CONNECTING(2), CONNECTED(4), DISCONNECTING(3), FAILED(5), DELETED(6);
        private final int state;
        CONNSTATE(int state) {
            this.state = state;
        }
        public int getState() {
            return state;
        }
    }
    CONNSTATE state = CONNSTATE.IDLE;
    JSONObject config;
    String errMsg = "";
    int modeFIPS;
    boolean autoRetry;
    boolean inKnox;

    VpnProfile() {}
    VpnProfile(JSONObject cfg) {
        config = cfg;
    }

    void exportTo(SharedPreferences prefs) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString("config", config.toString());
        e.putInt("modeFIPS", modeFIPS);
        e.putBoolean("autoRetry", autoRetry);
        e.putBoolean("inKnox", inKnox);
        e.apply();
    }

    void importFrom(SharedPreferences prefs) throws JSONException {
        // Missing keys fall back to an empty JSON object, 0 and false.
        config = new JSONObject(prefs.getString("config", "{}"));
        modeFIPS = prefs.getInt("modeFIPS", 0);
        autoRetry = prefs.getBoolean("autoRetry", false);
        inKnox = prefs.getBoolean("inKnox", false);
    }
}
