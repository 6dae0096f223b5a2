/*
 * Saves and reads string values by key in the private SharedPreferences file "zdetection_urls",
 * which it opens through the application context provided by ZDetectionInternal.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zlog.ZLog;

public class ZDetectionUrls {

    private static SharedPreferences getPreferences() {
        return ZDetectionInternal.getAppContext().getSharedPreferences(
                "zdetection_urls", Context.MODE_PRIVATE);
    }

    private static void logInfo(String text) {
        ZLog.i("ZDetectionUrls: " + text);
    }

    public static void setUrl(String key, String value) {
        logInfo("setUrl: " + key + " value:" + value);
        // commit writes synchronously before returning, so a getUrl made right afterwards sees the
        // new value.
        getPreferences().edit().putString(key, value).commit();
    }

    public static String getUrl(String key) {
        // A key that was never set returns an empty string.
        return getPreferences().getString(key, "");
    }
}
