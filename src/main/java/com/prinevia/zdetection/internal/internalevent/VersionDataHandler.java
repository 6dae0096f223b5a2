package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.prinevia.EventHandler;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.utils.FilePatternMatcher;
import com.prinevia.zdetection.utils.Sha256;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.io.File;

/**
 * Handles EVENT_GET_VERSION_DATA.
 */
public class VersionDataHandler implements EventHandler {

    /**
     * Exact names plus wildcard patterns matched in the app's files directory. Each match is
     * hashed and reported.
     */
    private static final String[] fileNamePatterns = { "libzdetection_engine.so",
                                                      "libzcollector_engine.so",
                                                      "*.zee9", "*.bin" };

    private static void log(String message) {
        ZLog.i("GetVersionData: " + message);
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String id) {
        ZLog.i("Running command: Get version data");

        ZipsInternal.zCommandGetVersionFiles zVersionFiles = buildVersionData(context);

        ZipsInternal.zIPSCommand commandBuilder = ZipsInternal.zIPSCommand.newBuilder()
                .setResponseGetVersionFiles(zVersionFiles)
                .build();

        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_VERSION_DATA, commandBuilder);
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_GET_VERSION_DATA;
    }



    /**
     * Fixed fields are set first so they are present even if the application lookups below fail.
     */
    private ZipsInternal.zCommandGetVersionFiles buildVersionData(Context context) {
        ZipsInternal.VersionData.Builder versionDataBuilder = ZipsInternal.VersionData.newBuilder();

        versionDataBuilder.setOsType(ZipsInternal.OS.ANDROID_DEVICE);

        versionDataBuilder.setArchitecture(ZipsInternal.DeviceArchitecture.ARMv7R);

        versionDataBuilder.setVersion("11525");

        versionDataBuilder.setVersionDistribution("4.15.0");

        versionDataBuilder.setOsVersion(ZipsInternal.VersionData.OSVersion.newBuilder()
                .setAndroidOs(ZipsInternal.VersionData.AndroidOSVersion.ABOVE_4_0));  // TODO get actual Android version

        // If the Knox API class or method is missing at runtime, the error is swallowed and the
        // Knox version is left unset.
        if (KnoxManager.isKnoxDevice()) {
            try {
                versionDataBuilder.setKnoxVersionInt(EnterpriseDeviceManager.getAPILevel());
            } catch (NoSuchMethodError | NoClassDefFoundError e) { }
        }


        // Any exception here skips the remaining application fields, but keeps the fields already
        // set and still reports the files.
        try {
            versionDataBuilder.setApplicationBundleId(context.getPackageName());

            String applicationName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            versionDataBuilder.setApplicationDisplayName(applicationName);

            String appVersionNumberStr = Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            versionDataBuilder.setApplicationVersionNumber(appVersionNumberStr);

            String appVersionDistributionStr = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionDataBuilder.setApplicationVersionDistribution(appVersionDistributionStr);


            // Statistics are copied only when present, since protobuf setters reject null.
            if (ZipsStatistics.getStat("applicationConnectionId") != null) {
                versionDataBuilder.setApplicationConnectionId(ZipsStatistics.getStat("applicationConnectionId"));
            }

            if (ZipsStatistics.getStat("ziap_user_name") != null) {
                versionDataBuilder.setApplicationUserName(ZipsStatistics.getStat("ziap_user_name"));
            }

        } catch (Exception e) {
        }

        FilePatternMatcher files = new FilePatternMatcher(context.getFilesDir(), fileNamePatterns);
        // Hashes each matched file in full with SHA-256 and sends it hex-encoded. If nothing
        // matches, no file entries are sent.
        for (File file : files.findFiles()) {
            String name = file.getName();
            String hash = Sha256.convertToHex(Sha256.sha256(file));
            log("Adding version: name=" + name + " hash=" + hash);
            versionDataBuilder.addFiles(ZipsInternal.VersionData.VersionFile.newBuilder().setHash(hash).setName(name).build());
        }

        // The timestamp is the build time in epoch milliseconds.
        ZipsInternal.zCommandGetVersionFiles zVersionFiles = ZipsInternal.zCommandGetVersionFiles.newBuilder()
                .setTimestamp(System.currentTimeMillis())
                .setVersionData(versionDataBuilder)
                .build();

        return zVersionFiles;
    }
}
