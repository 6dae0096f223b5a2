package com.prinevia.zdetection.internal;

import android.content.Context;

import com.prinevia.EventHandler;
import com.prinevia.zdetection.internal.internalevent.AccessPointHandler;
import com.prinevia.zdetection.internal.internalevent.ApplicationDetailsHandler;
import com.prinevia.zdetection.internal.internalevent.ApplicationInfoHandler;
import com.prinevia.zdetection.internal.internalevent.AttackReporterImpl;
import com.prinevia.zdetection.internal.internalevent.BaseStationHandler;
import com.prinevia.zdetection.internal.internalevent.CheckSystemTampering;
import com.prinevia.zdetection.internal.internalevent.CheckVulnerabilities;
import com.prinevia.zdetection.internal.internalevent.CommunicationChannelChange;
import com.prinevia.zdetection.internal.internalevent.ContentProviderSettingsHandler;
import com.prinevia.zdetection.internal.internalevent.DisplayMessage;
import com.prinevia.zdetection.internal.internalevent.EnableDeviceAdmin;
import com.prinevia.zdetection.internal.internalevent.FileDownloaded;
import com.prinevia.zdetection.internal.internalevent.InstalledAppsHandler;
import com.prinevia.zdetection.internal.internalevent.LastKnownLocationHandler;
import com.prinevia.zdetection.internal.internalevent.MacAddressHandler;
import com.prinevia.zdetection.internal.internalevent.MitigateThreatCommand;
import com.prinevia.zdetection.internal.internalevent.PhishingClassifierUpdateHandler;
import com.prinevia.zdetection.internal.internalevent.PhishingDbUpdateHandler;
import com.prinevia.zdetection.internal.internalevent.PhoneNumberHandler;
import com.prinevia.zdetection.internal.internalevent.ProxySettingsHandler;
import com.prinevia.zdetection.internal.internalevent.SetPublicKeyHashesCommand;
import com.prinevia.zdetection.internal.internalevent.SwiftkeyAttackCheck;
import com.prinevia.zdetection.internal.internalevent.UpdateCloudUrls;
import com.prinevia.zdetection.internal.internalevent.UpdateNativeState;
import com.prinevia.zdetection.internal.internalevent.UpdateRunningState;
import com.prinevia.zdetection.internal.internalevent.VersionDataHandler;
import com.prinevia.zdetection.internal.internalevent.WifiAccessPointsHandler;
import com.prinevia.zdetection.internal.internalevent.WifiIpAddressHandler;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each internal event from the native engine to the EventHandler registered for its name.
 * An event with no handler is logged and dropped; a handler's exception is logged.
 */
public class EventDispatcher {

    private final Map<ZipsInternal.zips_event_names, EventHandler> handlers = new HashMap<>();

    public EventDispatcher() {
        register(new AttackReporterImpl());
        register(new CheckVulnerabilities());
        register(new CheckSystemTampering());
        register(new SwiftkeyAttackCheck());
        register(new AccessPointHandler());
        register(new ApplicationDetailsHandler());
        register(new ApplicationInfoHandler());
        register(new BaseStationHandler());
        register(new MacAddressHandler());
        register(new PhoneNumberHandler());
        register(new ProxySettingsHandler());
        register(new VersionDataHandler());
        register(new WifiIpAddressHandler());
        register(new InstalledAppsHandler());
        register(new WifiAccessPointsHandler());
        register(new LastKnownLocationHandler());
        register(new FileDownloaded());
        register(new UpdateCloudUrls());
        register(new CommunicationChannelChange());
        register(new UpdateNativeState());
        register(new UpdateRunningState());
        register(new SetPublicKeyHashesCommand());
        register(new PhishingDbUpdateHandler());
        register(new PhishingClassifierUpdateHandler());
        register(new MitigateThreatCommand());
        register(new EnableDeviceAdmin());
        register(new ContentProviderSettingsHandler());
        register(new DisplayMessage());
    }

    private void register(EventHandler handler) {
        handlers.put(handler.getEventName(), handler);
    }

    public void dispatchEvent(Context ctx, ZipsInternal.zips_event_names name, ZipsInternal.zIPSEvent event) {
        EventHandler handler = handlers.get(name);
        if (handler == null) {
            ZLog.w("EventDispatcher: no handler", "event", name);
            return;
        }
        try {
            handler.handle(ctx, event, name.name());
        } catch (Exception e) {
            ZLog.e("EventDispatcher: handler failed", "event", name, "error", e.toString());
        }
    }
}
