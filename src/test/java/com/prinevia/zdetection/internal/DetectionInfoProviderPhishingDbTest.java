package com.prinevia.zdetection.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.TextUtils;

import com.prinevia.NativeSide;
import com.prinevia.Protocol;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.ZDetectionInfo;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The detection details the app reads (MIMTDManager.updateMTDDetailInfo): the phishing database is
 * unknown (null, so the app restarts its tunnel to read it again) until the engine reports its
 * download, then its revision and date show.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectionInfoProviderPhishingDbTest {

    @Test
    public void phishingDatabaseIsUnknownUntilItsDownloadIsReported() {
        Application app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        ZDetection.startDetecting(app);
        ZipsStatistics.setStat("STAT_PHISHING_DB_UPDATE", 0L);
        ZipsStatistics.setStat("STAT_PHISHING_BLACKLIST_INFO", "");

        ZDetectionInfo info = ZDetection.getDetectionDetailedInfo(app);
        assertNull(info.phishingDBRevisionNumber());
        assertNull(info.phishingDBDate());

        ZipsInternal.zIPSEvent event = ZipsInternal.zIPSEvent.newBuilder()
                .setActionNotifyPhishingDBUpdate(ZipsInternal.zEventNotifyPhishingDBUpdate.newBuilder()
                        .setDbPath(new File(app.getFilesDir(), "sinsight.dat").getAbsolutePath())
                        .setRevision(42))
                .build();
        Zcloud.runnerEvent(Protocol.ZipsEventEnvelope.newBuilder()
                .setHeader(Protocol.ZipsEventHeader.newBuilder()
                        .setEventType(Protocol.EventType.ZIPS_INTERNAL_EVENT)
                        .setInternalEventName(ZipsInternal.zips_event_names.EVENT_NOTIFY_PHISHING_UPDATED))
                .setInternalBody(event)
                .build().toByteArray());

        info = ZDetection.getDetectionDetailedInfo(app);
        assertEquals("42", info.phishingDBRevisionNumber());
        assertFalse(TextUtils.isEmpty(info.phishingDBDate()));
    }
}
