package com.prinevia.zdetection.internal;

import static com.prinevia.NativeSide.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.prinevia.NativeSide;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.ZiapDetectionConfiguration;
import com.prinevia.zdetection.service.DetectionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Background mode: the periodic detection workers are queued in WorkManager, and without
 * background location the foreground DetectionService is started as the keep-alive.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectionWorkerServiceTest {

    /** An app's configuration that shows a notification while detection runs. */
    public static class AppConfiguration extends ZiapDetectionConfiguration {
        @Override
        public Notification createRunningNotification(Context context) {
            return new Notification.Builder(context, "detection").setContentTitle("Detection running")
                    .setSmallIcon(android.R.drawable.ic_lock_lock).build();
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        ZDetection.stopDetecting();
        // What the manifest's startup provider does on a device, with work run on the calling
        // thread and an in-memory database.
        Configuration configuration = new Configuration.Builder()
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    @After
    public void tearDown() {
        ZDetection.setBackgroundMode(app, false);
        ZDetection.shutdownZIAPEngine();
    }

    @Test
    public void backgroundModeQueuesWorkersAndStartsKeepAlive() throws Exception {
        ZDetection.setConfiguration(new AppConfiguration());
        ZDetection.startDetecting(app);
        ZDetection.setBackgroundMode(app, true);

        for (String tag : new String[]{"PERIODIC_1", "PERIODIC_2", "PERIODIC_3", "PERIODIC_4"}) {
            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(tag).get();
            assertEquals(tag, 1, work.size());
            assertFalse(tag, work.get(0).getState().isFinished());
        }

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DetectionService.class.getName(), started.getComponent().getClassName());
        ServiceController<DetectionService> controller = Robolectric.buildService(DetectionService.class, started).create();
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(started, 0, 1));
        assertEquals(7337, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertTrue(DetectionService.running);

        // Stopping detection stops the keep-alive.
        ZDetection.stopDetecting();
        assertFalse(DetectionService.running);
        assertEquals(DetectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aStoppedWorkerEndsItsRunAtItsNextWake() throws Exception {
        DetectionWorker worker = new DetectionWorker(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.singletonList("PERIODIC_1"), new WorkerParameters.RuntimeExtras(), 0,
                Runnable::run, null, null, null, null));
        Thread run = new Thread(worker::doWork);
        run.setDaemon(true);
        run.start();
        waitFor("the worker's start", () -> DetectionWorkerManager.getInstance().hasActiveWorker());

        // what WorkManager does when the system stops or cancels the work
        worker.stop();

        run.join(TimeUnit.SECONDS.toMillis(15));
        assertFalse("the stopped worker still sleeps", run.isAlive());
    }
}
