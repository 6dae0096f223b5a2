/*
 * Lists every package the PackageManager reports and packs each one's package name, version name
 * and display label into an installed-app list, stamped with the current time. The handler answers
 * the list-installed-apps event by building that list and passing it to Zcloud as the
 * list-installed-apps command response. It does not read the event contents or the id.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.prinevia.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

public class InstalledAppsHandler  implements EventHandler {

    /**
     * Being static, this can be called without a handler instance, and the only thing it takes
     * from the Context is the PackageManager.
     */
    public static ZipsInternal.zCommandListInstalledApps buildInstalledAppList(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ZipsInternal.InstalledAppList.Builder apl = ZipsInternal.InstalledAppList.newBuilder();

        // Flags 0 asks for the basic PackageInfo fields only, which covers everything this loop
        // reads.
        for(PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
            // A missing name or version falls back to the literal UNKNOWN, so every package still
            // yields an entry.
            String packageName = "UNKNOWN";
            if (packageInfo.packageName != null) {
                packageName = packageInfo.packageName;
            }

            String version = "UNKNOWN";
            if (packageInfo.versionName != null) {
                version = packageInfo.versionName;
            }

            CharSequence pkgTitle = "UNKNOWN";
            CharSequence label = null;
            // Any Throwable from the label lookup leaves the title at UNKNOWN instead of aborting
            // the whole list.
            try {
                label = packageManager.getApplicationLabel(packageInfo.applicationInfo);
            } catch (Throwable e) {
                // Keep the default title
            }
            // TextUtils.isEmpty treats both a null label left by the catch path and an empty label
            // as missing.
            if (!TextUtils.isEmpty(label)) {
                pkgTitle = label;
            }
            
            ZipsInternal.InstalledAppList.InstalledApp app = ZipsInternal.InstalledAppList.InstalledApp.newBuilder()
                    .setPackageName(packageName)
                    .setVersion(version)
                    .setPackageTitle(pkgTitle.toString())
                    .build();
            
            apl.addApps(app);
        }

        ZipsInternal.zCommandListInstalledApps.Builder cmdBuilder = ZipsInternal.zCommandListInstalledApps.newBuilder();
        cmdBuilder.setTimestamp(System.currentTimeMillis()).setApplist(apl.build());
        ZipsInternal.zCommandListInstalledApps command = cmdBuilder.build();

        return command;
    }


    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_LIST_INSTALLED_APPS;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String id) {
        ZLog.i("Running command: List installed apps");
        ZipsInternal.zCommandListInstalledApps command = buildInstalledAppList(context);
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_LIST_INSTALLED_APPS, ZipsInternal.zIPSCommand.newBuilder().setResponseListInstalledApps(command).build());
    }
}
