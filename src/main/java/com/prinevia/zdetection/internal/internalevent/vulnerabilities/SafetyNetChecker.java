/*
 * Saves an API key under "apikey" in the private "safety_net" preferences file and, when run,
 * passes control to SafetyNetHandler.check instead of deciding on a threat itself. getThreatType
 * reports ANDROID_COMPATIBILITY_TESTING, while shouldCheck also admits ANDROID_BASIC_INTEGRITY
 * collection.
 */
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.SafetyNetHandler;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.utils.ChromeUtil;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Stores the SafetyNet API key and hands evaluation over to SafetyNetHandler.
 */
public class SafetyNetChecker extends VulnerabilityCheck {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("safety_net", Context.MODE_PRIVATE);
    }

    /**
     * Null or empty keys are logged as errors and leave any previously stored key unchanged. apply
     * makes the new value visible to this process at once and writes it to disk asynchronously.
     */
    public static void setApiKey(Context context, String apikey) {
        if (apikey != null && (!apikey.isEmpty())) {
            ZLog.i("SafetyNetChecker received new apikey from TRM");
            getPreferences(context).edit().putString("apikey", apikey).apply();
        } else {
            ZLog.e("SafetyNetChecker - Error, attempting to set blank apikey from TRM");
        }
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.ANDROID_COMPATIBILITY_TESTING;
    }

    /**
     * Returns false on Chrome OS before consulting collection state. Otherwise, collecting either
     * integrity type is enough to run the check.
     */
    @Override
    public boolean shouldCheck(final Context context) {
        if (ChromeUtil.isChromeOs(context)) {
            return false;
        }
        return (isCollecting(context, ThreatType.ANDROID_BASIC_INTEGRITY) ||
                isCollecting(context, ThreatType.ANDROID_COMPATIBILITY_TESTING));
    }

    @Override
    protected void evaluate(final Context context, final ZipsInternal.zIPSEvent ipsEvent) {
        SafetyNetHandler.check(context);
    }

}
