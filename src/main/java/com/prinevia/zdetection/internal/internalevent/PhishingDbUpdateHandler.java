/*
 * Reacts to a phishing database update event by routing the downloaded file by its name suffix.
 * Blacklist and whitelist text files become sorted hash databases in app storage, and the
 * safebrowsing file is copied there unchanged. Each case records the revision and download time in
 * the statistics store on the calling thread, then does the file work on a new background thread.
 * All three workers lock the class object, so only one database is written and reloaded at a time.
 * Each asks the VPN service to reload its phishing databases only after its file is complete.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.EventHandler;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.utils.Sha256;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhishingDbUpdateHandler implements EventHandler {

    private static void logDbUpdate(String text) {
        ZLog.i("NotifyPhishingDBUpdate: "+text);
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_NOTIFY_PHISHING_UPDATED;
    }

    @Override
    public void handle(final Context context, ZipsInternal.zIPSEvent event, String id) {
        logDbUpdate("handle: ");
        ZipsInternal.zEventNotifyPhishingDBUpdate action = event.getActionNotifyPhishingDBUpdate();
        // Without a path the event is ignored, and paths ending in none of the three suffixes are
        // ignored too.
        if (action.hasDbPath()) {
            logDbUpdate("path="+action.getDbPath());
            // If ends in sinsight.dat, it's a blacklist update
            final String dbPath = action.getDbPath();

            // Get revision number if exists
            int revision = 0;
            // An absent revision is reported as 0 in the info text.
            if (action.hasRevision()) {
                revision = action.getRevision();
            }
            // Neither sinsight2.dat nor sinsight3.dat ends with sinsight.dat, so the three suffix
            // tests cannot overlap.
            if (dbPath.endsWith("sinsight.dat")) {
                // Only the blacklist update also records the bare update timestamp.
                ZipsStatistics.setStat("STAT_PHISHING_DB_UPDATE", System.currentTimeMillis());
                ZipsStatistics.setStat("STAT_PHISHING_BLACKLIST_INFO", "Revision: "+revision+"\n"+
                        "Downloaded: "+ZipsStatistics.formatDate(context, System.currentTimeMillis()));
                // Create the ZMini database
                Thread generateDatabase = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The class lock serializes this worker with the whitelist and
                            // safebrowsing workers, so two updates never rebuild or reload at the
                            // same time.
                            synchronized (PhishingDbUpdateHandler.class) {
                                writeZMiniDb(dbPath, new File(context.getFilesDir(), "phishing_blacklist.zmini").getAbsolutePath());
                                ZVpnService.reloadPhishingDBsIfRunning(context);
                            }
                        } catch (Exception e) {
                            // A RuntimeException wrapping an IOException from writeZMiniDb is
                            // caught here, and the reload is then skipped.
                            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Error updating phishing blacklist");
                        }
                    }
                });
                generateDatabase.start();
            } else if (dbPath.endsWith("sinsight2.dat")) {
                ZipsStatistics.setStat("STAT_PHISHING_WHITELIST_INFO", "Revision: "+revision+"\n"+
                        "Downloaded: "+ZipsStatistics.formatDate(context, System.currentTimeMillis()));
                // Create the ZMini database
                Thread generateDatabase = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (PhishingDbUpdateHandler.class) {
                                writeZMiniDb(dbPath, new File(context.getFilesDir(), "phishing_whitelist.zmini").getAbsolutePath());
                                ZVpnService.reloadPhishingDBsIfRunning(context);
                            }
                        } catch (Exception e) {
                            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Error updating phishing whitelist");
                        }
                    }
                });
                generateDatabase.start();
            } else if (dbPath.endsWith("sinsight3.dat")) {
                ZipsStatistics.setStat("STAT_PHISHING_SAFEBROWSING_INFO", "Revision: "+revision+"\n"+
                        "Downloaded: "+ZipsStatistics.formatDate(context, System.currentTimeMillis()));
                // Copy the file
                Thread copyDatabase = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (PhishingDbUpdateHandler.class) {
                                byte[] buffer = new byte[8192];

                                File target = new File(context.getFilesDir(), "phishing_safebrowsing.zmini");
                                logDbUpdate("Copying file " + dbPath + " to " + target.getAbsolutePath());
                                // Streams the file in 8 KB chunks, and read returns -1 at end of
                                // file, which ends the loop.
                                try (FileInputStream in = new FileInputStream(dbPath)) {
                                    try (FileOutputStream out = new FileOutputStream(target)) {
                                        while (true) {
                                            int read = in.read(buffer);
                                            if (read <= 0) {
                                                break;
                                            }
                                            out.write(buffer, 0, read);
                                        }
                                    }
                                }
                                logDbUpdate("Copying file complete");
                                // The reload runs after try-with-resources has closed both
                                // streams, so the service sees the full file.
                                ZVpnService.reloadPhishingDBsIfRunning(context);
                            }
                        } catch (Exception e) {
                            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Error updating phishing");
                        }
                    }
                });
                copyDatabase.start();
            }
        }
    }

    /**
     * putInt stores the value big-endian, and reading it back in native order reverses the bytes
     * on a little-endian device. DataOutputStream then writes big-endian, so the two swaps leave
     * the value in native byte order on disk. For example, on little-endian 2 becomes 0x02000000
     * and is written as the bytes 02 00 00 00.
     */
    private static int toNativeOrderInt(int swapped) {
        return ByteBuffer
                .allocate(4)
                .putInt(swapped)
                .order(ByteOrder.nativeOrder())
                .getInt(0);
    }

    /**
     * Uses the same double swap as toNativeOrderInt, for 8-byte fields.
     */
    private static long toNativeOrderLong(long swapped) {
        return ByteBuffer
                .allocate(8)
                .putLong(swapped)
                .order(ByteOrder.nativeOrder())
                .getLong(0);
    }

    /**
     * Turns each text line of fromFile into a hash, sorts the hashes and writes them after a
     * header of 32 evenly spaced sample hashes. The layout is an int 2, a long 1, the entry count,
     * the slice count, the slice hashes, then every hash, with all numbers in native byte order.
     * An IOException is logged and rethrown as a RuntimeException.
     */
    public void writeZMiniDb(String fromFile, String toFile) {
        try (BufferedReader fromFileStream = new BufferedReader(new FileReader(fromFile))) {
            try (DataOutputStream toFileStream = new DataOutputStream(new FileOutputStream(toFile))) {
                // Read the whole file into a list of SHA256 hashes
                List<byte[]> entries  = new ArrayList<>();
                String line;
                while ((line = fromFileStream.readLine()) != null) {
                    // Every line is hashed, including empty ones, and readLine strips the line
                    // terminator first.
                    entries.add(Sha256.sha256(line));
                }
                // Sort the hashes
                Collections.sort(entries, new Comparator<byte[]>() {
                    @Override
                    public int compare(byte[] bytes, byte[] t1) {
                        // Compares bytes as unsigned values, so 0x80 (128) sorts after 0x7f (127)
                        // although it is negative as a Java byte. When one array is a prefix of
                        // the other, the shorter one comes first.
                        for (int i=0, j=0; i<bytes.length && j<t1.length; i++, j++) {
                            int a = (bytes[i] & 0xff);
                            int b = (t1[j] & 0xff);
                            if (a != b) {
                                return a - b;
                            }
                        }
                        return bytes.length - t1.length;
                    }
                });
                // Total number of entries
                int entryCount = entries.size();
                // Public header slices 32 w 32 byte hashes
                int headerSliceCount = 32;
                byte[][] headerSlices = new byte[headerSliceCount][];
                // Spacing samples by count/33 keeps them strictly inside the list: with 330
                // entries the divisor is 10 and slices come from indices 10, 20 and so on up to
                // 320. With fewer than 33 entries the divisor is 0 and every slice is entry 0.
                // With no entries, get(0) throws IndexOutOfBoundsException.
                int headerDivisor = (entryCount/(headerSliceCount+1));
                int headerIndex = 0;
                for (int i = 0; i < headerSliceCount; i++ ) {
                    headerIndex += headerDivisor;
                    headerSlices[i] = entries.get(headerIndex);
                }
                // Write the stream
                toFileStream.writeInt(toNativeOrderInt(2));
                toFileStream.writeLong(toNativeOrderLong(1));

                // Entry count 32 bit
                toFileStream.writeInt(toNativeOrderInt(entryCount));
                // Header slice count 32 bit
                toFileStream.writeInt(toNativeOrderInt(headerSliceCount));
                // Write the slices
                for (int i = 0; i < headerSliceCount; i++) {
                    if (headerSlices[i].length != 32) {
                        new Exception("Invalid slice");
                        return;
                    }
                    toFileStream.write(headerSlices[i]);
                }
                // Write the entries
                for (byte[] entry : entries) {
                    if (entry.length != 32) {
                        new Exception("Invalid hash");
                        return;
                    }
                    toFileStream.write(entry);
                }
            }
        } catch (IOException e) {
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Error generating ZMini DB");
            // The unchecked wrapper reaches the worker thread's catch of Exception, which logs it
            // and skips the reload.
            throw new RuntimeException(e);
        }
    }
}
