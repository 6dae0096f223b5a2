package com.prinevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.prinevia.zdetection.internal.internalevent.vulnerabilities.SafetyNetChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import host.zcloud.ShadowZcloud;

/**
 * SafetyNet attestation and the language pack check with their hosts absent (no Play services on
 * this host; the language pack hosts reached through a proxy on this machine that refuses).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZcloud.class)
public class SafetyNetLanguagePackTest {

    /** Runs the check off the main thread, as the engine's event does, and returns what it threw. */
    private static Throwable runCheck(Context context) throws InterruptedException {
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread check = new Thread(() -> {
            try {
                SafetyNetHandler.check(context);
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        check.start();
        long end = System.currentTimeMillis() + 20000;
        while (check.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("the attestation ended", !check.isAlive());
        return thrown.get();
    }

    @Test
    public void safetyNetEndsWithoutAKeyAndFailsWithoutPlayServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowZcloud.reset();

        assertEquals(null, runCheck(app));

        SafetyNetChecker.setApiKey(app, "play-api-key");
        Throwable thrown = runCheck(app);
        // the served Play services client answers that the API is not available here
        assertTrue(String.valueOf(thrown), thrown != null
                && thrown.getCause() instanceof com.google.android.gms.common.api.ApiException);
        assertTrue(ShadowZcloud.threatsSent().isEmpty());
    }

    @Test
    public void theLanguagePackCheckFindsNoThreatWhenItsHostsAreAbsent() throws Exception {
        int refused;
        try (ServerSocket closed = new ServerSocket(0)) {
            refused = closed.getLocalPort();
        }
        String[] keys = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
        String[] saved = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            saved[i] = System.getProperty(keys[i]);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(refused));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(refused));
        try {
            LanguagePackChecker.ThreatResult result = LanguagePackChecker.checkSamsungLanguagePacks();

            assertEquals(LanguagePackChecker.ThreatResult.ThreatStatus.OK, result.status);
            assertTrue(result.differences.isEmpty());
        } finally {
            for (int i = 0; i < keys.length; i++) {
                if (saved[i] == null) {
                    System.clearProperty(keys[i]);
                } else {
                    System.setProperty(keys[i], saved[i]);
                }
            }
        }
    }
}
