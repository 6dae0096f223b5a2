package com.prinevia.zips.internal.internalevent;

import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Builds the cloud events that internal event handlers report.
 */
public class EventHelper {

    /**
     * A TRAFFIC_TAMPERING threat for the URL whose content was changed in transit. The body of
     * the tampered download and the text naming the changed entries stay with the caller's log;
     * the event carries the URL.
     */
    public static ZipsZcloud.zIPSEvent getZIPSEvent(byte[] body, String url, String text) {
        ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ZipsZcloud.threat_type.TRAFFIC_TAMPERING)
                .setTamperedUrl(url)
                .build();
        return ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threat).build();
    }
}
