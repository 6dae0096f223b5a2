package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Retrieve the phone proxy settings
 */

public class ProxySettingsHandler implements EventHandler {

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String id) {
        //
        // Retrieve the proxy settings.
        //
        ZLog.i("Running command: Get proxy settings");
        // Reads only the JVM-wide proxy system properties. When they are unset, both are sent as
        // empty strings, since protobuf setters reject null. The port stays a string, e.g. "8080".
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");

        if (host == null) host = "";
        if (port == null) port = "";
        ZipsInternal.zCommandGetProxySettings zProxy = ZipsInternal.zCommandGetProxySettings.newBuilder()
                .setProxyHost(host)
                .setProxyPort(port)
                .build();

        ZipsInternal.zIPSCommand commandBuilder = ZipsInternal.zIPSCommand.newBuilder()
                .setResponseGetProxySettings(zProxy)
                .build();

        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_PROXY_SETTINGS, commandBuilder);
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_GET_PROXY_SETTINGS;
    }
}
