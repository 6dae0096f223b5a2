package com.elrero.centaur.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import host.android.ServiceHost;
import host.android.ShadowFdMessageQueue;
import host.android.ShadowHostIoUtils;
import host.android.ShadowHostNetwork;
import host.android.ShadowHostParcelFileDescriptor;
import host.android.ShadowKeyChain;
import host.android.ShadowVpnServiceBuilder;
import host.gateway.Gateway;
import host.gateway.SelfSignedCertificate;

/**
 * Starts the program in its host, Robolectric, as a device would: the manifest's application
 * (GlobalState), then the launcher activity from the launcher intent. The device around it is the
 * host's: an EMM that left its configuration in the debug file, a credential store holding the
 * client certificate, and a tunnel gateway on this machine. It prints what each screen shows,
 * saves screenshots under target/screenshots/, and takes a few user actions: grant the VPN
 * consent, tap the tunnel switch, open the menu's settings and a settings row.
 *
 * <p>Run: {@code mvn -B test -Dtest=AppStart}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {ShadowVpnServiceBuilder.class, ShadowHostParcelFileDescriptor.class,
        ShadowFdMessageQueue.class, ShadowHostIoUtils.class, ShadowKeyChain.class,
        ShadowHostNetwork.class, ServiceHost.ShadowBindingContext.class})
public class AppStart {

    private static final long WAIT_MS = 20000;
    private static final char[] PASSWORD = "secret".toCharArray();
    private static final File SCREENSHOTS = new File("target/screenshots");

    private Gateway gateway;
    private ServiceHost services;
    private File trustStore;

    @After
    public void tearDown() {
        if (services != null) {
            services.destroy();
        }
        if (gateway != null) {
            gateway.close();
        }
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        if (trustStore != null) {
            trustStore.delete();
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        say("application " + app.getClass().getName() + " (from the manifest)");
        setUpDevice(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        say("launcher intent " + launch);
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        show("launched", main);

        // The stored tunnel intent is on by default, so the switch asks for the VPN consent.
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        if (consent != null) {
            say("VPN consent asked (" + consent.intent + "): granted by the run");
            ShadowVpnService.setPrepareResult(null);
            shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        TextView state = main.findViewById(R.id.tunnelStateTextView);
        String on = main.getString(R.string.tunnel_state_started);
        View tunnelSwitch = main.findViewById(R.id.appTunnelOn);
        ViewGroup tunnels = main.findViewById(R.id.list_connections);
        String connected = main.getString(R.string.srv_msg_connected, "localhost");
        waitFor("the tunnel state '" + on + "' with a connected tunnel", () -> on.contentEquals(state.getText())
                && tunnelSwitch.isShown() && tunnels.getChildCount() > 1
                && connected.contentEquals(((TextView) tunnels.getChildAt(1).findViewById(R.id.id_message)).getText()));
        show("after the consent", main);
        screenshot("main.png", main.getWindow().getDecorView());

        tap(tunnelSwitch, "the tunnel switch");
        String off = main.getString(R.string.tunnel_state_stopped);
        waitFor("the tunnel state '" + off + "'", () -> off.contentEquals(state.getText()));
        show("after the tap", main);
        screenshot("main-off.png", main.getWindow().getDecorView());

        say("menu: settings");
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Activity settings = next(main);
        show("settings", settings);
        screenshot("settings.png", settings.getWindow().getDecorView());

        tap(settings.findViewById(R.id.NotificationMenu), "the settings row 'notifications'");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        say("-- dialog --");
        print(dialog.getWindow().getDecorView());
        screenshot("settings-notifications.png", dialog.getWindow().getDecorView());
        dialog.dismiss();

        tap(settings.findViewById(R.id.titleViewProfile), "the settings row 'view profile'");
        Activity profile = next(settings);
        show("profile", profile);
        screenshot("profile.png", profile.getWindow().getDecorView());
        say("screenshots in " + SCREENSHOTS.getAbsolutePath());
    }

    /** The device: credential store, trust in the gateway, the gateway, the EMM's configuration. */
    private void setUpDevice(Application app) throws Exception {
        SelfSignedCertificate serverKey = SelfSignedCertificate.create("gateway.test");
        SelfSignedCertificate clientKey = SelfSignedCertificate.create("device-cert");
        trustStore = File.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            SelfSignedCertificate.trustStore(serverKey.certificate).store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        ShadowKeyChain.setKeyStore(clientKey.keyStore("device-cert", PASSWORD), PASSWORD, true);

        gateway = new Gateway(serverKey, 120000, clientKey.certificate);
        gateway.settings.dnsServers = Collections.singletonList("10.0.0.53");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        lp.setDnsServers(Collections.singletonList(InetAddress.getLoopbackAddress()));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);

        JSONObject config = new JSONObject()
                .put("Server", "localhost")
                .put("Port", String.valueOf(gateway.port()))
                .put("Service", "sentry")
                .put("DeviceUUID", "device-1")
                .put("ConfigUUID", "config-1")
                .put("AuthName", "user one")
                .put("ClientCertAlias", "device-cert")
                .put("ServerCertificate", serverKey.pem())
                .put("AnalyticsEnabled", "false");
        File file = new File(ConfigurationParserFile.CFG_PATH);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        say("EMM configuration in " + file + ", gateway on localhost:" + gateway.port());

        services = new ServiceHost(app);
        services.service(MIVpnService.class);
    }

    private interface Condition {
        boolean met();
    }

    /** Runs the device (main looper, service starts) until the condition holds or time is up. */
    private void waitFor(String what, Condition condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.met()) {
                return;
            }
            Thread.sleep(50);
        }
        say("(still not " + what + " after " + WAIT_MS / 1000 + " s)");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        services.deliverStarts();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user's tap: only on a view that is shown and enabled. */
    private void tap(View view, String what) {
        say("tap " + what);
        if (view == null || !view.isShown() || !view.isEnabled()) {
            say("(" + what + " can't be tapped: not shown or not enabled)");
            return;
        }
        view.performClick();
        idle();
    }

    /** The activity the given one started, started as the system would. */
    private Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        say("started " + intent);
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    private static void show(String when, Activity activity) {
        say("== screen " + activity.getClass().getSimpleName() + " (" + when + ") ==");
        print(activity.getWindow().getDecorView());
    }

    /** Prints the texts and switch states a user sees, in layout order. */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof Toolbar && ((Toolbar) view).getTitle() != null) {
            say("  [title] " + ((Toolbar) view).getTitle());
        }
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            say("  [" + button.getClass().getSimpleName() + " " + (button.isChecked() ? "on" : "off")
                    + (button.isEnabled() ? "" : ", disabled") + "] " + button.getText());
        } else if (view instanceof TextView && ((TextView) view).length() > 0
                && !(view.getParent() instanceof Toolbar)) {
            say("  " + ((TextView) view).getText().toString().replace("\n", "\n  "));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    private static void screenshot(String name, View root) throws IOException {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            say("(no screenshot " + name + ": nothing laid out)");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        SCREENSHOTS.mkdirs();
        File file = new File(SCREENSHOTS, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("screenshot " + file.getPath());
    }

    /** The start's own lines begin with "| ", apart from the program's log lines. */
    private static void say(String line) {
        System.out.println("| " + line.replace("\n", "\n| "));
    }
}
