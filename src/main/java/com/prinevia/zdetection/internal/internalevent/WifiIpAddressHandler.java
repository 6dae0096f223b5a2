package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.prinevia.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Get the wifi ip address assigned to the device
 */

public class WifiIpAddressHandler implements EventHandler {

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String id) {
        //
        // Get the wifi ip address assigned to the device
        //
        ZLog.i("Running command: Get wifi ip Address");
        int ipwifi = getWifiIpAddress(context);
        // Logs the raw int, not the dotted form.
        ZLog.i("Running command: wifi ip address=" + ipwifi);

        ZipsInternal.zCommandGetWifiIPAddress zWifiAddress = ZipsInternal.zCommandGetWifiIPAddress.newBuilder()
                .setIpAddress(ipwifi)
                .setTimestamp(System.currentTimeMillis())
                .build();

        ZipsInternal.zIPSCommand commandBuilder = ZipsInternal.zIPSCommand.newBuilder()
                .setResponseGetWifiIPAddress(zWifiAddress)
                .build();

        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_WIFI_IP_ADDRESS, commandBuilder);
    }

    public int getWifiIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

            return ipAddress;
        }
        return 0;
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_GET_WIFI_IP_ADDRESS;
    }
}
