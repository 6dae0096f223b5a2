package com.elrero.centaur.android;

import static com.prinevia.NativeSide.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.prinevia.NativeSide;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;
import com.prinevia.zprotect.ZProtect;
import com.prinevia.zprotect.ZProtectConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The app's MTD: MIMTDManager made by the tunnel service from the configuration's MTD licence. The
 * licence check refuses the key, so the manager ends at its licence error; behind the check,
 * TrackBlockedSites lists the sites the scans blocked and posts one alert for them.
 */
@RunWith(RobolectricTestRunner.class)
public class MIMTDManagerTest {

    private ServiceController<MIVpnService> service;
    private MIMTDManager manager;

    @After
    public void tearDown() {
        ConfigurationParserJSON.setRawJson(null);
        if (manager != null) {
            manager.stopMTD();
        }
        if (service != null) {
            service.destroy();
        }
    }

    /** The EMM's JSON configuration with an MTD licence only. */
    private static Application mtdConfiguration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        ConfigurationParserJSON.setRawJson(new JSONObject()
                .put("MTDLicense", "eyJhbGciOiJSUzI1NiJ9.eyJ0ZW5hbnQiOiJjb3JwIn0.c2lnbmF0dXJl")
                .put("MTDDeviceUUID", "0b6c2f1e-2a47-4d1b-9b7e-3f0c8a1d5e21")
                .put("EnableAntiPhishing", "true").toString());
        return app;
    }

    /** A scan that blocks the page as blacklisted (behind the licence check). */
    private static void block(String url) throws InterruptedException {
        ZProtectConfig blocked = ZProtectConfig.createConfigWithCurrentValues();
        blocked.setPhishingBlacklist(new HashSet<>(Collections.singletonList(url)));
        new ZProtect().updateConfiguration(blocked);
        boolean[] done = {false};
        ZDetection.scanUrl(url, false, new UrlScanResultIF() {
            @Override
            public void onResult(List<String> clean, List<String> phishing) {
                done[0] = true;
            }

            @Override
            public void onError(Exception e) {
                done[0] = true;
            }
        });
        waitFor("the scan", () -> done[0]);
        Thread.sleep(5);
    }

    @Test
    public void theRefusedLicenceIsTheMtdErrorAndBlockedSitesAreStillTracked() throws Exception {
        Application app = mtdConfiguration();
        VpnConfiguration config = new ConfigurationParserJSON().getConfiguration(app);
        assertTrue(AppConfigManager.isMTD());
        service = Robolectric.buildService(MIVpnService.class).create();

        manager = new MIMTDManager(service.get(), config);

        String error = manager.getErrorMessage();
        assertTrue(error, error != null && error.toLowerCase().contains("licen"));
        assertEquals(SC.StatusCode.ERR_MTD_ERROR, manager.checkStatus());
        assertFalse(manager.isActive());

        // behind the check: a scan blocks a blacklisted page, and the tracker lists and alerts it
        TrackBlockedSites tracker = manager.getTrackSites();
        tracker.process(false);
        int listed = tracker.getCurrentList().size();
        block("http://evil.example.test/login");

        tracker.process(true);

        assertEquals(listed + 1, tracker.getCurrentList().size());
        assertTrue(tracker.getCurrentList().get(listed), tracker.getCurrentList().get(listed)
                .endsWith("Phishing Code3 - http://evil.example.test/login"));
        // the service's messages clear the tunnel's own notification, not the alert
        MINotification.clear(app);
        List<Notification> alerts = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, alerts.size());
        assertEquals("Phishing Code3 - http://evil.example.test/login",
                shadowOf(alerts.get(0)).getContentText().toString());
    }

    @Test
    public void blockedSitesInTheLogViewerListEverySiteBlockedWhileTrackingWasOff() throws Exception {
        Application app = mtdConfiguration();
        MainActivity.setEnableTunnel(app, true);
        service = Robolectric.buildService(MIVpnService.class).create().startCommand(0, 1);
        waitFor("the service's MTD manager", () -> service.get().getMtdManager() != null);
        manager = service.get().getMtdManager();
        block("http://evil.example.test/login");
        block("http://bad.example.test/pay");

        LogViewActivity viewer = Robolectric.buildActivity(LogViewActivity.class).setup().get();
        shadowOf(viewer).clickMenuItem(R.id.log_view_blocked);

        String shown = ((TextView) viewer.findViewById(R.id.logTextView)).getText().toString();
        assertTrue(shown, shown.contains("http://evil.example.test/login") && shown.contains("http://bad.example.test/pay"));
    }
}
