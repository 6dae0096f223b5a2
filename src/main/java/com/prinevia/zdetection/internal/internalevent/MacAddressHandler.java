package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.prinevia.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Retrieve the phone mac address.
 */

public class MacAddressHandler implements EventHandler {

    /**
     * Sends the Wi-Fi MAC address with the current epoch-millisecond timestamp; an unavailable
     * address goes out as "".
     */
    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String id) {
        //
        // Retrieve the mac address.
        //
        ZLog.i("Running command: Get Mac Address");
        String macaddress = getMacAddress(context);

        ZipsInternal.zCommandGetMacAddress zMacAddress = ZipsInternal.zCommandGetMacAddress.newBuilder()
                .setMacAddress(macaddress)
                .setTimestamp(System.currentTimeMillis())
                .build();

        ZipsInternal.zIPSCommand commandBuilder = ZipsInternal.zIPSCommand.newBuilder()
                .setResponseGetMacAddress(zMacAddress)
                .build();

        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_MAC_ADDRESS, commandBuilder);
    }

    /**
     * Never returns null, because protobuf setters reject null; a missing address becomes the
     * empty string.
     */
    public static String getMacAddress(Context context) {
        WifiManager manager=(WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String macAddress =  manager.getConnectionInfo().getMacAddress();
        return macAddress == null ? "" : macAddress;
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_GET_MAC_ADDRESS;
    }
}
