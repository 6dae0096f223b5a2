package com.elrero.centaur.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elrero.common.MiLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The settings screen, opened as MainActivity's menu opens it, and each of its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private GlobalState state;
    private int logLevel;
    private Boolean logToLogcat;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        state = (GlobalState) app;
        logLevel = MiLog.getLogLevel();
        logToLogcat = GlobalState.logToLogcat;
    }

    @After
    public void tearDown() {
        MiLog.setLogLevel(logLevel);
        MiLog.logInUTC = false;
        GlobalState.logInUTC = false;
        GlobalState.logToLogcat = logToLogcat;
    }

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class))
                .setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view) {
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        idle();
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private SharedPreferences userPrefs() {
        return app.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
    }

    @Test
    public void showsVersionAndInstallDate() {
        SettingsActivity settings = open();

        assertEquals("Settings", ((Toolbar) settings.findViewById(R.id.toolbar_actionbar)).getTitle());
        assertEquals("4.6.1.3 (166)", text(settings, R.id.appVersion));
        assertTrue(text(settings, R.id.appInstallDate).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.GONE, settings.findViewById(R.id.appBuildDate).getVisibility());
    }

    @Test
    public void notificationLevelDialogSavesTheChoice() {
        SettingsActivity settings = open();
        assertEquals("Off", text(settings, R.id.titleNotificationMark));

        tap(settings.findViewById(R.id.NotificationMenu));
        AlertDialog dialog = latestDialog();
        ((RadioButton) dialog.findViewById(R.id.menuAll)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.uiToast)).setChecked(false);
        ok(dialog);

        assertEquals(Integer.valueOf(2), state.getVpnConfig().getUINotificationLevel());
        assertEquals(2, userPrefs().getInt("UI_NOTIFICATION_LVL", -1));
        assertFalse(userPrefs().getBoolean("ADV_TOAST", true));
        assertEquals("All", text(settings, R.id.titleNotificationMark));
    }

    @Test
    public void logLevelDialogSetsTheLogLevel() {
        SettingsActivity settings = open();
        assertEquals("Default", text(settings, R.id.titleDebugLogMarker));

        tap(settings.findViewById(R.id.logLevel));
        AlertDialog dialog = latestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.log_level_default)).isChecked());
        // traffic logging is offered at the verbose level only
        assertEquals(View.GONE, dialog.findViewById(R.id.traffic_log_spinner).getVisibility());
        ((RadioButton) dialog.findViewById(R.id.log_level_verbose)).setChecked(true);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.traffic_log_spinner).getVisibility());
        // capture is not allowed by the configuration
        assertEquals(View.GONE, dialog.findViewById(R.id.capture_pcap).getVisibility());

        ((RadioButton) dialog.findViewById(R.id.log_level_debug)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.log_in_utc)).setChecked(true);
        ok(dialog);

        assertEquals(3, MiLog.getLogLevel());
        assertTrue(MiLog.logInUTC);
        assertEquals(Integer.valueOf(3), state.getVpnConfig().getDebugLog());
        assertEquals(3, userPrefs().getInt("DEBUG_LOG_LVL", 0));
        assertTrue(userPrefs().getBoolean("ADV_LOG_UTC", false));
        assertEquals("Debug", text(settings, R.id.titleDebugLogMarker));
    }

    @Test
    public void emailLogsZipsTheLogsAndOffersThemToASendIntent() throws Exception {
        MiLog.i("SettingsActivityTest", "a line for the support desk");
        state.getVpnConfig().setDebugInfoRecipient("support@corp.test");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a mail app on the device
        ComponentName mail = new ComponentName("org.mail", "org.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        // the device's networks carry link properties
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            shadowOf(cm).setLinkProperties(network, new LinkProperties());
        }
        SettingsActivity settings = open();

        tap(settings.findViewById(R.id.emailLogs));

        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertNotNull("the logs are offered to a send app", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertArrayEquals(new String[]{"support@corp.test"}, share.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> attachments = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, attachments.size());
        Uri zipUri = attachments.get(0);
        assertEquals("content", zipUri.getScheme());
        assertEquals("com.elrero.centaur.android.fileprovider", zipUri.getAuthority());

        File zip = new File(app.getExternalFilesDir(null), zipUri.getLastPathSegment());
        assertTrue(zip.getName().matches("mi_log_\\d{4}(_\\d\\d){5}\\.zip"));
        List<String> entries = new ArrayList<>();
        String log = null;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.add(e.getName());
                if (e.getName().equals("log.txt")) {
                    log = new String(in.readAllBytes());
                }
            }
        }
        assertTrue(entries.toString(), entries.contains("log.txt"));
        assertTrue(log.contains("a line for the support desk"));
    }

    @Test
    public void emailLogsAsksForStorageFirst() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity settings = open();

        tap(settings.findViewById(R.id.emailLogs));

        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(settings).getLastRequestedPermission().requestedPermissions);
        // only the permission request: no logs are offered
        assertEquals(1, shadowOf(settings).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
    }

    @Test
    public void openSourceLicensesOpenTheWebViewerOnLicenseHtml() throws Exception {
        SettingsActivity settings = open();

        tap(settings.findViewById(R.id.openSourceLicenses));

        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(new ComponentName(app, WebViewer.class), intent.getComponent());
        WebViewer viewer = Robolectric.buildActivity(WebViewer.class, intent).setup().get();
        assertEquals("Open source licenses", ((Toolbar) viewer.findViewById(R.id.toolbar_actionbar)).getTitle());
        WebView web = viewer.findViewById(R.id.webview);
        assertEquals("file:///android_asset/license.html", shadowOf(web).getLastLoadedUrl());
        assertFalse(web.getSettings().getJavaScriptEnabled());
        try (InputStream page = app.getAssets().open("license.html")) {
            assertTrue(page.read() != -1);
        }
    }

    @Test
    public void profileRowOpensTheViewerOnlyWithAConfiguration() {
        SettingsActivity settings = open();

        tap(settings.findViewById(R.id.titleViewProfile));
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals("Tunnel is not started yet.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        state.getVpnConfig().setEmpty(false);
        tap(settings.findViewById(R.id.titleViewProfile));
        assertEquals(new ComponentName(app, ConfigurationViewer.class),
                shadowOf(settings).getNextStartedActivity().getComponent());
    }

    @Test
    public void logsRowOpensTheLogViewer() {
        SettingsActivity settings = open();

        tap(settings.findViewById(R.id.titleViewLogs));

        assertEquals(new ComponentName(app, LogViewActivity.class),
                shadowOf(settings).getNextStartedActivity().getComponent());
    }

    @Test
    public void advancedSettingsOpenOnTheSixthTapOnTheLogo() {
        SettingsActivity settings = open();
        View logo = settings.findViewById(R.id.titleMILogo);
        for (int i = 0; i < 5; i++) {
            tap(logo);
        }
        assertNull(ShadowDialog.getLatestDialog());

        tap(logo);
        AlertDialog dialog = latestDialog();
        CheckBox logcat = dialog.findViewById(R.id.log_to_logcat);
        boolean before = logcat.isChecked();
        logcat.setChecked(!before);
        ok(dialog);

        assertEquals(!before, GlobalState.logToLogcat);
        assertEquals(!before, userPrefs().getBoolean("ADV_LOGCAT", before));
    }
}
