package com.prinevia.zdetection.internal.zipscmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.prinevia.NativeSide;
import com.prinevia.Protocol;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.utils.ZVpnSettings;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The sinkhole settings command as the cloud sends it: a command envelope handed to
 * Zcloud.cloudCommand, stored by UpdateSinkholeSettingsCommand through MessageJsonConverter, and
 * read back by ZVpnSettings.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesSinkholeTest {

    private static final long TIMEOUT_MS = 10000;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        ZDetection.startDetecting(app);
        prefs().edit().clear().commit();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("sinkhole_settings", 0);
    }

    private static ZipsZcloud.SinkholeSettings.entry entry(String address, String mask) {
        return ZipsZcloud.SinkholeSettings.entry.newBuilder().setAddress(address).setMask(mask).build();
    }

    /** Sends the settings as a zIPS command from the cloud and waits until they are stored. */
    private void send(ZipsZcloud.SinkholeSettings settings) throws InterruptedException {
        Protocol.CommandEnvelope envelope = Protocol.CommandEnvelope.newBuilder()
                .setHeader(Protocol.CommandHeader.newBuilder()
                        .setType(Protocol.CommandType.ZIPS_COMMAND)
                        .setCommandId("cmd-1")
                        .setZcloudCommand(ZipsZcloud.zips_command_names.COMMAND_SINKHOLE_SETTINGS))
                .setZcloudBody(ZipsZcloud.zIPSCommand.newBuilder().setSinkholeSettings(settings))
                .build();
        Zcloud.cloudCommand(envelope.toByteArray());

        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (prefs().getLong("update_time", 0L) == 0L && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("settings stored", prefs().getLong("update_time", 0L) > 0L);
    }

    @Test
    public void sinkholeCommandGivesTheListsTheVpnBlocksAndAllows() throws Exception {
        send(ZipsZcloud.SinkholeSettings.newBuilder()
                .addSinkholeIncludedAddresses(entry("10.1.0.0", "255.255.0.0"))
                .addSinkholeIncludedDomains("blocked.example")
                .addSinkholeIncludedDomains("default")
                .addSinkholeExcludedAddresses(entry("10.1.2.0", "255.255.255.0"))
                .addSinkholeExcludedDomains("allowed.example")
                .build());

        ZVpnSettings settings = new ZVpnSettings(app);

        assertEquals(Collections.singletonList("blocked.example"), settings.getBlacklistedDomains());
        assertEquals(1, settings.getBlacklistedAddressess().size());
        assertEquals("10.1.0.0", settings.getBlacklistedAddressess().get(0).address);
        assertEquals("255.255.0.0", settings.getBlacklistedAddressess().get(0).mask);
        assertTrue(settings.getWhitelistedDomains().contains("allowed.example"));
        assertEquals(1, settings.getWhitelistedAddressess().size());
        assertEquals("10.1.2.0", settings.getWhitelistedAddressess().get(0).address);
        assertEquals("255.255.255.0", settings.getWhitelistedAddressess().get(0).mask);
        // "default" among the included domains turns on blocking of everything not allowed.
        assertTrue(settings.isDefaultBlock());
    }

    @Test
    public void anAddressTheVpnCannotUseLeavesTheOtherListsWhole() throws Exception {
        send(ZipsZcloud.SinkholeSettings.newBuilder()
                .addSinkholeIncludedAddresses(entry("fd00::", "ffff:ff00::"))
                .addSinkholeIncludedAddresses(entry("10.1.0.0", "255.255.0.0"))
                .addSinkholeIncludedDomains("blocked.example")
                .addSinkholeExcludedDomains("allowed.example")
                .build());

        ZVpnSettings settings = new ZVpnSettings(app);

        assertEquals(1, settings.getBlacklistedAddressess().size());
        assertEquals("10.1.0.0", settings.getBlacklistedAddressess().get(0).address);
        assertEquals(Collections.singletonList("blocked.example"), settings.getBlacklistedDomains());
        assertTrue(settings.getWhitelistedDomains().contains("allowed.example"));
    }

    @Test
    public void overLongAddressListIsCutTo1000KeepingTheDefaultEntry() throws Exception {
        ZipsZcloud.SinkholeSettings.Builder builder = ZipsZcloud.SinkholeSettings.newBuilder();
        for (int i = 0; i < 1004; i++) {
            builder.addSinkholeIncludedAddresses(entry("10.2." + (i / 256) + "." + (i % 256), "255.255.255.255"));
        }
        builder.addSinkholeIncludedAddresses(entry("default", ""));
        send(builder.build());

        JSONObject stored = new JSONObject(prefs().getString("SinkholeSettings", null));
        assertEquals(1001, stored.getJSONArray("SinkholeIncludedAddresses").length());

        ZVpnSettings settings = new ZVpnSettings(app);
        assertEquals(1000, settings.getBlacklistedAddressess().size());
        assertEquals("10.2.3.231", settings.getBlacklistedAddressess().get(999).address);
        assertTrue(settings.isDefaultBlock());
    }
}
