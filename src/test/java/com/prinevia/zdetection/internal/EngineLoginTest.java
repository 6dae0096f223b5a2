package com.prinevia.zdetection.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.prinevia.NativeSide;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zips.Zcloud;

import host.zcloud.ShadowZcloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The login entry points, begun behind the licence check (no licence is held): each reaches the
 * native login with its arguments in place, and follows its answer. The plain native answers
 * nothing, which is a connection error: an activation login is retried on its schedule, a manual
 * login is not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineLoginTest.RecordingZcloud.class)
public class EngineLoginTest {

    /** Records the native login calls; like the plain native it answers nothing (null). */
    @Implements(value = Zcloud.class, isInAndroidSdk = false)
    public static class RecordingZcloud extends ShadowZcloud {
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void setSecureCommunicationChannel(String acceptor, String domainSuffix) {
            calls.add("channel " + acceptor);
        }

        @Implementation
        protected static void setUniqueMdmId(String mdmId) {
            calls.add("mdm " + mdmId);
        }

        @Implementation
        protected static String login(String email, String password) {
            calls.add("login " + email + "/" + password);
            return null;
        }

        @Implementation
        protected static void setTenantId(String tenantId) {
            calls.add("tenant " + tenantId);
        }

        @Implementation
        protected static String loginForGood(String email) {
            calls.add("good " + email);
            return null;
        }

        @Implementation
        protected static String loginWithActivationId(String activationId) {
            calls.add("activation " + activationId);
            return null;
        }
    }

    private Application app;
    private String acceptor;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        // The engine is process-wide: begin from a stopped one that is not logged in.
        ZDetection.startDetecting(app);
        ZDetection.stopDetecting();
        DetectionLoginManager.getInstance().cancelLoginAttempt();
        RecordingZcloud.calls.clear();
        acceptor = ZDetectionInternal.getAcceptor(app);
    }

    @After
    public void tearDown() {
        DetectionLoginManager.getInstance().cancelLoginAttempt();
        ZDetection.stopDetecting();
    }

    private static List<String> awaitCalls(String prefix, int count) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && countOf(prefix) < count) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return RecordingZcloud.calls;
    }

    private static int countOf(String prefix) {
        int n = 0;
        for (String call : RecordingZcloud.calls) {
            if (call.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    /** Runs what the login worker thread has due now. */
    private static void idleLoginWorker() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("zCloudWorkerThread".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // ends the wait
        }
    }

    @Test
    public void activationLoginRetriesOnConnectionError() {
        ZDetectionInternal.loginWithActivationToken(app, "device-1", "token-1");

        awaitCalls("activation ", 1);
        assertEquals(Arrays.asList("channel " + acceptor, "activation token-1"), filter("channel ", "activation "));
        assertEquals("device-1", ZDetectionInternal.getDeviceId(app));
        // An activation login retries without showing an error.
        DetectionState state = ZDetectionInternal.getDetectionState();
        assertEquals(ZCloudState.AUTHENTICATING, state.cloudState);
        assertEquals(ZErrorState.NO_ERROR, state.errorState);

        // The second attempt comes 30 seconds after the first, not before.
        idleLoginWorker();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        idleLoginWorker();
        assertEquals(1, countOf("activation "));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        idleLoginWorker();
        assertEquals(2, countOf("activation "));
    }

    @Test
    public void manualLoginEndsInConnectionError() {
        ZDetectionInternal.login(app, "tenant-1", "device-1", "mdm-1");

        awaitCalls("login ", 1);
        assertEquals(Arrays.asList("channel " + acceptor, "mdm mdm-1", "login tenant-1/device-1"),
                filter("channel ", "mdm ", "login "));
        long end = System.currentTimeMillis() + 5000;
        while (ZDetectionInternal.getDetectionState().errorState != ZErrorState.CONNECTION_ERROR
                && System.currentTimeMillis() < end) {
            pause(20);
        }
        assertEquals(ZErrorState.CONNECTION_ERROR, ZDetectionInternal.getDetectionState().errorState);
        assertEquals(ZCloudState.NOT_RUNNING, ZDetectionInternal.getDetectionState().cloudState);

        // A manual login is not retried.
        idleLoginWorker();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        idleLoginWorker();
        assertEquals(1, countOf("login "));
    }

    @Test
    public void goodLoginUsesTheAppAcceptorAndTenant() {
        ZDetectionInternal.loginForGood(app, "device-1", "tenant-1", "work phone");

        awaitCalls("good ", 1);
        assertEquals(Arrays.asList("tenant tenant-1", "channel " + acceptor, "good device-1"),
                filter("channel ", "tenant ", "good "));
    }

    private static List<String> filter(String... prefixes) {
        List<String> out = new CopyOnWriteArrayList<>();
        for (String call : RecordingZcloud.calls) {
            for (String prefix : prefixes) {
                if (call.startsWith(prefix)) {
                    out.add(call);
                }
            }
        }
        return out;
    }
}
