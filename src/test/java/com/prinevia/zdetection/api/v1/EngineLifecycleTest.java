package com.prinevia.zdetection.api.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.prinevia.NativeSide;
import com.prinevia.Protocol;
import com.prinevia.config.LicenseKeyException;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine's life cycle as the app drives it: a refused licence, start, the native engine
 * reporting that it runs, stop, and an initialize after the stop; each change reaches the state
 * callback.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineLifecycleTest {

    private final List<DetectionState> states = new CopyOnWriteArrayList<>();
    private final DetectionStateCallback callback = (from, to) -> states.add(to);
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        // The engine is process-wide: begin from a stopped one.
        ZDetection.startDetecting(app);
        ZDetection.stopDetecting();
        // A logout still queued on the login worker lands now, and the stop clears it.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("zCloudWorkerThread".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        ZDetection.startDetecting(app);
        ZDetection.stopDetecting();
    }

    @After
    public void tearDown() {
        ZDetection.removeDetectionStateCallback(callback);
        ZDetection.stopDetecting();
    }

    /** The native engine tells the library its state through an internal event. */
    private static void nativeEngineState(ZipsInternal.detection_engine_state state) {
        Protocol.ZipsEventEnvelope envelope = Protocol.ZipsEventEnvelope.newBuilder()
                .setHeader(Protocol.ZipsEventHeader.newBuilder()
                        .setEventType(Protocol.EventType.ZIPS_INTERNAL_EVENT)
                        .setInternalEventName(ZipsInternal.zips_event_names.EVENT_UPDATE_NATIVE_STATE))
                .setInternalBody(ZipsInternal.zIPSEvent.newBuilder()
                        .setActionUpdateNativeState(ZipsInternal.zEventUpdateNativeState.newBuilder().setState(state)))
                .build();
        Zcloud.runnerEvent(envelope.toByteArray());
    }

    @Test
    public void lifecycleReportsEachStateChange() {
        ZDetection.addDetectionStateCallback(callback);
        DetectionState stopped = new DetectionState(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR);
        // The first report is the current state.
        assertEquals(stopped, states.get(0));

        // The app's licence is refused, and the check stays in force.
        assertThrows(LicenseKeyException.class,
                () -> ZDetection.changeLicenseKey(app, "eyJ0eXAiOiJKV1QifQ.e30.c2ln".getBytes(StandardCharsets.UTF_8)));

        // Start: with no licence and no login data no login is tried; the native engine is
        // started but has not yet said that it runs.
        ZDetection.startDetecting(app);
        assertTrue(com.prinevia.zdetection.internal.ZDetectionInternal.hasZDetectionStarted());
        assertEquals(1, states.size());

        nativeEngineState(ZipsInternal.detection_engine_state.DETECTION_ENGINE_RUNNING);
        assertEquals(ZEngineState.DETECTING, states.get(states.size() - 1).engineState);

        ZDetection.stopDetecting();
        assertEquals(stopped, states.get(states.size() - 1));

        // After a stop, initialize alone does not start the engine again.
        int reported = states.size();
        ZDetection.initialize(app);
        assertEquals(reported, states.size());
        assertFalse(com.prinevia.zdetection.internal.ZDetectionInternal.hasZDetectionStarted());

        assertEquals(states.toString(), 3, states.size());
    }
}
