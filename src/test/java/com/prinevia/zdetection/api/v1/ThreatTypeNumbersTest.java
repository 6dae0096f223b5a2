package com.prinevia.zdetection.api.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Test;

/**
 * ThreatType and the cloud's threat_type numbers agree both ways: threats arrive and are stored by
 * number (threatInternalId), and the threat response table picks a type by its position in
 * threat_type.values().
 */
public class ThreatTypeNumbersTest {

    @Test
    public void everyThreatTypeIsTheSameNamedCloudThreatType() {
        for (ThreatType type : ThreatType.values()) {
            ZipsZcloud.threat_type cloudType = ZipsZcloud.threat_type.forNumber(type.getValue());
            assertNotNull(type.name(), cloudType);
            assertEquals(type.name(), cloudType.name());
        }
    }

    @Test
    public void everyCloudThreatNumberReadsBackAsTheSameNamedThreatType() {
        for (ZipsZcloud.threat_type cloudType : ZipsZcloud.threat_type.values()) {
            ThreatType type = ThreatType.getThreatType(cloudType.getNumber());
            if (cloudType.name().startsWith("THREAT_DUMMY_")) {
                assertNull(cloudType.name(), type);
            } else {
                assertNotNull(cloudType.name(), type);
                assertEquals(cloudType.name(), type.name());
            }
            // ThreatResponseEntry reads a number as a position in values().
            assertSame(cloudType, ZipsZcloud.threat_type.values()[cloudType.getNumber()]);
        }
        assertNull(ThreatType.getThreatType(-1));
    }
}
