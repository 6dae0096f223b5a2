package com.prinevia.zdetection.internal;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zlog.ZLog;

/**
 * Turns a push (or a poll) into a command fetch. The cloud I/O itself is done by the zcloud
 * native layer, which is asked to sync; the commands it reads come back through
 * Zcloud.cloudCommand.
 */
public final class PushNotificationHelper {

    private PushNotificationHelper() {
    }

    /**
     * Asks the cloud layer to fetch the queued commands. Nothing is fetched without a commands URL,
     * which the TRM hands out after login.
     */
    public static void requestCommandFetch(String url) {
        ZLog.i("PushNotificationHelper: requestCommandFetch(" + url + ")");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Zcloud.sendSync();
    }

    /**
     * Stores a new push token; a changed token is not registered yet, so it is sent with the next
     * sync.
     */
    public static void updatePushToken(Context context, String token) {
        ZLog.i("PushNotificationHelper: updatePushToken()");
        if (TextUtils.isEmpty(token) || token.equals(ZipsStatistics.getStat(ZipsStatistics.STAT_PUSH_TOKEN))) {
            return;
        }
        ZipsStatistics.setStat(ZipsStatistics.STAT_PUSH_TOKEN, token);
        ZipsStatistics.setBooleanStat(ZipsStatistics.STAT_PUSH_TOKEN_REGISTERED, false);
        Zcloud.sendSync();
    }
}
