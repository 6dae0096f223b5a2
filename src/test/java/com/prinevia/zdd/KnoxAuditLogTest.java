package com.prinevia.zdd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.prinevia.zdetection.knox.KnoxManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The Knox audit-log dump as the rules engine asks for it: function 30 evaluated by ZDD through its
 * CommandRouter reaches KnoxAuditHandler, which turns the audit log on, has it dumped as gzip into
 * its files and answers the path of the unpacked text.
 */
@RunWith(RobolectricTestRunner.class)
public class KnoxAuditLogTest {

    /**
     * The handler waits for the DUMP_LOG_RESULT broadcast, which the main looper delivers: it runs
     * on a worker while the test thread keeps the main looper going (bounded).
     */
    private static Result dump(ZDD zdd) throws Exception {
        FutureTask<Result> task = new FutureTask<>(() -> zdd.evaluateJavaFunction(30, new Object[0]));
        new Thread(task, "audit dump").start();
        long end = System.currentTimeMillis() + 15000;
        while (!task.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    private static String text(Result result) throws Exception {
        return new String(Files.readAllBytes(new File((String) result.result).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void dumpHoldsTheKnoxChangesMadeSinceTheLogWasTurnedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ZDD zdd = new ZDD(app, new File(app.getFilesDir(), "rules.dat").getPath(), "1", null, null, null, null);

        String first = text(dump(zdd));
        assertTrue(first, first.contains("AuditLog: enabled"));

        // Behind the licence check: the flag a successful licence broadcast stores.
        app.getSharedPreferences("knox", Context.MODE_PRIVATE).edit().putBoolean("knox_standard_enabled", true).commit();
        KnoxManager.blockApp(app, "com.example.blocked");

        Result second = dump(zdd);
        String text = text(second);
        assertTrue(text, text.contains("blacklist add com.example.blocked"));
        assertTrue(((String) second.result).endsWith("knox_audit_dump.txt"));
    }
}
