package com.prinevia.zdetection.db.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.prinevia.NativeSide;
import com.prinevia.ContentDao;
import com.prinevia.DatabaseHolder;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.threats.ThreatUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the store rests on: URIs the provider does not serve, and the ORM's conversions of the
 * field types the stored models use (boolean, int, long, String, the Long id, NULL).
 */
@RunWith(RobolectricTestRunner.class)
public class DetectionStoreRulesTest {
    private Application app;
    private ContentDao dao;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        ZDetection.initialize(app);
        dao = DatabaseHolder.getInstance().createHelper(app);
    }

    @Test
    public void urisTheProviderDoesNotServeAreRefused() {
        ContentResolver resolver = app.getContentResolver();
        Uri unknown = Uri.withAppendedPath(ZDetectionProvider.getContentUri(app), "nothing");
        ContentValues values = new ContentValues();
        values.put("value", 1);

        assertThrows(RuntimeException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(RuntimeException.class, () -> resolver.insert(ZDetectionProvider.getContentUriSettings(app), values));
        assertThrows(RuntimeException.class, () -> resolver.update(ZDetectionProvider.getContentUriThreats(app), values, null, null));
        assertThrows(RuntimeException.class, () -> resolver.delete(
                ZDetectionProvider.getContentUriThreats(app).buildUpon().appendPath("uuid").appendPath("x").build(), null, null));
    }

    @Test
    public void threatFieldsKeepTheirTypesThroughTheStore() {
        Threat threat = new Threat();
        threat.threatUUID = "u";
        threat.threatInternalId = ThreatType.SYSTEM_TAMPERING.getValue();
        threat.threatTime = 1L << 40;
        threat.threatForensicJSON = "{}";
        threat.mitigated = true;
        threat.simulated = true;
        threat.subsequent = false;
        Uri uri = dao.insert(ZDetectionProvider.getContentUriThreats(app), threat);

        Threat read = ThreatUtil.getThreat(app, "u");
        assertEquals(Long.valueOf(uri.getLastPathSegment()), read._id);
        assertEquals(ThreatType.SYSTEM_TAMPERING, read.getThreatType());
        assertEquals(1L << 40, read.threatTime);
        assertTrue(read.mitigated);
        assertTrue(read.simulated);
        assertFalse(read.subsequent);
        assertEquals("{}", read.threatForensicJSON);
    }

    @Test
    public void aConnectionRowUpdatedFromItsObjectKeepsTimesAndFlags() {
        WifiConnection connection = new WifiConnection("11:22:33:44:55:66", "cafe", "192.168.1.1", null, null);
        connection.encrypt();
        dao.insert(ZDetectionProvider.getContentUriWifi(app), connection);
        Uri byBssid = ZDetectionProvider.getContentUriWifi(app).buildUpon()
                .appendPath("bssid").appendPath(connection.bssid).build();

        // As WifiTracker records a disconnect.
        WifiConnection stored = dao.query(byBssid, WifiConnection.class).first();
        stored.decrypt();
        stored.disconnectTime = 5_000_000_000L;
        stored.wasAttacked = true;
        stored.encrypt();
        ContentValues values = DatabaseHolder.getInstance().query(WifiConnection.class).toContentValues(stored);
        assertEquals(1, dao.update(ZDetectionProvider.getContentUriWifi(app), values, "_id = ?", stored._id.toString()));

        WifiConnection read = dao.query(byBssid, WifiConnection.class).first();
        read.decrypt();
        assertEquals(stored._id, read._id);
        assertEquals(5_000_000_000L, read.disconnectTime);
        assertEquals(connection.connectTime, read.connectTime);
        assertTrue(read.wasAttacked);
        assertEquals("cafe", read.ssid);
        assertEquals(null, read.dns1);
    }
}
