/*
 * Processes each file listed in a file-downloaded event. It records a download-time statistic
 * chosen by the file's type and name suffix, starts whitelist reprocessing through ThreadingHelper
 * when a whitelist file arrives, and logs each file with its size. After the loop, it schedules
 * one scan check 15 seconds later if any file in the event required it, however many files did.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.EventHandler;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.DetectionLoginManager;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ThreadingHelper;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zips;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

public class FileDownloaded implements EventHandler
{
    private static void log(String message)
    {
        ZLog.i("FileDownloaded: " + message );
    }

    @Override
    public ZipsInternal.zips_event_names getEventName()
    {
        return ZipsInternal.zips_event_names.EVENT_FILE_DOWNLOADED;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent zipsEvent, String s)
    {
        ZipsInternal.zEventFileDownloaded eventFileDownloaded = zipsEvent.getActionFileDownloaded();
        
        // Set only by the two whitelist files, the zdb.bin database and the cogito classifier; the
        // phishing, services and other ZEE files update statistics but never trigger a scan.
        boolean requestScan = false;
        log( "handle():" );
        log("\tcount: " + eventFileDownloaded.getFilesCount() );

        for( ZipsInternal.file_downloaded fileDownloaded : eventFileDownloaded.getFilesList() ) {
            log("\tFile: path=" + fileDownloaded.getFullPath() );
            log("\t\ttype=" + fileDownloaded.getType() );
            final String path = fileDownloaded.getFullPath();

            if (fileDownloaded.getType() == ZipsInternal.file_type.BIN) {
                if (TextUtils.isEmpty(path)) {
                    // With no path there is no suffix to match, so the file gets no statistic and
                    // cannot request a scan.
                    log("\tThe Path is NULL for this file. Can't determine how to handle it.");
                } else if (path.endsWith("zdb-whitelist.bin") || path.endsWith("zdb-blackwhitelist.bin")) {
                    ZipsStatistics.setStat("STAT_WHITELIST_DOWNLOAD_DATE", System.currentTimeMillis());

                    // Whitelist reprocessing is submitted to ThreadingHelper rather than run
                    // inline; the second argument is the literal 10L.
                    ThreadingHelper.getInstance().submitTask( () -> {
                        processWhitelistChange( context );
                        }, 10L);
                    requestScan = true;
                } else if (path.endsWith("zdb.bin")) {
                    // The count statistic is written with the value 1 here, not read and
                    // incremented in this code.
                    ZipsStatistics.setStat("STAT_ZBLB_DOWNLOAD_COUNT", 1L);
                    ZipsStatistics.setStat("STAT_ZBLB_DOWNLOAD_DATE", System.currentTimeMillis());
                    requestScan = true;
                }
            } else if (fileDownloaded.getType() == ZipsInternal.file_type.ZEE) {
                if (path.endsWith("zcore_cogito.zee9")) {
                    ZipsStatistics.setStat("STAT_COGITO_DOWNLOAD_DATE", System.currentTimeMillis());
                    requestScan = true;
                } else if (path.endsWith("zcore_zphish.zee9")) {
                    ZipsStatistics.setStat("STAT_PHISHING_CLASSIFIER_DOWNLOAD_DATE", System.currentTimeMillis());
                } else if (path.endsWith("zcore_services.zee9")) {
                    ZipsStatistics.setStat("STAT_SERVICES_CLASSIFIER_DOWNLOAD_DATE", System.currentTimeMillis());
                    // This call comes right after the services classifier arrives, and its return
                    // value is not used.
                    Zips.isRootedOrJailbroken();
                } else {
                    // Any ZEE file whose suffix matches none of the three named classifiers shares
                    // this one generic statistic.
                    ZipsStatistics.setStat("STAT_Z9_DOWNLOAD_DATE", System.currentTimeMillis());
                }
            }
            // Called for every file, including ones no branch above matched; logDownloadedFile
            // applies its own suffix tests.
            logDownloadedFile( fileDownloaded );
        }

        if( requestScan )
        {
            log("\tQueue scan request." );
            // TimeUnit turns 15 seconds into 15000 ms for scheduleScanCheck.
            DetectionLoginManager.getInstance().scheduleScanCheck(TimeUnit.SECONDS.toMillis(15L));
        }
        else
        {
            log("\tNo scan required." );
        }
    }

    private static void processWhitelistChange( Context context )
    {
        ZDetectionInternal.getAppRiskManager( context ).processWhitelistChange();
    }

    /**
     * Formats the file length with two decimals, using binary units: kB below 1024*1024 bytes, MB
     * below 1024^3 bytes, otherwise GB. For example, 1536 bytes gives 1536/1024 = "1.50kB", and
     * 3145728 bytes gives "3.00MB". A null or missing file returns its path, or " null", followed
     * by "...".
     */
    private String getFileSizeText( File file )
    {
        if( file == null || !file.exists() )
        {
            log( "getFileSize( " + ( file == null ? " null" : file.getPath() )  + " does not exist" );
            return ( file == null ? " null" : file.getPath() ) + "...";
        }
        log( "getFileSize(" + file.getPath() + " length: " + file.length() );
        DecimalFormat df = new DecimalFormat("0.00");
        float sizeKb = 1024.0f;
        float sizeMb = sizeKb * sizeKb;
        float sizeGb = sizeMb * sizeKb;
        if( file.length() < ( sizeMb) )
            return df.format( file.length() / sizeKb ) + "kB";
        else if( file.length() < (sizeGb) )
            return df.format( file.length() / sizeMb ) + "MB";
        return df.format( file.length() / sizeGb ) + "GB";
    }

    /**
     * Picks a label by testing suffixes in order. A ZEE file matching none of the named suffixes,
     * the services classifier included, is logged as LOCAL. A BIN file matching none of them is
     * not logged.
     */
    private void logDownloadedFile( ZipsInternal.file_downloaded fileDownloaded )
    {
        if (fileDownloaded.getFullPath().endsWith("zdb-whitelist.bin")) {
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Downloaded WHITELIST: " + getFileSizeText(new File(fileDownloaded.getFullPath())));
        } else if (fileDownloaded.getFullPath().endsWith("zdb.bin")) {
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Downloaded MALWARE DB: " + getFileSizeText(new File(fileDownloaded.getFullPath())));
        } else if (fileDownloaded.getFullPath().endsWith("zdb-blackwhitelist.bin")) {
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Downloaded WHITELIST|BLACKLIST: " + getFileSizeText(new File(fileDownloaded.getFullPath())));
        } else if (fileDownloaded.getFullPath().endsWith("zcore_cogito.zee9")) {
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Downloaded MALWARE CLASSIFIER: " + getFileSizeText(new File(fileDownloaded.getFullPath())));
        } else if (fileDownloaded.getFullPath().endsWith("zcore_zphish.zee9")) {
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Downloaded Phishing CLASSIFIER: " + getFileSizeText(new File(fileDownloaded.getFullPath())));
        } else if (fileDownloaded.getType() == ZipsInternal.file_type.ZEE) {
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Downloaded LOCAL: " + getFileSizeText(new File(fileDownloaded.getFullPath())));
        }
    }
}
