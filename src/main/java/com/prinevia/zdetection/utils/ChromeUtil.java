package com.prinevia.zdetection.utils;

import android.content.Context;

/**
 * Tells whether the app runs as an Android app on Chrome OS.
 */
public final class ChromeUtil {

    private ChromeUtil() {
    }

    public static boolean isChromeOs(Context context) {
        return context != null && context.getPackageManager().hasSystemFeature("org.chromium.arc");
    }
}
