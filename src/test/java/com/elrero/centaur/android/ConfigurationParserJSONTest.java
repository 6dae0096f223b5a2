package com.elrero.centaur.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The configuration an EMM client pushes as JSON (VPNConfigService.applyConfig) becomes the
 * tunnel's VpnConfiguration.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationParserJSONTest {

    @After
    public void tearDown() {
        ConfigurationParserJSON.setRawJson(null);
        ConfigurationParserJSON.setConfigService(null);
    }

    @Test
    public void jsonConfigurationBecomesATaggedSentryTunnel() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JSONObject json = new JSONObject()
                .put("Server", "gw.corp.test")
                .put("sentryport", "8443")
                .put("Service", "sentry")
                .put("ClientCertAlias", "device-cert")
                .put("AddedRoutesList", "10.1.0.0/16; 192.168.7.0/24");
        ConfigurationParserJSON.setRawJson(json.toString());

        VpnConfiguration config = new ConfigurationParserJSON().getConfiguration(app);

        assertFalse(config.isEmpty());
        assertFalse(config.getParsingError(), config.isParsingError());
        assertEquals("gw.corp.test", config.getServer());
        // the legacy key name is mapped onto Port, and its text onto the number
        assertEquals(Integer.valueOf(8443), config.getPort());
        assertTrue(AppConfigManager.isVPNOnly());

        VpnConfiguration sentry = config.getTaggedConfiguration(VpnConfiguration.TAG_SENTRY);
        assertNotNull("the Sentry tunnel is tagged", sentry);
        assertEquals("gw.corp.test", config.getTaggedServer(VpnConfiguration.TAG_SENTRY));
        assertEquals("sentry", sentry.getService());
        assertEquals("device-cert", sentry.getClientCertificateCN());
        // the route list becomes the tunnel's routes, and the global list carries them for the tun
        assertEquals(Arrays.asList(new VpnRoute("10.1.0.0/16"), new VpnRoute("192.168.7.0/24")),
                sentry.getIPRoutes());
        assertEquals(sentry.getIPRoutes(), config.getAddedRoutesList());
    }

    @Test
    public void aValueThatFailsToParseMakesTheConfigurationInvalid() throws Exception {
        ConfigurationParserJSON.setRawJson(new JSONObject()
                .put("Server", "gw.corp.test")
                .put("Port", "eighty")
                .put("Service", "sentry")
                .put("DeviceUUID", "device-1")
                .put("ConfigUUID", "config-1")
                .put("AuthName", "user one")
                .put("ClientCertAlias", "device-cert")
                .put("DisablePinning", "true").toString());

        ConfigValidationResult result = AppConfigManager.processConfiguration(RuntimeEnvironment.getApplication(),
                ConfigurationParserFactory.CfgParserType.JSON);

        assertEquals(Constants.ValidationStatusCode.PV_ERR_INVALID, result.getValidationStatusCode());
    }

    @Test
    public void anErrorQuotingTheValueReachesTheEmmClientAsJson() throws Exception {
        VPNConfigService service = Robolectric.buildService(VPNConfigService.class).create().get();
        ConfigurationParserJSON.setRawJson(new JSONObject()
                .put("Server", "gw.corp.test")
                .put("Port", "8\"0")
                .put("Service", "sentry")
                .put("ClientCertAlias", "device-cert").toString());

        AppConfigManager.processConfiguration(RuntimeEnvironment.getApplication(),
                ConfigurationParserFactory.CfgParserType.JSON);

        assertEquals(VPNConfigService.STATES.CONFIG_ERROR, service.getCurrentState());
        assertTrue(service.getErrorMsg(), service.getErrorMsg().contains("'8\"0'"));
        // what getConfigState answers the EMM client
        JSONObject answer = new JSONObject(service.toJson(service.getCurrentState(), service.getErrorMsg()));
        assertEquals(service.getErrorMsg(), answer.getString("error"));
    }

    @Test
    public void unparsableJsonIsAFormatError() {
        ConfigurationParserJSON.setRawJson("{\"Server\": \"gw.corp.test\", ");
        try {
            new ConfigurationParserJSON().getConfiguration(RuntimeEnvironment.getApplication());
            fail("an unparsable configuration gives no VpnConfiguration");
        } catch (ConfigurationParser.ConfigurationException e) {
            assertEquals(Constants.ValidationStatusCode.PV_ERR_JSON_FORMAT, e.validationStatusCode);
        }
    }
}
