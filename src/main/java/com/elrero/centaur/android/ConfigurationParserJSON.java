/*
 * Parses configuration held as raw JSON in static state set through setRawJson. When no usable
 * JSON is held, it broadcasts a call-back request and blocks in ConfigurationBroadcastState until
 * the state leaves WAITING_FOR_CALLBACK or 5 seconds pass, polling once per second. An optional
 * VPNConfigService, linked through setConfigService, is moved to NEED_CONFIG before the request
 * and to CONFIG_OK or CONFIG_ERROR when status is reported.
 */
package com.elrero.centaur.android;

import android.content.Context;
import android.os.Bundle;

import com.elrero.common.MiLog;

import org.json.JSONObject;

public final class ConfigurationParserJSON extends ConfigurationParser
{
    public final static String BROADCAST_ACTION       = "com.elrero.tunnel.config.CALLME";
    public final static String BROADCAST_PERMISSION   = "com.elrero.tunnel.config.permission";

    /**
     * Because this is static, every parser instance shares one broadcast state and its expiry
     * time.
     */
    public final static ConfigurationBroadcastState CONF_STATE  = new ConfigurationBroadcastState(); // current state of config transaction

    private static VPNConfigService configService;
    private static String rawJson;

    /**
     * Return configuration if it is already received
     * otherwise ask for configuration from EMM client
     *
     * @return configuration instance
     */
    @Override
    public VpnConfiguration getConfiguration(Context context) throws ConfigurationException {

        MiLog.d("ConfigurationParser", "JSON config parser");

        // Cached JSON is reused when it parses to a non-empty or deleted configuration. An empty,
        // non-deleted result falls through to a fresh request, while malformed cached JSON throws
        // from parseJson without any request.
        if( rawJson != null && !rawJson.isEmpty() ) {
            VpnConfiguration ret = parseJson(context);
            if (ret != null && (!ret.isEmpty() || ret.isDeleted())) return ret;

            MiLog.d("ConfigurationParser", "configuration is empty");
        }
        reset();

        if( configService != null ) { configService.setCurrentState(VPNConfigService.STATES.NEED_CONFIG); }

        CONF_STATE.askEMMToCall( context, "get config" );
        // False means the wait timed out or was interrupted, which gives PV_ERR_NOT_FOUND. If
        // rawJson is still empty after a true result, parseJson throws PV_ERR_INVALID.
        if( !CONF_STATE.waitForConfig() ) {
            MiLog.d("ConfigurationParser", "CONFIG: json config not received");
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_NOT_FOUND, "Configuration not received from EMM Client");
        }
        else {
            return parseJson(context);
        }
    }

    @Override
    public void reportConfigStatusToSender( Context context, boolean isError, String errorMsg ) {
        // The service state and error message are updated only when a service is linked, but the
        // broadcast below is sent either way.
        if( configService != null ) {
            configService.setCurrentState( isError ? VPNConfigService.STATES.CONFIG_ERROR : VPNConfigService.STATES.CONFIG_OK) ;
            configService.setErrorMsg( errorMsg );
        }
        // askEMMToCall also marks the shared state as waiting and sets a new expiry, though
        // nothing in this method waits on it.
        CONF_STATE.askEMMToCall( context, "CONFIG: report state to EMM: " +
                                          (isError ? "'error' " + (errorMsg==null ? "" : errorMsg) : "'ok'" ));
    }

    /**
     * Call this method to set raw JSON configuration
     */
    public static void setRawJson( String config ) {
        // The full JSON is logged only when verbose logging is enabled.
        if( MiLog.isVerboseEnabled()  ) {
            MiLog.v("ConfigurationParser", "json set:\n" + config);
        }
        rawJson = config;
    }

    public static void setConfigService(VPNConfigService service) {
        configService = service;
    }

    /**
     * @return instance of configuration with data from rawJson
     */
    public VpnConfiguration parseJson(Context context) throws ConfigurationException {

        if (rawJson == null ||  rawJson.isEmpty() ) {
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_INVALID, "empty configuration");
        }
        try {
            JSONObject json = new JSONObject(rawJson);
            MiLog.d("ConfigurationParser", "json\n: " + json.toString(4));

            Bundle configuration = json2Bundle(json);

            VpnConfiguration ret = parseConfiguration(context, configuration);
            return ret;
        } catch (Exception e) {
            // Every failure, including a ConfigurationException from parseConfiguration, is
            // rethrown as PV_ERR_JSON_FORMAT.
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_JSON_FORMAT, e.getMessage());
        }
    }


} // end class ConfigurationParserJSON
