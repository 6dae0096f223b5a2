package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.DatabaseHolder;
import com.prinevia.EventHandler;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.ZConfig;
import com.prinevia.zips.internal.ZipsInternal;

public class ContentProviderSettingsHandler implements EventHandler {

    /**
     * Pushes a new ZConfig through the provider's internal settings-update content URI.
     */
    @Override
    public void handle(final Context context, final ZipsInternal.zIPSEvent event, final String id) {
        event.getActionContentProviderSettings();

        DatabaseHolder.getInstance().createHelper(context).insert(ZDetectionProvider.getContentUriSettingsUpdateInternal(context), new ZConfig());
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_CONTENT_PROVIDER_SETTINGS;
    }

}
