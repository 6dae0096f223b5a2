package com.prinevia.zdetection.api.v1.dangerzone;

import java.util.Date;

/**
 * A network access point known to DangerZone.
 */
public interface DangerZonePoint {
    String getId();

    String getSsid();

    String getBssid();

    String getCapabilities();

    double getLat();

    double getLng();

    int getCriticalCount();

    int getElevatedCount();

    Date getLastAttackDate();

    boolean isDangerous();

    boolean isInScanList();

    boolean isOpen();
}
