/*
 * Takes the active profile JSON string from a static KnoxVpnController set through
 * setConfigService, converts it to a Bundle and passes it to the inherited parseConfiguration.
 */
package com.elrero.centaur.android;

import android.content.Context;
import android.os.Bundle;

import com.elrero.common.MiLog;

import org.json.JSONObject;

public final class ConfigurationParserKNOX  extends ConfigurationParser {

    public static String broadcastAction = "com.elrero.centaur.android.BIND_SERVICE";
    public static String broadcastPermission = "android.permission.BIND_SERVICE";

    public static KnoxVpnController   configService;

    public static void setConfigService(KnoxVpnController service) {
        configService = service;
    }

    @Override
    public VpnConfiguration getConfiguration(Context context) throws ConfigurationException {
        MiLog.d("ConfigurationParser", "KNOX config parser");

        // Without a controller the result is PV_ERR_NOT_FOUND, and a null or empty active profile
        // gives PV_ERR_INVALID below.
        if (configService == null) {
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_NOT_FOUND, "Configuration not received from KNOX");
        }

        String activeProfile = configService.getActiveProfile();

        if (activeProfile == null ||  activeProfile.isEmpty() ) {
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_INVALID, "empty configuration");
        }

        try {
            JSONObject json = new JSONObject(activeProfile);
            MiLog.d("ConfigurationParser", "knox json\n: " + json.toString(4));

            Bundle configuration = json2Bundle(json);

            VpnConfiguration ret = parseConfiguration(context, configuration);
            return ret;
        } catch (Exception e) {
            // Any JSON, conversion or parse failure, including a ConfigurationException from
            // parseConfiguration, is rethrown as PV_ERR_JSON_FORMAT with the original message.
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_JSON_FORMAT, e.getMessage());
        }
    }

} // end class ConfigurationParserKNOX
