/*
 * Gathers the device's last Wi-Fi scan results into an access point list and marks the entry whose
 * BSSID matches the current connection. It also adds an extra entry for a connected network with a
 * hidden SSID. The handler answers the list-access-points event by logging the event timestamp,
 * building the list and sending it to Zcloud as the list-access-points command response.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.prinevia.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WifiAccessPointsHandler implements EventHandler {

    public static ZipsInternal.zCommandListWifiAccessPoints buildAccessPointList(Context context) {
        WifiManager localWifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // This stays empty when the connection info cannot be read, and the comparison below then
        // marks no scan entry as connected. equalsIgnoreCase also returns false when getBSSID
        // returned null.
        String bssid = "";
        try {
            bssid = localWifiManager.getConnectionInfo().getBSSID();
        } catch (Exception e) { }

        List<ScanResult> localList = new ArrayList<>();
        // Results are copied into a local list. Any failure fetching them is logged and leaves the
        // list empty, so an empty response is still sent.
        try {
            List<ScanResult> results = localWifiManager.getScanResults();
            localList.addAll(results);
        } catch (Throwable e) {
            ZLog.i("ListAccessPoints: "+e);
        }

        ZipsInternal.AccessPointList.Builder apl = ZipsInternal.AccessPointList.newBuilder();

        for(ScanResult sr : localList) {
            ZipsInternal.AccessPointList.AccessPoint.Builder accessPointBuilder = ZipsInternal.AccessPointList.AccessPoint.newBuilder();
            accessPointBuilder.setBssid(sr.BSSID);
            accessPointBuilder.setCapabilities(sr.capabilities);
            accessPointBuilder.setFrequency(sr.frequency);
            accessPointBuilder.setLevel(sr.level);
            accessPointBuilder.setSsid(sr.SSID);
            // BSSIDs are compared ignoring case, so upper- and lower-case hex forms of the same
            // address match.
            accessPointBuilder.setIsConnected(sr.BSSID.equalsIgnoreCase(bssid));
            apl.addAccesspoints(accessPointBuilder.build());
        }

        try {
            // A hidden-SSID connection is added as its own entry with empty capabilities and zero
            // frequency and level, marked connected. Any exception here drops just this entry.
            if (localWifiManager.getConnectionInfo().getHiddenSSID()) {
                ZipsInternal.AccessPointList.AccessPoint.Builder accessPointBuilder = ZipsInternal.AccessPointList.AccessPoint.newBuilder();
                accessPointBuilder.setBssid(localWifiManager.getConnectionInfo().getBSSID());
                accessPointBuilder.setCapabilities("");
                accessPointBuilder.setFrequency(0);
                accessPointBuilder.setLevel(0);
                accessPointBuilder.setSsid(localWifiManager.getConnectionInfo().getSSID());
                accessPointBuilder.setIsConnected(true);
                apl.addAccesspoints(accessPointBuilder.build());
          }
        } catch (Exception e) { }



        ZipsInternal.zCommandListWifiAccessPoints.Builder cmdBuilder = ZipsInternal.zCommandListWifiAccessPoints.newBuilder();
        // The response is stamped with the build time, not the event's timestamp, which is only
        // logged.
        cmdBuilder.setTimestamp(System.currentTimeMillis());
        cmdBuilder.setAplist(apl.build());
        ZipsInternal.zCommandListWifiAccessPoints command = cmdBuilder.build();

        return command;
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_LIST_ACCESSPOINTS;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String id) {
        ZipsInternal.zEventListWifiAccessPoints action = event.getActionListWifiAccessPoints();

        ZLog.i("Running command: List Wifi Accesspoints", "timestamp", new Date(action.getTimestamp()));
        // List the access points
        ZipsInternal.zCommandListWifiAccessPoints command = buildAccessPointList(context);

        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_LIST_ACCESSPOINTS, ZipsInternal.zIPSCommand.newBuilder().setResponseListWifiAccessPoints(command).build());
    }
}
