package com.prinevia.zdetection.db.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.prinevia.NativeSide;
import com.prinevia.DatabaseHolder;
import com.prinevia.DetectionDbHelper;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The threat store as the library uses it: threats go in through the provider (AttackReporter),
 * are read back through ThreatUtil and the provider's threat URIs, mitigated (Threat.setMitigated)
 * and deleted (ThreatUtil).
 */
@RunWith(RobolectricTestRunner.class)
public class DetectionStoreThreatsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        ZDetection.initialize(app);
    }

    private Uri insert(String uuid, ThreatType type, long time) {
        Threat threat = new Threat();
        threat.threatUUID = uuid;
        threat.threatInternalId = type.getValue();
        threat.threatTime = time;
        threat.threatForensicJSON = "{\"PackageName\":\"pkg." + uuid + "\"}";
        return DatabaseHolder.getInstance().createHelper(app)
                .insert(ZDetectionProvider.getContentUriThreats(app), threat);
    }

    private static List<String> uuids(List<Threat> threats) {
        List<String> result = new ArrayList<>();
        for (Threat threat : threats) {
            result.add(threat.threatUUID);
        }
        return result;
    }

    @Test
    public void insertedForensicsAreStoredEncodedAndReadBackPlain() {
        Uri uri = insert("t1", ThreatType.APK_SUSPECTED, 1000L);
        assertTrue(uri.toString(), uri.toString().startsWith(ZDetectionProvider.getContentUriThreats(app) + "/id/"));

        Cursor raw = new DetectionDbHelper(app).getReadableDatabase()
                .rawQuery("SELECT threatForensicJSON FROM Threat WHERE threatUUID = ?", new String[]{"t1"});
        assertTrue(raw.moveToFirst());
        String stored = raw.getString(0);
        raw.close();
        assertFalse(stored, stored.contains("pkg.t1"));

        Threat read = ThreatUtil.getThreat(app, "t1");
        assertEquals("{\"PackageName\":\"pkg.t1\"}", read.threatForensicJSON);
        assertEquals("pkg.t1", read.getPackageName());
    }

    @Test
    public void queriesSelectByIdUuidTypeAndCategory() {
        Uri appThreat = insert("app", ThreatType.APK_SUSPECTED, 1000L);
        insert("net", ThreatType.UNSECURED_WIFI_NETWORK, 3000L);
        insert("dev", ThreatType.SYSTEM_TAMPERING, 2000L);

        // All threats, newest first.
        assertEquals(List.of("net", "dev", "app"), uuids(ThreatUtil.getAllThreats()));
        assertEquals("app", DatabaseHolder.getInstance().createHelper(app).queryOne(appThreat, Threat.class).threatUUID);
        assertEquals(ThreatType.SYSTEM_TAMPERING, ThreatUtil.getThreat(app, "dev").getThreatType());
        assertEquals(List.of("net"), uuids(ThreatUtil.getAllThreats(ThreatType.UNSECURED_WIFI_NETWORK)));
        assertEquals(List.of("net"), uuids(ThreatUtil.getAllNetworkThreats()));
        assertEquals(List.of("app"), uuids(ThreatUtil.getAllAppThreats()));
        assertEquals(List.of("dev"), uuids(DatabaseHolder.getInstance().createHelper(app)
                .query(ZDetectionProvider.getContentUriThreatsDevice(app), Threat.class).list()));
    }

    @Test
    public void threatsOfHiddenTrmTypesAreLeftOut() {
        insert("arp", ThreatType.ARP_MITM, 1000L);
        insert("wifi", ThreatType.UNSECURED_WIFI_NETWORK, 2000L);
        ZipsZcloud.severity_type before = ZipsZcloud.severity_type.valueOf(ZDetectionInternal
                .getThreatResponseManager().getThreatSeverity(ThreatType.ARP_MITM.getValue()).name());
        assertNotEquals(ZipsZcloud.severity_type.HIDDEN, before);
        try {
            setSeverity(ThreatType.ARP_MITM, ZipsZcloud.severity_type.HIDDEN);
            assertEquals(List.of("wifi"), uuids(ThreatUtil.getAllThreats()));
            assertEquals(List.of("wifi"), uuids(ThreatUtil.getAllNetworkThreats()));
        } finally {
            setSeverity(ThreatType.ARP_MITM, before);
        }
        assertEquals(List.of("wifi", "arp"), uuids(ThreatUtil.getAllNetworkThreats()));
    }

    private static void setSeverity(ThreatType type, ZipsZcloud.severity_type severity) {
        ZDetectionInternal.getThreatResponseManager().updateTRM(ZipsZcloud.TRMUpdate.newBuilder()
                .addThreatSeverity(ZipsZcloud.ThreatSeverity.newBuilder()
                        .setThreat(ZipsZcloud.threat_type.forNumber(type.getValue()))
                        .setSeverity(severity))
                .build());
    }

    @Test
    public void mitigationUpdatesTheStoredThreat() {
        insert("a", ThreatType.SYSTEM_TAMPERING, 1000L);
        insert("b", ThreatType.SYSTEM_TAMPERING, 2000L);

        ThreatUtil.getThreat(app, "b").setMitigated(app);

        assertTrue(ThreatUtil.getThreat(app, "b").isMitigated());
        assertEquals(List.of("a"), uuids(ThreatUtil.getAllActiveThreats()));
        // Unmitigated threats come first.
        assertEquals(List.of("a", "b"), uuids(ThreatUtil.getAllThreats()));
    }

    @Test
    public void deleteRemovesOneThreatOrAll() {
        insert("a", ThreatType.SYSTEM_TAMPERING, 1000L);
        insert("b", ThreatType.UNSECURED_WIFI_NETWORK, 2000L);
        insert("c", ThreatType.APK_SUSPECTED, 3000L);

        ThreatUtil.deleteThreat(app, ThreatUtil.getThreat(app, "b"));
        assertEquals(List.of("c", "a"), uuids(ThreatUtil.getAllThreats()));

        ThreatUtil.deleteAllThreats(app);
        assertEquals(0, ThreatUtil.getAllThreats().size());
    }
}
