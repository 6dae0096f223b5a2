package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.prinevia.NativeSide;
import com.prinevia.Protocol;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zips.internal.ZipsInternal;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.net.nap.NetworkAnalytics;
import com.samsung.android.knox.net.nap.serviceprovider.INetworkAnalyticsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Knox network analytics: KnoxManager registers the Z_NETWORK_COLLECTION profile, starts it when
 * the framework reports the registration, and NPAService (bound by the framework) forwards flow
 * records to the cloud library and stops collection when the profile is deactivated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NPAServiceTest.ShadowZcloudCommands.class)
public class NPAServiceTest {

    /** Records the command envelopes that would go to the native cloud library. */
    @Implements(Zcloud.class)
    public static class ShadowZcloudCommands {
        static final List<byte[]> sent = new ArrayList<>();

        @Implementation
        protected static void notifyCommand(byte[] data) {
            sent.add(data);
        }
    }

    private static final String PROFILE = "Z_NETWORK_COLLECTION";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        ZDetection.initialize(app);
        ShadowZcloudCommands.sent.clear();
        // The signing certificate the device knows for the installed app.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature("3082a1b2c3d4")};
    }

    private INetworkAnalyticsService bindAsTheFramework() {
        return (INetworkAnalyticsService) Robolectric.buildService(NPAService.class).create().get()
                .onBind(new Intent(app, NPAService.class));
    }

    @Test
    public void collectionStartsOnRegistrationAndStopsWhenTheProfileIsDeactivated() throws Exception {
        // Registers KnoxManager's receiver (the licence key is only stored, not activated).
        KnoxManager.setApiKey(app, "test-key", KnoxManager.KnoxKeyType.STANDARD);

        KnoxManager.initNetworkCollection(app);
        shadowOf(Looper.getMainLooper()).idle();

        NetworkAnalytics analytics = EnterpriseKnoxManager.getInstance(app).getNetworkAnalytics();
        assertEquals(1, analytics.isProfileActivated(PROFILE));
        assertTrue(analytics.isStarted(PROFILE));

        assertEquals(0, bindAsTheFramework().onDeactivateProfile(PROFILE, 0));
        assertFalse(analytics.isStarted(PROFILE));
    }

    private static String record(int uid, String dst, long end) {
        return "{\"uid\":" + uid + ",\"pid\":4321,\"puid\":0,\"ppid\":1,\"sport\":40000,\"dport\":443,\"protocol\":6,"
                + "\"src\":\"127.0.0.1\",\"dst\":\"" + dst + "\",\"procname\":\"browser\",\"parentprocname\":\"zygote\","
                + "\"hostname\":\"localhost\",\"iface\":\"wlan0\",\"end\":" + end + "}";
    }

    @Test
    public void flowRecordsAreForwardedAndAnIncompleteOneIsDropped() throws Exception {
        bindAsTheFramework().onDataAvailable(PROFILE, Arrays.asList(
                record(10001, "127.0.0.2", 1700000000L), "{\"uid\":10002,\"pid\":1}", record(10003, "127.0.0.3", 1700000005L)));

        assertEquals(2, ShadowZcloudCommands.sent.size());
        Protocol.CommandEnvelope first = Protocol.CommandEnvelope.parseFrom(ShadowZcloudCommands.sent.get(0));
        assertEquals(Protocol.CommandType.ZIPS_INTERNAL_COMMAND, first.getHeader().getType());
        assertEquals(ZipsInternal.zips_command_names.COMMAND_NETWORK_FLOW_EVENT, first.getHeader().getZipsCommand());
        ZipsInternal.zCommandNetworkFlowEvent flow = first.getBody().getResponseNetworkFlowEvent();
        assertEquals(10001, flow.getUid());
        assertEquals(443, flow.getDport());
        assertEquals("127.0.0.2", flow.getDst());
        assertEquals("browser", flow.getProcName());
        assertEquals(1700000000L, flow.getTimestamp());
        Protocol.CommandEnvelope second = Protocol.CommandEnvelope.parseFrom(ShadowZcloudCommands.sent.get(1));
        assertEquals(10003, second.getBody().getResponseNetworkFlowEvent().getUid());
    }
}
