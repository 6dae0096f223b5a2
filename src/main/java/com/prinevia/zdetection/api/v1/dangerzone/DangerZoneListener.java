package com.prinevia.zdetection.api.v1.dangerzone;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import com.prinevia.position.ZPosition;

import java.util.List;

/**
 * Notified of DangerZone findings (DangerZoneController.setListener).
 */
public interface DangerZoneListener {
    void onDangerousConnection(WifiInfo wifiInfo);

    void onDangerousProximity(ZPosition position, List<ScanResult> scanResults);
}
