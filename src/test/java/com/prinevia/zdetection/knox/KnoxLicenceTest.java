package com.prinevia.zdetection.knox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.prinevia.NativeSide;
import com.prinevia.Protocol;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.samsung.android.knox.EnterpriseDeviceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The licence gate every Knox feature sits behind: a licence activation is answered by the
 * KNOX_LICENSE_STATUS broadcast, and a refused one leaves every feature off and tells the cloud why.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KnoxLicenceTest.ShadowZcloudEvents.class)
public class KnoxLicenceTest {

    /** Records the event envelopes that would go to the native cloud library. */
    @Implements(Zcloud.class)
    public static class ShadowZcloudEvents {
        static final List<byte[]> sent = new ArrayList<>();

        @Implementation
        protected static void notifyEvent(byte[] data) {
            sent.add(data);
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowZcloudEvents.sent.clear();
    }

    @Test
    public void aRefusedActivationLeavesKnoxOffAndReportsTheError() throws Exception {
        KnoxManager.setApiKey(app, "mtd-key", KnoxManager.KnoxKeyType.ADVANCED_MTD);

        KnoxManager.activateLicense(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(KnoxManager.isActivated(app));
        KnoxManager.blockApp(app, "com.example.blocked");
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(app);
        assertTrue(edm.getApplicationPolicy().getAppPackageNameBlackList().isEmpty());
        assertTrue(edm.getApplicationPolicy().getPackagesFromForceStopBlackList().isEmpty());

        // One refusal is one event, however often the receiver was asked to register.
        assertEquals(1, ShadowZcloudEvents.sent.size());
        for (byte[] data : ShadowZcloudEvents.sent) {
            Protocol.ZipsEventEnvelope event = Protocol.ZipsEventEnvelope.parseFrom(data);
            assertEquals(Protocol.EventName.EVENT_KNOX_MTD_STATE_UPDATE, event.getHeader().getEventName());
            Protocol.KnoxEvents knox = event.getCommandResultEnvelope().getKnoxEvents();
            assertEquals(Protocol.KnoxEvents.KnoxState.ERROR, knox.getState());
            assertEquals("Invalid License", knox.getMessage());
        }
    }

    @Test
    public void theKnoxKeyInTheCloudsThreatPolicyIsSentForActivation() {
        NativeSide.noManagedConfiguration(app);
        ZDetection.initialize(app);
        Zcloud.cloudCommand(Protocol.CommandEnvelope.newBuilder()
                .setHeader(Protocol.CommandHeader.newBuilder()
                        .setType(Protocol.CommandType.ZIPS_COMMAND)
                        .setCommandId("trm-knox")
                        .setZcloudCommand(ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE))
                .setZcloudBody(ZipsZcloud.zIPSCommand.newBuilder().setTrmUpdate(
                        ZipsZcloud.TRMUpdate.newBuilder().setKnoxLicenseKey("knox-key")))
                .build().toByteArray());
        shadowOf(Looper.getMainLooper()).idle();

        int answers = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            answers += "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS".equals(sent.getAction()) ? 1 : 0;
        }
        assertEquals(1, answers);
        assertFalse(KnoxManager.isActivated(app));
    }
}
