package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.EventHandler;
import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Handles EVENT_GET_ACCESS_POINT.
 */
public class AccessPointHandler implements EventHandler {

    private static void log(String message) {
        ZLog.i("GetAccessPoint: " + message);
    }

    /**
     * Reports the current Wi-Fi network to the console. Every field must be non-null, because
     * protobuf setters reject null.
     */
    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String id) {
        log("handle()");

        String bssid = WifiHelper.getCurrentBSSID(context);
        String ssid = WifiHelper.getCurrentSSID(context);
        String subnet = WifiHelper.getCurrentSubnet(context);
        String encryption = WifiHelper.getCurrentEncryption(context);

        // Note! Do not send null strings to Prinevia Console (across JNI),
        // it make the JSONObject throw an exception
        if (TextUtils.isEmpty(bssid)) {
            bssid = "Unknown";
        }

        // Falls back to the BSSID, so when both are empty the SSID is also sent as "Unknown".
        if (TextUtils.isEmpty(ssid)) {
            ssid = bssid;
        }

        log("\tbssid: " + bssid);
        log("\tssid: " + ssid);
        log("\tsubnet: " + subnet);
        log("\tencryption: " + encryption);

        ZipsInternal.zIPSCommand commandBuilder = ZipsInternal.zIPSCommand.newBuilder()
                .setResponseGetAccessPoint(ZipsInternal.zCommandGetAccessPoint.newBuilder()
                        .setBssid(bssid)
                        .setSsid(ssid)
                        .setSubnet(subnet)
                        .setEncryption(encryption))
                .build();

        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_ACCESS_POINT, commandBuilder);
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_GET_ACCESS_POINT;
    }
}
