/*
 * Reads and writes identifiers kept in the private "zcloud" preferences file: the "mdmId" and
 * "deviceID" strings, plus the "AUTH_TOKEN" entry. The getters catch any exception and return an
 * empty string, so a missing key and a failed read look the same to callers. The save methods
 * write only when the new value differs from the stored one, and they report whether a write
 * happened.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.zlog.ZLog;

public class DeviceIdStore {
    private static void log(String msg) {
        ZLog.i("DeviceIdHelper: " + msg);
    }

    // Utility for apps to find out the same Id that ZIPS tracks.
    public String getMdmId(Context context) {
        String uniqueMdmID = "";

        try {
            // Get store data
            SharedPreferences sharedPreferences = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);

            // Get unique MDM ID
            uniqueMdmID = sharedPreferences.getString("mdmId", "");
        } catch (Exception e) {
            log("\tException: " + e);
        }

        return uniqueMdmID;
    }

    public void resetAuthToken(Context context) {
        log("resetAuthToken");

        // Get store data
        SharedPreferences sharedPreferences = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
        // Blanks the token instead of removing the key, so a later read of it gets "" rather than
        // a missing entry. Unlike the getters, this method does not catch exceptions.
        sharedPreferences.edit().putString("AUTH_TOKEN", "").apply();
    }

    public static DeviceIdStore newInstance() {
        return new DeviceIdStore();
    }

    public String getDeviceId(Context context) {
        log("getDeviceId()");
        String deviceID = "";

        try {
            SharedPreferences store = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
            deviceID = store.getString("deviceID", "");
        } catch (Exception e) {
            log("\tException: " + e);
        }
        return deviceID;
    }

    public boolean saveMdmId(Context context, String mDmId) {
        log("saveUniqueMdmID(): " + mDmId);
        SharedPreferences store = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
        // TextUtils.equals accepts nulls, so the stored value (default "") can be compared with
        // any argument. For example, with "abc" stored, saving "abc" returns false and writes
        // nothing, while saving "xyz" writes and returns true.
        if (!TextUtils.equals(store.getString("mdmId", ""), mDmId)) {
            store.edit().putString("mdmId", mDmId).apply();
            log("\tValue changed..");
            return true;
        } else {
            log("\tValue equal..");
            return false;
        }
    }

    public boolean saveDeviceId(Context context, String s) {
        log("saveUniqueDeviceID(): " + s);
        SharedPreferences store = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);

        // Same compare-then-write rule as saveMdmId, applied to the "deviceID" key.
        if (!TextUtils.equals(store.getString("deviceID", ""), s)) {
            store.edit().putString("deviceID", s).apply();
            log("\tValue changed..");
            return true;
        } else {
            log("\tValue equal..");
            return false;
        }
    }

}
