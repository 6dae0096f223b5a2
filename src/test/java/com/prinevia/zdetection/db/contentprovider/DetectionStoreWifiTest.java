package com.prinevia.zdetection.db.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.prinevia.NativeSide;
import com.prinevia.ContentDao;
import com.prinevia.DatabaseHolder;
import com.prinevia.DetectionDbHelper;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.db.model.WifiWhitelist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The Wi-Fi rows of the store: whitelisted networks, and the connections WifiTracker records
 * (encrypted, looked up by their encrypted BSSID).
 */
@RunWith(RobolectricTestRunner.class)
public class DetectionStoreWifiTest {
    private Application app;
    private ContentDao dao;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        ZDetection.initialize(app);
        dao = DatabaseHolder.getInstance().createHelper(app);
    }

    private Uri whitelist(String bssid) {
        ContentValues values = new ContentValues();
        values.put("bssid", bssid);
        return app.getContentResolver().insert(ZDetectionProvider.getContentUriWhitelistWifi(app), values);
    }

    private Uri connectionByBssid(String encryptedBssid) {
        return ZDetectionProvider.getContentUriWifi(app).buildUpon()
                .appendPath("bssid").appendPath(encryptedBssid).build();
    }

    @Test
    public void whitelistedNetworksAreInsertedAndQueried() {
        assertEquals(Uri.parse(ZDetectionProvider.getContentUriWhitelistWifi(app) + "/aa:bb:cc:dd:ee:01"),
                whitelist("aa:bb:cc:dd:ee:01"));
        whitelist("aa:bb:cc:dd:ee:02");

        List<WifiWhitelist> all = dao.query(ZDetectionProvider.getContentUriWhitelistWifi(app), WifiWhitelist.class).list();
        assertEquals(2, all.size());
        WifiWhitelist one = dao.queryOne(Uri.withAppendedPath(ZDetectionProvider.getContentUriWhitelistWifi(app),
                "aa:bb:cc:dd:ee:02"), WifiWhitelist.class);
        assertEquals("aa:bb:cc:dd:ee:02", one.bssid);
        assertNotNull(one._id);
    }

    @Test
    public void aNetworkIsWhitelistedOnceAndCanBeRemoved() {
        assertNotNull(whitelist("aa:bb:cc:dd:ee:01"));
        assertNull(whitelist("aa:bb:cc:dd:ee:01"));

        ContentResolver resolver = app.getContentResolver();
        assertEquals(1, resolver.delete(Uri.withAppendedPath(ZDetectionProvider.getContentUriWhitelistWifi(app),
                "aa:bb:cc:dd:ee:01"), null, null));
        assertEquals(0, dao.query(ZDetectionProvider.getContentUriWhitelistWifi(app), WifiWhitelist.class).list().size());
    }

    @Test
    public void connectionsAreStoredEncryptedAndFoundByTheirBssid() {
        WifiConnection connection = new WifiConnection("11:22:33:44:55:66", "cafe", "192.168.1.1", "192.168.1.2", null);
        connection.encrypt();
        dao.insert(ZDetectionProvider.getContentUriWifi(app), connection);

        Cursor raw = new DetectionDbHelper(app).getReadableDatabase().rawQuery("SELECT bssid, ssid FROM WifiConnection", null);
        assertTrue(raw.moveToFirst());
        assertFalse(raw.getString(0).contains("11:22"));
        assertFalse(raw.getString(1).contains("cafe"));
        raw.close();

        // As WifiTracker looks a network up: a fresh object's encrypted BSSID.
        WifiConnection lookup = new WifiConnection("11:22:33:44:55:66", "cafe", "192.168.1.1", "", "");
        WifiConnection stored = dao.query(connectionByBssid(lookup.getEncryptedBssid()), WifiConnection.class).first();
        assertNotNull(stored);
        stored.decrypt();
        assertEquals("11:22:33:44:55:66", stored.bssid);
        assertEquals("cafe", stored.ssid);
        assertEquals("192.168.1.1", stored.gw);
        assertEquals("192.168.1.2", stored.dns1);
        assertNull(stored.dns2);

        WifiConnection other = new WifiConnection("11:22:33:44:55:77", "cafe", "192.168.1.1", "", "");
        assertNull(dao.query(connectionByBssid(other.getEncryptedBssid()), WifiConnection.class).first());
    }
}
