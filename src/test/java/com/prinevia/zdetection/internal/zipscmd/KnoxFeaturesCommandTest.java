package com.prinevia.zdetection.internal.zipscmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.prinevia.NativeSide;
import com.prinevia.Protocol;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zips.zcloud.ZipsZcloud.zCommandEnableKnoxFeatures.knox_feature;
import com.prinevia.zips.zcloud.ZipsZcloud.zCommandEnableKnoxFeatures.knox_feature.feature_type;
import com.samsung.android.knox.EnterpriseDeviceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/**
 * COMMAND_ENABLE_KNOX_FEATURES as the cloud sends it: CommandEnvelope bytes handed to
 * Zcloud.cloudCommand, dispatched to EnableKnoxFeaturesCommand, applied through KnoxManager on
 * the Knox device policies. The licence check stays in force: a test begins behind it by storing
 * the flag that a successful licence broadcast stores.
 */
@RunWith(RobolectricTestRunner.class)
public class KnoxFeaturesCommandTest {

    private Application app;
    private EnterpriseDeviceManager edm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        ZDetection.initialize(app);
        edm = EnterpriseDeviceManager.getInstance(app);
    }

    /** What a successful ADVANCED_MTD licence activation stores (allowApp, the BLOCK_APP revert, needs it). */
    private void licenceActivated() {
        app.getSharedPreferences("knox", Context.MODE_PRIVATE).edit().putBoolean("knox_mtd_enabled", true).commit();
    }

    private static knox_feature feature(feature_type type) {
        return knox_feature.newBuilder().setType(type).build();
    }

    private static void send(knox_feature... features) {
        ZipsZcloud.zIPSCommand body = ZipsZcloud.zIPSCommand.newBuilder()
                .setEnableKnoxFeatures(ZipsZcloud.zCommandEnableKnoxFeatures.newBuilder()
                        .addAllEnabledFeatures(Arrays.asList(features)))
                .build();
        Zcloud.cloudCommand(Protocol.CommandEnvelope.newBuilder()
                .setHeader(Protocol.CommandHeader.newBuilder()
                        .setType(Protocol.CommandType.ZIPS_COMMAND)
                        .setCommandId("knox-1")
                        .setZcloudCommand(ZipsZcloud.zips_command_names.COMMAND_ENABLE_KNOX_FEATURES))
                .setZcloudBody(body)
                .build().toByteArray());
    }

    private static final knox_feature BLOCK_APP = knox_feature.newBuilder()
            .setType(feature_type.BLOCK_APP).setPackageName("com.example.blocked").build();
    private static final knox_feature BLOCK_SSID = knox_feature.newBuilder()
            .setType(feature_type.BLOCK_WIFI_SSID).setSsid("CorpGuest").build();
    private static final knox_feature BLOCK_IP = knox_feature.newBuilder()
            .setType(feature_type.BLOCK_FIREWALL_IP).setIp("127.0.0.2").build();

    @Test
    public void featuresAreAppliedAndThoseDroppedLaterAreReverted() {
        licenceActivated();

        send(feature(feature_type.PREVENT_VPN), BLOCK_APP, BLOCK_SSID, BLOCK_IP,
                feature(feature_type.FORCE_MINIMUM_WIFI_SECURITY), feature(feature_type.FORCE_DATA_ENCRYPTED));

        assertFalse(edm.getRestrictionPolicy().isVpnAllowed());
        assertEquals(Collections.singletonList("com.example.blocked"), edm.getApplicationPolicy().getAppPackageNameBlackList());
        assertEquals(Collections.singletonList("CorpGuest"), edm.getWifiPolicy().getBlockedNetworks());
        assertEquals(3, edm.getWifiPolicy().getMinimumRequiredSecurity());
        assertEquals(1, edm.getFirewall().getRules().size());
        assertTrue(edm.getFirewall().isFirewallEnabled());
        assertTrue(edm.getDeviceSecurityPolicy().isExternalStorageEncrypted());
        assertTrue(edm.getDeviceSecurityPolicy().isInternalStorageEncrypted());

        // The next list keeps only another SSID: every feature of the first list is reverted.
        knox_feature otherSsid = knox_feature.newBuilder()
                .setType(feature_type.BLOCK_WIFI_SSID).setSsid("CafeOpen").build();
        send(otherSsid);

        assertTrue(edm.getRestrictionPolicy().isVpnAllowed());
        assertTrue(edm.getApplicationPolicy().getAppPackageNameBlackList().isEmpty());
        assertEquals(Collections.singletonList("CafeOpen"), edm.getWifiPolicy().getBlockedNetworks());
        assertEquals(0, edm.getWifiPolicy().getMinimumRequiredSecurity());
        assertTrue(edm.getFirewall().getRules().isEmpty());
        assertFalse(edm.getDeviceSecurityPolicy().isExternalStorageEncrypted());
        assertFalse(edm.getDeviceSecurityPolicy().isInternalStorageEncrypted());
    }

    @Test
    public void featuresStillListedAreKept() {
        licenceActivated();

        send(BLOCK_APP, BLOCK_IP);
        send(BLOCK_APP);

        assertEquals(Collections.singletonList("com.example.blocked"), edm.getApplicationPolicy().getAppPackageNameBlackList());
        assertTrue(edm.getFirewall().getRules().isEmpty());
    }

    @Test
    public void withoutAnActivatedLicenceNothingIsApplied() {
        send(feature(feature_type.PREVENT_VPN), BLOCK_APP, BLOCK_SSID, BLOCK_IP);

        assertTrue(edm.getRestrictionPolicy().isVpnAllowed());
        assertTrue(edm.getApplicationPolicy().getAppPackageNameBlackList().isEmpty());
        assertTrue(edm.getWifiPolicy().getBlockedNetworks().isEmpty());
        assertTrue(edm.getFirewall().getRules().isEmpty());
    }
}
