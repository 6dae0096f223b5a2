package com.prinevia.zdetection.api.v1.dangerzone;

import java.util.List;

/**
 * Receives the result of one DangerZone request.
 */
public interface DangerZoneRequestListener {

    /**
     * Kind of request: the connected network, the points in a region, or the points near a
     * position.
     */
    enum DZ_REQUEST_TYPE {
        CURRENT,
        REGION,
        NEAR
    }

    void onRequestComplete(DZ_REQUEST_TYPE type, List<DangerZonePoint> results);

    void onRequestError(DZ_REQUEST_TYPE type);
}
