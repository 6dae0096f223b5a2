package com.elrero.centaur.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.Looper;

import com.samsung.android.knox.net.vpn.serviceprovider.IKnoxVpnService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import java.util.Collections;

/**
 * The Samsung Knox VPN framework (running as the system uid) binds KnoxVpnController and drives
 * the vendor VPN profile through it: create, read, start (which starts and binds MIVpnService and
 * hands it the vendor configuration), state, stop and remove.
 */
@RunWith(RobolectricTestRunner.class)
public class KnoxVpnControllerTest {

    private static final int SYSTEM_UID = 1000;

    private Application app;
    private ServiceController<KnoxVpnController> controller;
    private ServiceController<MIVpnService> vpn;

    private static String profileJson(String name) throws Exception {
        JSONObject vendor = new JSONObject().put("Server", "127.0.0.1").put("Port", "8443")
                .put("ClientCertAlias", "device-cert").put("EnableUserControl", "True");
        JSONObject attributes = new JSONObject().put("profileName", name).put("vpn_type", "centaur")
                .put("vpn_route_type", 1);
        return new JSONObject().put("KNOX_VPN_PARAMETERS",
                new JSONObject().put("profile_attribute", attributes).put("vendor", vendor)).toString();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowBinder.setCallingUid(SYSTEM_UID);
        // The system binds MIVpnService with the VpnService action and gets its VpnService binder.
        Intent vpnIntent = new Intent(app, MIVpnService.class).setAction(VpnService.SERVICE_INTERFACE);
        vpn = Robolectric.buildService(MIVpnService.class, vpnIntent).create();
        IBinder vpnBinder = vpn.get().onBind(vpnIntent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(vpnIntent,
                new ComponentName(app, MIVpnService.class), vpnBinder);
        controller = Robolectric.buildService(KnoxVpnController.class).create();
    }

    @After
    public void tearDown() {
        ShadowBinder.reset();
    }

    private IKnoxVpnService bindAsTheFramework() {
        return (IKnoxVpnService) controller.get().onBind(new Intent("com.elrero.centaur.android.BIND_SERVICE"));
    }

    @Test
    public void theFrameworkCreatesStartsStopsAndRemovesAProfile() throws Exception {
        IKnoxVpnService knox = bindAsTheFramework();
        String json = profileJson("corp");

        assertEquals(0, knox.createConnection(json));
        assertEquals(Collections.singletonList(new JSONObject(json).toString()), knox.getAllConnections());
        assertEquals(new JSONObject(json).toString(), knox.getConnection("corp"));
        assertEquals(1, knox.getState("corp")); // IDLE

        assertEquals(0, knox.startConnection("corp"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, knox.getState("corp")); // CONNECTING
        assertTrue(MainActivity.getEnableTunnel(app));
        assertEquals(MIVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The tunnel reads the vendor settings through the Knox parser, with the user kept out of control.
        JSONObject config = new JSONObject(ConfigurationParserKNOX.configService.getActiveProfile());
        assertEquals("127.0.0.1", config.getString("Server"));
        assertEquals("False", config.getString("EnableUserControl"));
        assertEquals("True", config.getString("HideUserControl"));

        assertEquals(0, knox.stopConnection("corp"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainActivity.getEnableTunnel(app));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // The revoke reached MIVpnService through its VpnService binder, and it reported the tunnel stopped.
        assertEquals(1, knox.getState("corp")); // IDLE

        assertEquals(0, knox.removeConnection("corp"));
        assertEquals(6, knox.getState("corp")); // DELETED
        assertTrue(knox.getAllConnections().isEmpty());
        assertNull(knox.getConnection("corp"));
    }

    @Test
    public void aProfileOutlivesTheControllerAndUnknownOrBrokenProfilesAreRefused() throws Exception {
        IKnoxVpnService knox = bindAsTheFramework();
        assertEquals(0, knox.createConnection(profileJson("corp")));

        // A new run of the app: no profiles in memory, the stored one is read back on demand.
        ((GlobalState) app).setVpnProfiles(null);
        controller.destroy();
        controller = Robolectric.buildService(KnoxVpnController.class).create();
        knox = bindAsTheFramework();
        assertEquals(new JSONObject(profileJson("corp")).toString(), knox.getConnection("corp"));

        JSONObject noVendor = new JSONObject(profileJson("broken"));
        noVendor.getJSONObject("KNOX_VPN_PARAMETERS").remove("vendor");
        assertEquals(1, knox.createConnection(noVendor.toString()));
        assertNull(knox.getConnection("broken"));
        assertEquals(1, knox.startConnection("other"));
        assertEquals(1, knox.stopConnection("other"));
        assertEquals(1, knox.removeConnection("other"));
        assertEquals(6, knox.getState("other"));
    }
}
