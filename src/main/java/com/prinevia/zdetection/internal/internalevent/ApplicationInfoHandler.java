package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.prinevia.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Get application information by packagename
 */

public class ApplicationInfoHandler implements EventHandler {

    /**
     * Looks up the package named in the event and reports its APK path, application class name and
     * UID.
     */
    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String id) {
        //
        // Get application information by packagename
        //
        ZLog.i("Running command: Get Application Information");
        final String packageName = event.getActionGetApplicationInformation().getPackageName();
        // If the package is not installed, NameNotFoundException is swallowed and no response
        // command is sent at all.
        try
        {
            // Flags 0 request no optional sections; only applicationInfo is read from the result.
            PackageInfo packageinfo = context.getPackageManager().getPackageInfo(packageName, 0);
            ZipsInternal.zCommandGetApplicationInformation zAppInfo = ZipsInternal.zCommandGetApplicationInformation.newBuilder()
                    .setApplicationPackageName(packageName)
                    .setApplicationApk(packageinfo.applicationInfo.sourceDir)
                    .setApplicationName(packageinfo.applicationInfo.name != null ? packageinfo.applicationInfo.name : "")
                    .setApplicationUid(packageinfo.applicationInfo.uid)
                    .build();


            ZipsInternal.zIPSCommand commandBuilder = ZipsInternal.zIPSCommand.newBuilder()
                    .setResponseGetApplicationInformation(zAppInfo)
                    .build();

            Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_APPLICATION_INFORMATION, commandBuilder);
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
            // App not found
        }
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_GET_APPLICATION_INFORMATION;
    }
}
