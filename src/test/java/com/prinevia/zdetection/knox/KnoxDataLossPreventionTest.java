package com.prinevia.zdetection.knox;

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
import com.prinevia.zips.zcloud.ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention;
import com.prinevia.zips.zcloud.ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention.ToggleInterface;
import com.prinevia.zips.zcloud.ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention.ToggleInterface.interface_type;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data-loss-prevention actions: the console's choice is stored by
 * updateDataLossPreventionActions, imposed by applyDataLossPreventionActions when a threat asks for
 * it, and lifted by mitigateDataLossPreventionActions when the threat is mitigated. The licence
 * check stays in force: a test begins behind it by storing the flag that a successful licence
 * broadcast stores.
 */
@RunWith(RobolectricTestRunner.class)
public class KnoxDataLossPreventionTest {

    private Application app;
    private EnterpriseDeviceManager edm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        edm = EnterpriseDeviceManager.getInstance(app);
    }

    private void licenceActivated(String flag) {
        app.getSharedPreferences("knox", Context.MODE_PRIVATE).edit().putBoolean(flag, true).commit();
    }

    private static ToggleInterface toggle(interface_type type, boolean restrict) {
        return ToggleInterface.newBuilder().setIface(type).setRestrict(restrict).build();
    }

    private static zCommandAdvDetectionAndDataLossPrevention everything() {
        zCommandAdvDetectionAndDataLossPrevention.Builder cmd = zCommandAdvDetectionAndDataLossPrevention.newBuilder();
        for (interface_type type : interface_type.values()) {
            cmd.addToggleInterfaces(toggle(type, true));
        }
        return cmd.setRestrictBluetooth(true).setRestrictClipboard(true).setRestrictSdCard(true)
                .setRestrictScreenCapture(true).setWipeData(true).build();
    }

    @Test
    public void actionsAreImposedOnAThreatAndLiftedWhenItIsMitigated() {
        licenceActivated("knox_mtd_enabled");
        // The console's choice comes as the cloud's command.
        NativeSide.noManagedConfiguration(app);
        ZDetection.initialize(app);
        Zcloud.cloudCommand(Protocol.CommandEnvelope.newBuilder()
                .setHeader(Protocol.CommandHeader.newBuilder()
                        .setType(Protocol.CommandType.ZIPS_COMMAND)
                        .setCommandId("dlp-1")
                        .setZcloudCommand(ZipsZcloud.zips_command_names.COMMAND_ADV_DETECTION_AND_DATA_LOSS_PREVENTION))
                .setZcloudBody(ZipsZcloud.zIPSCommand.newBuilder().setAdvDetectionAndDataLossPrevention(everything()))
                .build().toByteArray());
        RestrictionPolicy restrictions = edm.getRestrictionPolicy();
        // Storing the choice imposes nothing yet.
        assertTrue(restrictions.isWiFiAllowed());

        KnoxManager.applyDataLossPreventionActions(app);

        assertFalse(restrictions.isWiFiAllowed());
        assertFalse(edm.getNfcPolicy().isNFCStarted());
        assertFalse(edm.getNfcPolicy().isNFCStateChangeAllowed());
        assertFalse(restrictions.isBluetoothAllowed());
        assertFalse(restrictions.isCellularDataAllowed());
        assertFalse(restrictions.isSBeamAllowed());
        assertFalse(edm.getBluetoothPolicy().isBluetoothDataTransferAllowed());
        assertFalse(restrictions.isClipboardEnabled());
        assertFalse(restrictions.isSdCardEnabled());
        assertFalse(restrictions.isSDCardWriteAllowed());
        assertFalse(restrictions.isScreenCaptureEnabled());
        assertEquals(3, edm.getDeviceSecurityPolicy().getWipeFlags());

        KnoxManager.mitigateDataLossPreventionActions(app);

        assertTrue(restrictions.isWiFiAllowed());
        assertTrue(edm.getNfcPolicy().isNFCStateChangeAllowed());
        assertTrue(restrictions.isBluetoothAllowed());
        assertTrue(restrictions.isCellularDataAllowed());
        assertTrue(restrictions.isSBeamAllowed());
        assertTrue(edm.getBluetoothPolicy().isBluetoothDataTransferAllowed());
        assertTrue(restrictions.isClipboardEnabled());
        assertTrue(restrictions.isSdCardEnabled());
        assertTrue(restrictions.isSDCardWriteAllowed());
        assertTrue(restrictions.isScreenCaptureEnabled());
    }

    @Test
    public void anUpdateThatDropsARestrictionLiftsItAndLeavesOmittedInterfacesAlone() {
        licenceActivated("knox_mtd_enabled");
        KnoxManager.updateDataLossPreventionActions(app, zCommandAdvDetectionAndDataLossPrevention.newBuilder()
                .addToggleInterfaces(toggle(interface_type.WIFI, true))
                .addToggleInterfaces(toggle(interface_type.BLUETOOTH, true))
                .setRestrictClipboard(true).build());
        KnoxManager.applyDataLossPreventionActions(app);

        // Wi-Fi is turned off, Bluetooth is not named, the clipboard setting is absent.
        KnoxManager.updateDataLossPreventionActions(app, zCommandAdvDetectionAndDataLossPrevention.newBuilder()
                .addToggleInterfaces(toggle(interface_type.WIFI, false)).build());

        assertTrue(edm.getRestrictionPolicy().isWiFiAllowed());
        assertTrue(edm.getRestrictionPolicy().isClipboardEnabled());
        assertFalse(edm.getRestrictionPolicy().isBluetoothAllowed());

        // A later threat imposes only what is still chosen.
        edm.getRestrictionPolicy().allowBluetooth(true);
        KnoxManager.applyDataLossPreventionActions(app);
        assertTrue(edm.getRestrictionPolicy().isWiFiAllowed());
        assertTrue(edm.getRestrictionPolicy().isClipboardEnabled());
        assertFalse(edm.getRestrictionPolicy().isBluetoothAllowed());
        assertEquals(-1, edm.getDeviceSecurityPolicy().getWipeFlags());
    }

    @Test
    public void actionsNeedTheAdvancedLicence() {
        licenceActivated("knox_standard_enabled");
        KnoxManager.updateDataLossPreventionActions(app, everything());

        KnoxManager.applyDataLossPreventionActions(app);

        assertTrue(edm.getRestrictionPolicy().isWiFiAllowed());
        assertTrue(edm.getRestrictionPolicy().isClipboardEnabled());
        assertEquals(-1, edm.getDeviceSecurityPolicy().getWipeFlags());
    }
}
