package com.elrero.centaur.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.android.ServiceHost;
import host.android.ShadowKeyChain;

/**
 * The main screen, started from the launcher intent: the tunnel switch, the VPN consent, the
 * service it starts and binds, and the state it shows from the service's messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.ShadowBindingContext.class)
public class MainActivityTest {

    private Application app;
    private ServiceHost services;
    /** Whether the app's service starts reach the real service (else the test stands for it). */
    private boolean runServices;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // an earlier configuration gave the user the switch
        app.getSharedPreferences("TUNNEL_STATE_PREFS", Context.MODE_PRIVATE).edit()
                .putBoolean("ENABLE_SWITCH", true).commit();
        MIVpnService.setConfigValidationResult(null);
        services = new ServiceHost(app);
    }

    @After
    public void tearDown() {
        services.destroy();
        new File(ConfigurationParserFile.CFG_PATH).delete();
    }

    private MainActivity launch() {
        return launching().get();
    }

    private ActivityController<MainActivity> launching() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (runServices) {
                services.deliverStarts();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The switch is off and the user turns it on. */
    private MainActivity launchOffAndTapTheSwitch() {
        MainActivity.setEnableTunnel(app, false);
        MainActivity main = launch();
        assertNull("an off tunnel asks nothing", shadowOf(main).getNextStartedActivityForResult());
        SwitchCompat tunnelSwitch = main.findViewById(R.id.appTunnelOn);
        assertTrue(tunnelSwitch.isShown() && tunnelSwitch.isEnabled());
        assertFalse(tunnelSwitch.isChecked());
        assertEquals(main.getString(R.string.tunnel_state_stopped), text(main, R.id.tunnelStateTextView));

        tunnelSwitch.performClick();
        idle();
        assertTrue(MainActivity.getEnableTunnel(app));
        return main;
    }

    @Test
    public void switchOnAsksForConsentThenStartsAndBindsTheService() throws Exception {
        // the EMM's configuration, one value short
        JSONObject config = new JSONObject().put("Server", "gw.corp.test").put("Service", "sentry")
                .put("DeviceUUID", "device-1").put("AuthName", "user one").put("ClientCertAlias", "device-cert");
        File file = new File(ConfigurationParserFile.CFG_PATH);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        services.service(MIVpnService.class);
        runServices = true;

        MainActivity main = launchOffAndTapTheSwitch();

        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("the VPN consent is asked", consent);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);

        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(new ComponentName(app, MIVpnService.class), started.getComponent());
        // the bound service reports what it found, and the screen shows it
        waitFor("the service's report", () -> text(main, R.id.id_message).contains("Missing value: ConfigUUID"));
        assertEquals(main.getString(R.string.tunnel_state_stopped), text(main, R.id.tunnelStateTextView));
    }

    @Test
    public void aSwitchTheConfigurationHidesIsNotShown() {
        // an earlier configuration gave the user the switch but hid it
        app.getSharedPreferences("TUNNEL_STATE_PREFS", Context.MODE_PRIVATE).edit()
                .putBoolean("HIDE_SWITCH", true).commit();
        MainActivity.setEnableTunnel(app, false);
        MainActivity main = launch();

        assertEquals(View.INVISIBLE, main.findViewById(R.id.appTunnelOn).getVisibility());
    }

    @Test
    public void refusedConsentStartsNoService() {
        MainActivity main = launchOffAndTapTheSwitch();

        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(consent);
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        idle();

        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /** Stands for MIVpnService: keeps what the screen sends and the messenger it replies to. */
    private final List<Message> toService = new ArrayList<>();

    private void bindFakeService() {
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                copy.replyTo = msg.replyTo;
                toService.add(copy);
            }
        });
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MIVpnService.class),
                new ComponentName(app, MIVpnService.class), service.getBinder());
    }

    private Messenger screen;

    private Messenger screen() {
        for (Message m : toService) {
            if (screen == null && m.replyTo != null) {
                screen = m.replyTo;
            }
        }
        if (screen == null) {
            throw new AssertionError("the screen gave the service no messenger");
        }
        return screen;
    }

    private void tell(int what, Object tag, int resourceId, String params) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.obj = tag;
        if (resourceId != 0) {
            Bundle b = new Bundle();
            b.putInt("messageResourceId", resourceId);
            b.putString("messageParams", params);
            msg.setData(b);
        }
        screen().send(msg);
        idle();
    }

    @Test
    public void stateTextAndTunnelRowsFollowTheServiceMessages() throws Exception {
        bindFakeService();
        MainActivity.setEnableTunnel(app, true);
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = launch();
        ViewGroup connections = main.findViewById(R.id.list_connections);

        tell(3, VpnConfiguration.TAG_SENTRY, R.string.srv_msg_connected, "gw.corp.test");
        assertEquals(main.getString(R.string.tunnel_state_started), text(main, R.id.tunnelStateTextView));
        assertEquals(View.VISIBLE, connections.getVisibility());
        assertEquals(2, connections.getChildCount());
        View row = connections.getChildAt(1);
        assertEquals("Sentry", ((TextView) row.findViewById(R.id.id_tag)).getText().toString().trim());
        assertEquals("Connected to gw.corp.test", ((TextView) row.findViewById(R.id.id_message)).getText().toString());
        assertEquals(main.getString(R.string.tunnel_state_disabled_mtd), text(main, R.id.anti_phishing_state));

        tell(7, VpnConfiguration.TAG_SENTRY, R.string.srv_msg_waiting, "gw.corp.test");
        assertEquals("Waiting to reconnect to gw.corp.test",
                ((TextView) row.findViewById(R.id.id_message)).getText().toString());

        tell(1, null, 0, null);
        assertEquals(main.getString(R.string.tunnel_state_stopped), text(main, R.id.tunnelStateTextView));
        assertEquals(View.INVISIBLE, connections.getVisibility());

        // a stopped service drops the rows
        tell(13, null, R.string.srv_msg_stopped, "");
        assertEquals(1, connections.getChildCount());
        assertEquals("Tunnel stopped", text(main, R.id.id_message));
    }

    @Test
    public void settingsFromTheMenuAsksTheServiceForItsConfiguration() {
        bindFakeService();
        MainActivity.setEnableTunnel(app, true);
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = launch();
        toService.clear();

        shadowOf(main).clickMenuItem(R.id.action_settings);
        idle();

        assertEquals(9, toService.get(0).what);
        assertEquals(new ComponentName(app, SettingsActivity.class),
                shadowOf(main).getNextStartedActivity().getComponent());
    }

    private boolean told(int what) {
        for (Message m : toService) {
            if (m.what == what) {
                return true;
            }
        }
        return false;
    }

    @Test
    @Config(shadows = {ShadowKeyChain.class})
    public void certificateConsentTakesOnlyTheConfiguredCertificate() throws Exception {
        GlobalState state = (GlobalState) app;
        ConfigurationParserJSON.setRawJson(new JSONObject().put("Server", "gw.corp.test").put("Service", "sentry")
                .put("ClientCertAlias", "device-cert").toString());
        state.setVpnConfig(new ConfigurationParserJSON().getConfiguration(app));
        ConfigurationParserJSON.setRawJson(null);
        bindFakeService();
        MainActivity.setEnableTunnel(app, true);
        ShadowVpnService.setPrepareResult(null);
        ActivityController<MainActivity> controller = launching();
        MainActivity main = controller.get();
        shadowOf(app).clearStartedServices();

        // the service lacks the key; the user picks the configured certificate
        ShadowKeyChain.setUserChoice("device-cert");
        tell(5, null, 0, null);
        waitFor("the tunnel restarted", () -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(new ComponentName(app, MIVpnService.class), shadowOf(app).peekNextStartedService().getComponent());
        // the system's chooser was in front meanwhile
        controller.pause().resume();

        // another certificate is refused, and the service hears the key is missing
        screen();
        toService.clear();
        shadowOf(app).clearStartedServices();
        ShadowKeyChain.setUserChoice("someone-else");
        tell(5, null, 0, null);
        String refused = main.getString(R.string.incorrect_certificate_selection, "device-cert");
        waitFor("the refusal", () -> refused.equals(text(main, R.id.id_message)) && told(15));
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
