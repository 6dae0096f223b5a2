package com.prinevia.zdetection.afw;

import static com.prinevia.NativeSide.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.prinevia.NativeSide;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.internal.DetectionLoginManager;
import com.prinevia.zdetection.internal.ZDetectionInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Android for Work profile exchange: the personal profile's EnterpriseProfileManager asks over
 * loopback UDP and the work profile's one answers with its profile, both encrypted.
 */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseProfileTest {

    private static final int APP_ID = 10123;

    private static Object request() throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<>();
        ZDetectionInternal.requestZiapProfile(new ZiapProfileRequestIF() {
            @Override
            public void onResult(ZiapProfile profile) {
                answer.set(profile);
            }

            @Override
            public void onException(Exception e) {
                answer.set(e);
            }
        });
        waitFor("an answer", () -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void thePersonalProfileGetsTheWorkProfilesStateAndTimesOutWithoutIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        ShadowProcess.setUid(APP_ID);
        // the library's start makes the personal profile's manager
        ZDetection.initialize(app);
        DetectionState before = DetectionLoginManager.getInstance().getDetectionState();
        DetectionLoginManager.getInstance().updateDetectionState(ZCloudState.RUNNING, null, ZErrorState.NO_ERROR);
        EnterpriseProfileManager work = null;
        try {
            assertTrue(request() instanceof SocketTimeoutException);

            // the same app in the work profile (user 10)
            ShadowProcess.setUid(10 * 100000 + APP_ID);
            work = new EnterpriseProfileManager(app, null);
            assertTrue(work.isWorkProfile());
            EnterpriseProfileManager listening = work;
            waitFor("the work profile listening", () -> listening.socket != null);
            // a datagram that isn't an encrypted message is passed over
            try (DatagramSocket junk = new DatagramSocket()) {
                junk.send(new DatagramPacket(new byte[]{'x'}, 1, InetAddress.getLoopbackAddress(), 12222));
            }

            Object answer = request();
            assertTrue(String.valueOf(answer), answer instanceof ZiapProfile);
            assertEquals(ZCloudState.RUNNING, ((ZiapProfile) answer).getCloudState());
        } finally {
            if (work != null) {
                work.stop();
            }
            ShadowProcess.setUid(APP_ID);
            DetectionLoginManager.getInstance().setDetectionState(before);
        }
    }
}
