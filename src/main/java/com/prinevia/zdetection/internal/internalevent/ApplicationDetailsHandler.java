package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Retrieve the application details.
 */

public class ApplicationDetailsHandler implements EventHandler {

    /**
     * Reports this app's own package name, not a package named in the event, with the send time in
     * epoch milliseconds.
     */
    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String id) {
        //
        // Retrieve the application details.
        //
        ZLog.i("Running command: Get Application Details");
        final String packageName = context.getPackageName();

        ZipsInternal.zCommandGetApplicationDetails zAppDetail = ZipsInternal.zCommandGetApplicationDetails.newBuilder()
                .setApplicationBundleId(packageName)
                .setTimestamp(System.currentTimeMillis())
                .build();

        ZipsInternal.zIPSCommand commandBuilder = ZipsInternal.zIPSCommand.newBuilder()
                .setResponseGetApplicationDetails(zAppDetail)
                .build();

        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_APPLICATION_DETAILS, commandBuilder);
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_GET_APPLICATION_DETAILS;
    }
}
