package com.prinevia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.prinevia.NativeSide;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.internal.DetectionLoginManager;
import com.prinevia.zdetection.internal.ZDetectionInternal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The licence check: no key is accepted, a licence login ends in LICENSE_INVALID, and a licence's
 * entitlements switch nothing on while no licence is held.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigControllerLicenceTest {

    private static final String LICENCE = "eyJhbGciOiJSUzI1NiJ9.eyJ0ZW5hbnQiOiJ0In0.c2lnbmF0dXJl";

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
    }

    @Test
    public void licenceLoginEndsInLicenseInvalid() {
        Application app = RuntimeEnvironment.getApplication();
        List<DetectionState> states = new CopyOnWriteArrayList<>();
        DetectionStateCallback callback = (from, to) -> states.add(to);
        // The engine is process-wide: begin from one that is not logged in.
        DetectionLoginManager.getInstance().updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.NO_ERROR);
        ZDetection.addDetectionStateCallback(callback);
        try {
            ZDetectionInternal.loginWithLicenseJWT(app, LICENCE, "client-1");
        } finally {
            ZDetection.removeDetectionStateCallback(callback);
        }

        DetectionState invalid = null;
        for (DetectionState state : states) {
            if (state.errorState == ZErrorState.LICENSE_INVALID) {
                invalid = state;
            }
        }
        assertTrue("LICENSE_INVALID reported: " + states, invalid != null);
        assertEquals(ZCloudState.NOT_RUNNING, invalid.cloudState);
        assertFalse(ConfigController.hasLicense());
        assertNull(ConfigController.getLicenseJWT());
    }

    @Test
    public void appLicenceChangeIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        // MIMTDManager.changeLicenseKey hands the MTD licence over as UTF-8 bytes.
        assertThrows(LicenseKeyException.class,
                () -> ZDetection.changeLicenseKey(app, LICENCE.getBytes(StandardCharsets.UTF_8)));
        assertFalse(ZDetection.changeLicenseKey(app, new byte[0]));
        assertFalse(ZDetection.setLicenseKey(LICENCE.getBytes(StandardCharsets.UTF_8), false));
        assertFalse(ConfigController.hasLicense());
        assertFalse(ConfigController.readSavedLicenseKey(app));
    }

    @Test
    public void entitlementsSwitchNothingOnWithoutALicence() {
        String saved = ConfigController.h;
        ConfigController.h = "DEFAULT_TRM_CONSUMER,DETECTION_ONLY_AFTER_LOGIN,RUN_APP_SCAN_LOCAL_ONLY";
        try {
            for (EntitlementFeature feature : EntitlementFeature.values()) {
                assertFalse(feature.name(), ConfigController.isFeatureEnabled(feature));
            }
        } finally {
            ConfigController.h = saved;
        }
    }
}
