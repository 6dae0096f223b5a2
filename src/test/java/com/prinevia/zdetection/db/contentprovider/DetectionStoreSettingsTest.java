package com.prinevia.zdetection.db.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import com.prinevia.NativeSide;
import com.prinevia.ContentDao;
import com.prinevia.DatabaseHolder;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.db.model.ZConfig;
import com.prinevia.zdetection.internal.zipscmd.UpdateAppSettingsCommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings rows of the store: the defaults a new database gets, the update the detection-state
 * command makes, and the value checks of the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectionStoreSettingsTest {
    private Application app;
    private ContentDao dao;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        ZDetection.initialize(app);
        dao = DatabaseHolder.getInstance().createHelper(app);
    }

    private Uri setting(ZConfigs key) {
        return ZDetectionProvider.getContentUriSettings(app).buildUpon().appendPath(key.getTextKey()).build();
    }

    private int value(ZConfigs key) {
        return dao.queryOne(setting(key), ZConfig.class).getValueAsInt();
    }

    @Test
    public void aNewStoreHoldsTheDefaultSettings() {
        Map<String, String> settings = new HashMap<>();
        for (ZConfig config : dao.query(ZDetectionProvider.getContentUriSettings(app), ZConfig.class).list()) {
            settings.put(config.key, config.value);
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("detection_modified_from", "0");
        expected.put("detection_engine_state", "1");
        expected.put("local_event_detail", "0");
        expected.put("polling_interval", "1800");
        expected.put("remote_event_severity", "1");
        expected.put("local_event_severity", "1");
        assertEquals(expected, settings);
    }

    @Test
    public void detectionStateCommandUpdatesBothRows() {
        UpdateAppSettingsCommand command = new UpdateAppSettingsCommand();

        command.applyDetectionStateConfig(app, false, true);
        assertEquals(0, value(ZConfigs.DETECTION_ENGINE_STATE));
        assertEquals(0, value(ZConfigs.DETECTION_MODIFIED_FROM));

        command.applyDetectionStateConfig(app, true, false);
        assertEquals(1, value(ZConfigs.DETECTION_ENGINE_STATE));
        assertEquals(1, value(ZConfigs.DETECTION_MODIFIED_FROM));
    }

    @Test
    public void changingTheEngineStateMarksItChangedLocally() {
        ContentValues values = new ContentValues();
        values.put("value", 0);
        assertEquals(1, dao.update(setting(ZConfigs.DETECTION_ENGINE_STATE), values, null));

        assertEquals(0, value(ZConfigs.DETECTION_ENGINE_STATE));
        assertEquals(1, value(ZConfigs.DETECTION_MODIFIED_FROM));
    }

    @Test
    public void valuesOutsideTheirRangeAndUnknownKeysAreRefused() {
        ContentValues values = new ContentValues();
        values.put("value", 77);
        assertThrows(RuntimeException.class, () -> dao.update(setting(ZConfigs.DETECTION_ENGINE_STATE), values, null));
        assertThrows(RuntimeException.class, () -> dao.update(setting(ZConfigs.LOCAL_EVENT_SEVERITY), values, null));
        assertThrows(RuntimeException.class, () -> dao.update(ZDetectionProvider.getContentUriSettings(app)
                .buildUpon().appendPath("no_such_setting").build(), values, null));
        assertEquals(1, value(ZConfigs.DETECTION_ENGINE_STATE));
        assertEquals(1, value(ZConfigs.LOCAL_EVENT_SEVERITY));
        assertEquals(0, value(ZConfigs.DETECTION_MODIFIED_FROM));

        // A setting without an enum range takes any number.
        assertEquals(1, dao.update(setting(ZConfigs.POLLING_INTERVAL), values, null));
        assertEquals(77, value(ZConfigs.POLLING_INTERVAL));
    }
}
