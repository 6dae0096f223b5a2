package com.prinevia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.prinevia.zdetection.internal.ZDetectionInternal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The login configuration as the login flow reads it: the configuration files in the app's files
 * folder, then the managed restrictions, which override tenant and acceptor; and the
 * ignore_login_before cut-off, which clears a device logged in before it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigControllerConfigTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A device without managed configuration gives an empty bundle.
        setRestrictions(new Bundle());
        clearConfig();
    }

    @After
    public void tearDown() {
        new File(app.getFilesDir(), "config.json").delete();
        new File(app.getFilesDir(), "zdetection_config.json").delete();
        clearConfig();
    }

    private static void clearConfig() {
        ConfigController.acceptor = null;
        ConfigController.username = null;
        ConfigController.password = null;
        ConfigController.activationId = null;
        ConfigController.ignoreLoginBefore = null;
        ConfigController.appId = -1;
        ConfigController.deviceId = null;
        ConfigController.mdmId = null;
        ConfigController.setTenantId(null);
    }

    private void writeFile(String name, String json) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), name))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void setRestrictions(Bundle restrictions) {
        RestrictionsManager manager = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(manager).setApplicationRestrictions(restrictions);
    }

    @Test
    public void configFilesThenRestrictionsGiveTheLoginValues() throws Exception {
        writeFile("config.json", "{\"username\":\"user-1\",\"password\":\"old\",\"tenant_id\":\"file-tenant\","
                + "\"acceptor\":\"https://file.example\",\"device_id\":\"device-1\",\"mdm_id\":\"mdm-1\",\"app_id\":7}");
        // The second file is read after the first, so its password wins.
        writeFile("zdetection_config.json", "{\"password\":\"new\"}");
        Bundle restrictions = new Bundle();
        restrictions.putString("tenantid", "mdm-tenant");
        restrictions.putString("defaultchannel", "https://mdm.example");
        setRestrictions(restrictions);

        ZDetectionInternal.queueAutoLoginPath(app);

        assertTrue(ConfigController.hasLogin());
        assertEquals("user-1", ConfigController.username);
        assertEquals("new", ConfigController.password);
        assertNull(ConfigController.activationId);
        assertEquals("device-1", ConfigController.deviceId);
        assertEquals("mdm-1", ConfigController.mdmId);
        assertEquals(7, ConfigController.appId);
        assertEquals("mdm-tenant", ConfigController.getTenantId(app));
        assertEquals("https://mdm.example", ConfigController.getAcceptor());
    }

    @Test
    public void loginBeforeTheCutOffIsCleared() throws Exception {
        writeFile("config.json", "{\"ignore_login_before\":\"2021/01/01 00:00\"}");
        SharedPreferences zcloud = app.getSharedPreferences("zcloud", Context.MODE_PRIVATE);

        // 2022-01-01 UTC: logged in after the cut-off, kept.
        zcloud.edit().putString("AUTH_TOKEN", "token-1").putLong("last_login_date", 1640995200000L).commit();
        ZDetectionInternal.queueAutoLoginPath(app);
        assertEquals("token-1", zcloud.getString("AUTH_TOKEN", null));
        assertTrue(new File(app.getFilesDir(), "config.json").exists());

        // 2020-01-01 UTC: logged in before the cut-off, the local data and config are cleared.
        zcloud.edit().putLong("last_login_date", 1577836800000L).commit();
        ZDetectionInternal.queueAutoLoginPath(app);
        assertTrue(TextUtils.isEmpty(zcloud.getString("AUTH_TOKEN", null)));
        assertFalse(new File(app.getFilesDir(), "config.json").exists());
    }
}
