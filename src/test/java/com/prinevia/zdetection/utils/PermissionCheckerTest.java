package com.prinevia.zdetection.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZPermissionCheckActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ZPermissionChecker asks for a missing permission through ZPermissionCheckActivity, which
 * requests it from the system and broadcasts the outcome back to the checker's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {

    @After
    public void tearDown() {
        ZDetectionInternal.applicationMovedToForeground(false);
    }

    @Test
    public void missingPermissionIsAskedForAndResultBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        ZDetectionInternal.applicationMovedToForeground(true);
        List<List<String>> results = new ArrayList<>();
        ZPermissionResultIF callback = new ZPermissionResultIF() {
            @Override
            public Intent getJustificationIntent() {
                return null;
            }

            @Override
            public void onPermissionResult(List<String> granted, List<String> denied, List<String> dontAsk) {
                results.add(granted);
                results.add(denied);
                results.add(dontAsk);
            }
        };

        ZPermissionChecker checker = new ZPermissionChecker(app);
        assertTrue(checker.checkPermissions(callback, Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION)));
        // The answer comes later, from the permission screen.
        assertTrue(results.isEmpty());

        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(ZPermissionCheckActivity.class.getName(), launched.getComponent().getClassName());
        ActivityController<ZPermissionCheckActivity> controller =
                Robolectric.buildActivity(ZPermissionCheckActivity.class, launched).setup();
        ZPermissionCheckActivity activity = controller.get();
        assertEquals(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION),
                java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // The user allows it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, results.size());
        assertEquals(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION), results.get(0));
        assertTrue(results.get(1).isEmpty());
        assertTrue(results.get(2).isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRequestAfterTheScreenFinishedOpensANewScreen() {
        Application app = RuntimeEnvironment.getApplication();
        ZDetectionInternal.applicationMovedToForeground(true);
        ZPermissionResultIF callback = new ZPermissionResultIF() {
            @Override
            public Intent getJustificationIntent() {
                return null;
            }

            @Override
            public void onPermissionResult(List<String> granted, List<String> denied, List<String> dontAsk) {
            }
        };

        ZPermissionChecker checker = new ZPermissionChecker(app);
        assertTrue(checker.checkPermissions(callback, Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION)));
        ZPermissionCheckActivity first = Robolectric.buildActivity(ZPermissionCheckActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        first.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());

        // The first screen has answered and is finishing; the next request gets a screen of its own.
        ZPermissionChecker second = new ZPermissionChecker(app);
        assertTrue(second.checkPermissions(callback, Collections.singletonList(Manifest.permission.CAMERA)));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertNotNull(launched);
        assertEquals(ZPermissionCheckActivity.class.getName(), launched.getComponent().getClassName());
    }
}
