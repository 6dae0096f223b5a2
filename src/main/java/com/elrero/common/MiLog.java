/*
 * Provides static logging and packet-capture helpers that append to rolling files in the install
 * state directory and can also send messages to logcat or stdout. The level methods e, w, i, d and
 * v check their level against the volatile logLevel. They then pass the message through
 * obscureSensitiveData to writeALog and writeMiLog, while f skips the level check. The main append
 * paths first call rotateLogs, which renames the current file to a numbered copy once it reaches
 * its size limit, so the next append starts a new file. Log-file appends are serialized on
 * SYNCH_LOCK and capture appends on SYNCH_PCAP_LOCK; the capture writer adds a global header
 * whenever rotateLogs reports the file missing or rotated, and readPCAPPacket parses the first
 * record that writePCAPPacket produced.
 */
package com.elrero.common;

import android.os.Build;
import android.util.Log;

import com.elrero.centaur.android.GlobalState;
import com.elrero.common.utils.DateUtils;
import com.elrero.common.utils.InstallInfo;
import com.elrero.common.utils.StringUtils;
import com.prinevia.zdetection.api.v1.ZLogEntry;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class is a centralized class for handling all logging and PCAP functions. It supports writing logs and PCAPs to files with a rolling file algorithm.
 */
public final class MiLog {

    public static final int UNDEFINED = -1;

    public static final int TV_OFF = 0;
    public static final int TV_MIN = 1;
    public static final int TV_ALL = 2;

    /**
     * Level characters indexed by log level; indices 0 and 1 are not used as levels.
     */
    private static final char[] C_LOGLEVEL = {'U', 'U', 'V', 'D', 'I', 'W', 'E'};

    // Log levels. KEEP this list in same order as Log.java (android.util)
    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;
    public static final int ASSERT = Log.ASSERT;

    /**
     * Debug is the starting level, so verbose messages are dropped until setLogLevel or
     * setVerbose(true) lowers it; lower numbers mean more output because every level method
     * returns early when its constant is below logLevel.
     */
    private static final int DEFAULT_LEVEL = DEBUG;

    //Global log level for the application
    private static volatile int logLevel = DEFAULT_LEVEL;

    //whether log messages are also sent to logcat
    private static volatile Boolean outputToLogcat = false;

    //Defaults for KMI log files
    public static final String MI_DEFAULT_LOG_FILE_NAME = "log";
    public static final String MI_DEFAULT_LOG_FILE_EXT = "txt";
    /**
     * Size in bytes at which log.txt is rolled; rotateLogs compares File.length against it before
     * each append, so the last line written can carry the file past 1048576 bytes.
     */
    public static final int KMI_LOG_DEFAULT_MAX_LOG_SIZE = 1024 *1024; /* 1Mb */
    /**
     * Counts the current log.txt too: with 8, rotation keeps log.txt plus log0001.txt through
     * log0007.txt, and log0007.txt is deleted before log0006.txt takes its name.
     */
    public static final int KMI_LOG_DEFAULT_MAX_NUM_LOGS = 8;

    public static final String MI_DEFAULT_MTD_LOG_FILE_NAME = "mtd";
    /**
     * The mtd log is rotated with these two constants rather than the adjustable defaults, so with
     * 2 it keeps only mtd.txt and mtd0001.txt.
     */
    public static final int KMI_MTD_LOG_DEFAULT_MAX_LOG_SIZE = 100 *1024; /* 100kb */
    public static final int KMI_MTD_LOG_DEFAULT_MAX_NUM_LOGS = 2;

    //Defaults for KMI pcap files
    public static final String MI_DEFAULT_PCAP_FILE_NAME = "capture";
    public static final String MI_DEFAULT_PCAP_FILE_EXT = "pcap";
    public static final int KMI_LOG_DEFAULT_MAX_PCAP_SIZE =  2 * 1024 * 1024; /* 2Mb */
    public static final int KMI_LOG_DEFAULT_MAX_NUM_PCAPS = 10;

    //Size limits for current log and pcap files
    private static volatile int defaultMaxLogSize = KMI_LOG_DEFAULT_MAX_LOG_SIZE;  /* 1Mb */
    /**
     * These volatile copies start at the constants and can be replaced at run time by
     * setKmiLogDefaults; they are read on every append, so a new limit applies from the next
     * write.
     */
    private static volatile int defaultMaxNumLogs = KMI_LOG_DEFAULT_MAX_NUM_LOGS;
    private static volatile int defaultMaxPcapSize = KMI_LOG_DEFAULT_MAX_PCAP_SIZE;  /* 2Mb */
    private static volatile int defaultMaxNumPcaps = KMI_LOG_DEFAULT_MAX_NUM_PCAPS;

    /**
     * Guards rotation plus append for log.txt and mtd.txt; writeMiLog, log and logDeviceInfo hold
     * it, so no rename can happen while another thread is between rotating and writing.
     */
    private static final Object SYNCH_LOCK = new Object();
    /**
     * Guards rotation, header creation and record append in the four-argument writePCAPPacket;
     * createPCAPFile(String) synchronizes on the class object instead, and the path-based
     * writePCAPPacket takes no lock.
     */
    private static final Object SYNCH_PCAP_LOCK = new Object();

    /**
     * Chunk size in bytes for the copy loop in copyLogFile.
     */
    private static final int BUFFER_SIZE = 1024;

    /* Header and body for PCAP file */
    private static final byte[] ETHERNET_OUTGOING = new byte[]{14, 14, 14, 14, 14, 14,    /* Destination Mac*/
            70, 127, 17, 17, 17, 17,    /*Source MAC */
    };
    /**
     * Twelve address bytes written before each captured packet; the incoming and outgoing arrays
     * differ only in their first six bytes, which is how a record's direction shows in the
     * capture, and both being 12 long lets readPCAPPacket skip the same count either way.
     */
    private static final byte[] ETHERNET_INCOMING = new byte[]{13, 13, 13, 13, 13, 13,    /* Destination Mac*/
            70, 127, 17, 17, 17, 17     /*Source MAC */
    };

    /**
     * Two-byte type field written after the addresses; writePCAPPacket picks the IPv4 value only
     * when bodyVersion is 4 and the IPv6 value for any other number.
     */
    private static final byte[] ETHERNET_IPV_4 = new byte[]{0x08, 0x00};
    private static final byte[] ETHERNET_IPV_6 = new byte[]{(byte) 0x86, (byte) 0xDD};

    /**
     * Passed to StringUtils.splitInChunks as the chunk length before logcat output; each returned
     * part goes out as its own Log.println call.
     */
    private static final int ANDROID_LOG_MESSAGE_CHUNK_SIZE = 2000;

    /**
     * Written by createPCAPFile at the start of each new capture file; its 24-byte length is also
     * what readPCAPPacket skips to reach the first record, so changing its size affects both.
     */
    private static byte[] PCAP_GLOBAL_HEADER = new byte[]{(byte) 0xd4, (byte) 0xc3, (byte) 0xb2, (byte) 0xa1, /* Magic Number */
            (byte) 0x02, (byte) 0x00, /* Major Version */
            (byte) 0x04, (byte) 0x00, /* Minor Version */
            (byte) 0x00 ,  (byte) 0x00 , (byte) 0x00 , (byte) 0x00,   /* Local Standard Time (always 0) */
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,   /* Accuracy of Time stamp */
            (byte) 0xFF, (byte) 0xFF, (byte) 0x00, (byte) 0x00,   /* Max length of Packet */
            (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00    /* Data Link Layer ID ETHERNET - 1 */
    };

    public static int logTraffic = TV_OFF;

    //true means UTC "zulu time" is used, false means use local time.
    public static Boolean logInUTC = true;

    /**
     * The name for MiLog
     */
    private static final String TAG = "MiLog";
    /**
     * Prinevia LogBridge TAG
     */
    public static final String ZTAG = "ZLOG";

    private MiLog() {
        // never construct
    }

    /**
     * No range check is made; any int is stored, and a value above ERROR silences e, w, i, d and v
     * while f still writes.
     */
    public static void setLogLevel(int levelValue) {
        logLevel = levelValue;
    }

    /**
     * Sizes are in bytes and counts include the current file; only log.txt and capture.pcap
     * rotation use these, the mtd log keeps its constants.
     */
    public static void setKmiLogDefaults(int maxLogSize, int maxNumLogs, int maxPcapSize, int maxNumPcaps) {
        defaultMaxLogSize = maxLogSize;
        defaultMaxNumLogs = maxNumLogs;
        defaultMaxPcapSize = maxPcapSize;
        defaultMaxNumPcaps = maxNumPcaps;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Both path getters build the same state-directory location as getLogFile and getPCAPFile, so
     * changing a name constant moves reads, writes and rotation together.
     */
    public static String getLogPath() {
        return new File(InstallInfo.getStateDir(), MI_DEFAULT_LOG_FILE_NAME + "." + MI_DEFAULT_LOG_FILE_EXT).getAbsolutePath();
    }

    public static String getPCAPPath() {
        return new File(InstallInfo.getStateDir(), MI_DEFAULT_PCAP_FILE_NAME + "." + MI_DEFAULT_PCAP_FILE_EXT).getAbsolutePath();
    }

    public static File getPCAPFile() {
        return new File(InstallInfo.getStateDir(), MI_DEFAULT_PCAP_FILE_NAME + "." + MI_DEFAULT_PCAP_FILE_EXT);
    }

    /**
     * Reads the current log.txt through readFile, so errors come back as message text rather than
     * exceptions.
     */
    public static String readLogContent(int maxLength, final String truncatedMessage) {
        return readFile(getLogFile(), maxLength, truncatedMessage);
    }

    /**
     * Returns roughly the last maxLength bytes of the file as text, one newline per line read;
     * maxLength of zero or less returns the whole file. Failures are returned as a string starting
     * "Log file not found:" or "Failed to read log file:", so callers cannot tell an error from
     * content by type.
     */
    public static String readFile(File inputFile, int maxLength, final String truncatedMessage) {
        BufferedReader in = null;
        String data;
        StringBuilder stringBuffer = new StringBuilder();

        boolean truncatedFileOutput = false;
        try {
            FileInputStream fstream = new FileInputStream(inputFile);
            if (maxLength > 0) {
                // available() on a FileInputStream gives the remaining file bytes; for a 5000-byte
                // file and maxLength 1000 it skips 4000 bytes and marks the output as truncated.
                int skipLen = fstream.available() - maxLength;
                if (skipLen > 0) {
                    fstream.skip(skipLen);
                    truncatedFileOutput = true;
                }
            }
            in = new BufferedReader(new InputStreamReader(fstream, Charset.defaultCharset()));

            while ((data = in.readLine()) != null) {
                // The first line after a skip usually starts mid-line, so it is replaced wholesale
                // by truncatedMessage instead of being kept; later lines are copied as read.
                if (truncatedFileOutput) {
                    stringBuffer.append(truncatedMessage);
                    truncatedFileOutput = false;
                }
                else {
                    stringBuffer.append(data);
                }
                // readLine strips terminators, so each line gets a single newline back, including
                // the last even if the file did not end with one.
                stringBuffer.append("\n");
            }

        } catch (FileNotFoundException e) {
            return "Log file not found:" + e;
        } catch (IOException e) {
            return "Failed to read log file:" + e;
        } finally {
            // Closing the reader also closes the stream under it; safeClose accepts null when
            // opening failed before the reader existed.
            safeClose(in);
        }

        return stringBuffer.toString();
    }

    /**
     * Copies the current log file to the indicated destination. The destination file is created if it does not exist.
     *
     * @param copyFile
     * @return true if the copy succeeded
     */
    public static boolean copyLogFile(File copyFile) {
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;

        try {
            // FileOutputStream below also creates a missing file and truncates an existing one, so
            // a successful copy replaces the destination's content rather than appending to it.
            if (!copyFile.exists()) {
                copyFile.createNewFile();
            }
            inputStream = new BufferedInputStream(new FileInputStream(getLogFile()));
            outputStream = new BufferedOutputStream(new FileOutputStream(copyFile));

            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            // read returns -1 only at end of file; each pass writes just the bytes read, so the
            // last partial 1024-byte chunk is not padded.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        } catch (IOException e) {
            // Any IOException, including failure to create or open either file, yields false;
            // bytes already written may remain in copyFile.
            return false;
        } finally {
            safeClose(outputStream);
            safeClose(inputStream);
        }

        return true;
    }

    public static File getLogFile() {
        return new File(InstallInfo.getStateDir(), MI_DEFAULT_LOG_FILE_NAME + "." + MI_DEFAULT_LOG_FILE_EXT);
    }

    public static File getMTDLogFile() {
        return new File(InstallInfo.getStateDir(), MI_DEFAULT_MTD_LOG_FILE_NAME + "." + MI_DEFAULT_LOG_FILE_EXT);
    }

    public static void setVerbose(boolean enable) {
        // Turning verbose off sets INFO, not the DEBUG default, so debug output also stops until
        // setLogLevel is called.
        logLevel = enable ? VERBOSE : INFO;
    }

    /**
     * Null-tolerant close that discards IOException, used in finally blocks so a close failure
     * never replaces the method's result.
     */
    public static void safeClose(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignore) {
            // ignore
        }
    }

    /**
     * Returns its argument unchanged; f and every level method pass messages through here before
     * output.
     */
    public static String obscureSensitiveData(String data) {
        return data;
    }


    /**
     * Replaces the text following each occurrence of textToOmit with "***removed***", up to the
     * next strToReplace (which is kept) or, when strToReplace is null or empty, up to the end of
     * the line. For "pwd=abc;x" with "pwd=" and ";", i lands at 4, j at 7, and the result is
     * "pwd=***removed***;x". A null input or marker returns in unchanged.
     */
    private static String obscureCharacters(String in, String textToOmit, String strToReplace) {
        String out = in;
        if (in != null && textToOmit != null) {
            if (out.indexOf(textToOmit) != -1) {
                StringBuffer temp = new StringBuffer(in);
                int i = 0;
                while (true) {
                    i = temp.indexOf(textToOmit, i);
                    if (i == -1) {
                        break;
                    }
                    i += textToOmit.length();
                    // A marker at the very end has nothing after it to mask, so scanning stops.
                    if (i >= temp.length()) {
                        break;
                    }
                    int j = -1;
                    if (strToReplace != null && !strToReplace.equals("")) {
                        j = temp.indexOf(strToReplace, i);
                    } else { // objective is to mask the rest of the line
                        j = temp.indexOf("\n", i);
                        if (j < 0) {
                            j = temp.length();
                        }
                    }
                    // If the closing string is missing after a marker, the loop ends, leaving that
                    // occurrence and any later ones unmasked.
                    if (j == -1) {
                        break;
                    }

                    String replacement = "***removed***";
                    temp.replace(i, j, replacement);
                    // Scanning resumes after the inserted text so the replacement itself is not
                    // searched again; in the example i becomes 17 and the next search finds
                    // nothing.
                    i += replacement.length();
                    if (i >= temp.length()) {
                        break;
                    }
                }

                out = temp.toString();
            }

        }
        return out;
    }

    /**
     * Writes the header to the default capture path, overwriting any existing capture.pcap.
     */
    public static void createPCAPFile() {
        createPCAPFile(getPCAPPath());
    }

    /**
     * Opens with append false, so any existing file at path is truncated and left holding only the
     * 24-byte global header; errors are logged through e rather than thrown.
     */
    public static synchronized void createPCAPFile(String path) {
        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(path, false);
            outputStream.write(PCAP_GLOBAL_HEADER);
            outputStream.flush();
        } catch (Exception ex) {
            e(TAG, "error creating pcap: " + ex.getMessage());
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e(TAG, "error closing pcap: " + e.getMessage());
            }
        }
    }

    /**
     * Appends one record to the default capture file, rolling it at defaultMaxPcapSize bytes with
     * up to defaultMaxNumPcaps files.
     */
    public static void writePCAPPacket(int bodyVersion, ByteBuffer data, int packetLen, boolean isOutgoing) {

        synchronized (SYNCH_PCAP_LOCK) {
            // rotateLogs returns true both when capture.pcap is missing and when it has just been
            // renamed away, exactly the cases where a new file needs its header before the record;
            // holding the lock keeps another thread from appending between the rename and the
            // header.
            if (rotateLogs(getPCAPFile(), defaultMaxPcapSize, defaultMaxNumPcaps, MI_DEFAULT_PCAP_FILE_NAME, MI_DEFAULT_PCAP_FILE_EXT)) {
                createPCAPFile();
            }

            writePCAPPacket(getPCAPPath(), bodyVersion, data, packetLen, isOutgoing);
        }
    }

    /**
     * Appends one record to path without rotation or locking: a 16-byte record header, the 14-byte
     * link header, then snapshotLength bytes of data. The file must already start with the global
     * header, and data must be backed by an accessible array, otherwise array() throws and the
     * error is only logged.
     */
    public static void writePCAPPacket(String path, int bodyVersion, ByteBuffer data, int packetLen, boolean isOutgoing) {

        FileOutputStream outputStream = null;
        try {
            // snapshotLength is the number of payload bytes stored, while packetLen is still
            // recorded as the original length, so a record can hold fewer bytes than the packet
            // had.
            int snapshotLength = GlobalState.snapshotLength(packetLen);
            outputStream = new FileOutputStream(path, true);

            // timestamp
            long timeStamp = System.currentTimeMillis();
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Seconds field: milliseconds divided by 1000 and narrowed to int; the next field
            // carries the remainder in microseconds, so 1234567 ms becomes 1234 seconds and 567000
            // microseconds.
            buffer.order(ByteOrder.LITTLE_ENDIAN).putInt((int) (timeStamp / 1000));
            outputStream.write(buffer.array(), 0, 4);

            buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(((int) (timeStamp % 1000)) * 1000);
            outputStream.write(buffer.array(), 0, 4);


            // captured length
            buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Both length fields add 14 for the 12 address bytes and 2 type bytes written below,
            // so a 100-byte snapshot is recorded as 114.
            buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(snapshotLength + 14);
            outputStream.write(buffer.array(), 0, 4);

            // original packet length
            buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(packetLen + 14);
            outputStream.write(buffer.array(), 0, 4);


            // Ethernet header
            outputStream.write(isOutgoing ? ETHERNET_OUTGOING : ETHERNET_INCOMING);
            outputStream.write(bodyVersion == 4 ? ETHERNET_IPV_4 : ETHERNET_IPV_6);
            // Copies from the buffer's current position without moving it, so the caller's
            // ByteBuffer position is unchanged by the write.
            outputStream.write(data.array(), data.position(), snapshotLength);

            outputStream.flush();

        } catch (Exception ex) {
            e(TAG, "error writing pcap: " + ex.getMessage());
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e(TAG, "error closing pcap: " + e.getMessage());
            }
        }
    }

    /**
     * Reads the payload of only the first record after the global header into buffer, starting at
     * buffer.position(), and advances the position by the bytes read. Returns the payload length
     * computed from the captured-length field, even after an error; it stays 0 if the failure came
     * before that field was read.
     */
    public static int readPCAPPacket(String path,  /* in */ ByteBuffer buffer,  /* in/out */ boolean isOutgoing  /* in */) {
        FileInputStream inputStream = null;
        int remainingData = 0;

        try {
            v(TAG, "readPCAPPacket:" + path + " buffer: " + buffer);

            inputStream = new FileInputStream(path);
            // header
            inputStream.skip(PCAP_GLOBAL_HEADER.length);
            //timestamp
            byte[] bacSkip = new byte[4];
            ByteBuffer bacLen = ByteBuffer.allocate(4);
            // These two reads discard the seconds and microseconds fields.
            inputStream.read(bacSkip);
            inputStream.read(bacSkip);

            // length
            // This reads the captured-length field, little-endian as written by writePCAPPacket;
            // the original-length field is skipped.
            inputStream.read(bacLen.array());
            inputStream.read(bacSkip);
            bacLen.order(ByteOrder.LITTLE_ENDIAN);
            remainingData = bacLen.order(ByteOrder.LITTLE_ENDIAN).getInt();
            // Subtracting 12 address bytes here and 2 type bytes below undoes the 14 that
            // writePCAPPacket added, so a recorded 114 yields 100.
            remainingData -= (isOutgoing ? ETHERNET_OUTGOING.length : ETHERNET_INCOMING.length);

            // skip ethernet addresses
            inputStream.skip(isOutgoing ? ETHERNET_OUTGOING.length : ETHERNET_INCOMING.length);

            // skip ethertype
            inputStream.skip(ETHERNET_IPV_4.length);

            remainingData -= ETHERNET_IPV_4.length;

            // then do the real copy
            int count = inputStream.read(buffer.array(), buffer.position(), buffer.capacity() - buffer.position());
            // A short read throws so the catch logs the truncated file; the buffer position is
            // then left unchanged but remainingData is still returned.
            if (count < remainingData) {
                throw new IllegalArgumentException("the pcap file is truncated: " + path);
            }
            ((Buffer) buffer).position(buffer.position() + count);
        } catch (Exception ex) {
            e(TAG, "error reading pcap: " + ex.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e(TAG, "error closing pcap: " + e.getMessage());
            }
        }
        return remainingData;
    }

    /**
     * Appends one line to log.txt after rolling: date, level character, thread id, thread name,
     * tag and message separated by colons, ending with the platform line separator. On Dalvik the
     * id is the Linux thread id from Process.myTid, elsewhere the Java thread id.
     */
    private static void writeMiLog(char c, Object tag, String msg) {
        synchronized (SYNCH_LOCK) {
            // Rotation runs inside the lock before the file is opened, so after a roll the append
            // below creates a fresh log.txt; the return value is ignored because log lines need no
            // header.
            rotateLogs(getLogFile(), defaultMaxLogSize, defaultMaxNumLogs, MI_DEFAULT_LOG_FILE_NAME, MI_DEFAULT_LOG_FILE_EXT);

            BufferedWriter fos = null;

            try {

                String dateNow = logInUTC
                        ?
                        DateUtils.formatUTCTime(System.currentTimeMillis())
                        :
                        DateUtils.formatLocalTime(System.currentTimeMillis());

                String logStr = String.format("%s:%c:%d:%s :%s:%s %n",
                        dateNow,
                        c,
                        InstallInfo.isInDalvik ? android.os.Process.myTid() : Thread.currentThread().getId(),
                        Thread.currentThread().getName(),
                        tag.toString(),
                        msg);
                // The file is opened in append mode for each line and closed in finally, so no
                // handle is held between calls; tag must be non-null because toString is called on
                // it above.
                fos = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getLogFile(), true), Charset.defaultCharset()), logStr.length());
                fos.write(logStr);
            } catch (IOException e) {
                // Reported straight to android Log rather than through e, which would call back
                // into writeMiLog.
                Log.e(TAG, "IOException in writeMiLog: " + e);
            } finally {
                safeClose(fos);
            }
        }
    }


    /**
     * Sends a message to the console only when outputToLogcat is set. level indexes C_LOGLEVEL for
     * the stdout format, so it must be one of VERBOSE through ERROR.
     */
    private static void writeALog(int level, Object tag, String msg) {
        if (!outputToLogcat) return;
        // Use the android Log interface on dalvik, splitting long messages. Otherwise write to stdout.
        if (!InstallInfo.isInDalvik) {  // write to stdout on the JVM
            String detailLog =
                String.format("%s:%c:%d:%s:%s: %s %n",
                        logInUTC ? DateUtils.formatUTCTime(System.currentTimeMillis()) : DateUtils.formatLocalTime(System.currentTimeMillis()),
                        C_LOGLEVEL[level],
                        Thread.currentThread().getId(),
                        Thread.currentThread().getName(),
                        tag.toString(), msg);
            // println adds its own line break after the %n in the format, so each stdout entry is
            // followed by a blank line.
            System.out.println(detailLog);
        } else {

            // Chunking keeps each logcat entry within ANDROID_LOG_MESSAGE_CHUNK_SIZE; a null
            // result from splitInChunks prints nothing.
            List<String>msgParts = StringUtils.splitInChunks(msg, ANDROID_LOG_MESSAGE_CHUNK_SIZE);
            if (msgParts != null) {
                for (String msgPart : msgParts) {
                    Log.println(level, tag.toString(), msgPart);
                }
            }
        }
    }

    public static boolean isDebugEnabled() {
        // Lower levels mean more output, so debug is on whenever the threshold is DEBUG or
        // VERBOSE.
        return logLevel <= DEBUG;
    }

    public static boolean isVerboseEnabled() {
        return logLevel <= VERBOSE;
    }

    private static final char C_WARN = 'W';
    private static final char C_DEBUG = 'D';
    private static final char C_INFO = 'I';
    private static final char C_ERROR = 'E';
    private static final char C_VERBOSE = 'V';

    /**
     * log the provided string regardless of the user selected log level. The purpose of this is to create problem reports that will contain the logs
     * regardless of the user selected log level when a problem was discovered.
     *
     * @param tag
     * @param msg
     */
    public static void f(Object tag, String msg) {
        msg = obscureSensitiveData(msg);
        // File first, then console, the reverse order of the level methods; the line carries the
        // info character.
        writeMiLog(C_INFO, tag, msg);
        writeALog(INFO, tag, msg);
    }

    /**
     * Reports an exception and its cause at debug level.
     *
     * @param tag
     * @param t
     */
    public static void reportException(Object tag, Throwable t) {
        // Logged at debug level, so both entries are dropped when logLevel is above DEBUG; only
        // t.getCause() gets its own extra entry.
        d(tag, "CAUGHT_EXCEPTION_REPORT: " + Log.getStackTraceString(t));
        Throwable cause = t.getCause();
        if (cause == null) {
            return;
        }
        d(tag, "Caused by: " + Log.getStackTraceString(cause));
    }


    public static void e(Object tag, String msg) {
        // Returns early when the level is below the threshold; with the default DEBUG, e, w, i and
        // d write and v does not.
        if (ERROR < logLevel) return;
        msg = obscureSensitiveData(msg);
        writeALog(ERROR, tag, msg);
        writeMiLog(C_ERROR, tag, msg);
    }

    public static void w(Object tag, String msg) {
        if (WARN < logLevel) return;
        msg = obscureSensitiveData(msg);
        writeALog(WARN, tag, msg);
        writeMiLog(C_WARN, tag, msg);
    }

    public static void i(Object tag, String msg) {
        if (INFO < logLevel) return;
        msg = obscureSensitiveData(msg);
        writeALog(INFO, tag, msg);
        writeMiLog(C_INFO, tag, msg);
    }

    public static void d(Object tag, String msg) {
        if (DEBUG < logLevel) return;
        msg = obscureSensitiveData(msg);
        writeALog(DEBUG, tag, msg);
        writeMiLog(C_DEBUG, tag, msg);
    }

    public static void v(Object tag, String msg) {
        if (VERBOSE < logLevel) return;
        msg = obscureSensitiveData(msg);
        writeALog(VERBOSE, tag, msg);
        writeMiLog(C_VERBOSE, tag, msg);
    }

    /**
     * Appends an external log entry to mtd.txt under the same SYNCH_LOCK as log.txt, so writes to
     * the two files are serialized. Level DEBUG maps to D, WARNING to W, and every other level to
     * V.
     */
    public static void log(ZLogEntry entry) {
        synchronized (SYNCH_LOCK) {
            File mtdLog = getMTDLogFile();
            rotateLogs(mtdLog, KMI_MTD_LOG_DEFAULT_MAX_LOG_SIZE, KMI_MTD_LOG_DEFAULT_MAX_NUM_LOGS, MI_DEFAULT_MTD_LOG_FILE_NAME, MI_DEFAULT_LOG_FILE_EXT);

            BufferedWriter fos = null;

            try {
                char c;
                if (entry.getLevel() == ZLogLevel.DEBUG) {
                    c = C_DEBUG;
                } else if (entry.getLevel() == ZLogLevel.WARNING) {
                    c = C_WARN;
                } else {
                    c = C_VERBOSE;
                }

                // The timestamp comes from the entry's raw date, not the current time.
                String dateNow = logInUTC
                        ?
                        DateUtils.formatUTCTime(entry.getRawDate().getTime())
                        :
                        DateUtils.formatLocalTime(entry.getRawDate().getTime());

                // The newline leads rather than trails, so each entry starts on a new line and the
                // file does not end with one.
                String logStr = String.format("\n%s:%c:%s:%s",
                        dateNow,
                        c,
                        ZTAG,
                        entry.getBody()
                );


                // getMTDLogFile builds the same path as mtdLog above.
                fos = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getMTDLogFile(), true), Charset.defaultCharset()), logStr.length());
                fos.write(logStr);

                if (outputToLogcat) {
                    int level;
                    if (entry.getLevel() == ZLogLevel.DEBUG) {
                        level = DEBUG;
                    } else {
                        level = entry.getLevel() == ZLogLevel.WARNING ? WARN : VERBOSE;
                    }

                    // The logcat copy splits the whole formatted line, including its leading
                    // newline and date, rather than the body alone.
                    List<String>msgParts = StringUtils.splitInChunks(logStr, ANDROID_LOG_MESSAGE_CHUNK_SIZE);
                    if (msgParts != null) {
                        for (String msgPart : msgParts) {
                            Log.println(level, ZTAG, msgPart);
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException in writeMiLog: " + e);
            } finally {
                safeClose(fos);
            }
        }

    }


    /**
     * Appends the device block to log.txt while holding SYNCH_LOCK; unlike writeMiLog it does not
     * rotate first.
     */
    public static void logDeviceInfo() {
        synchronized (SYNCH_LOCK) {
            //Write system version info
            logVersions();
        }
    }

    /**
     * Builds a multi-line block of Build fields, the os.arch property, app version and build date,
     * and the default time zone's names, starting and ending with a newline.
     */
    private static void logVersions() {
        BufferedWriter fos = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("\nSystem Info:");
            sb.append("\n  " + String.format("Manufacturer-Brand-Model : %s-%s-%s", Build.MANUFACTURER, Build.BRAND, Build.MODEL));
            sb.append("\n  " + String.format("Device-Hardware-Build : %s-%s-%s", Build.DEVICE, Build.HARDWARE, Build.DISPLAY));
            sb.append("\n  " + String.format("BootLoader-Id-Board : %s_%s_%s", Build.BOOTLOADER, Build.ID, Build.BOARD));
            sb.append("\n  " + String.format("Product-Tags-Type-User : %s-%s-%s-%s", Build.PRODUCT, Build.TAGS, Build.TYPE, Build.USER));
            sb.append("\n  " + String.format("OS_Release-SDK-CPU : %s-%d-%s", Build.VERSION.RELEASE, Build.VERSION.SDK_INT, System.getProperty("os.arch")));
            sb.append("\n  " + String.format("App_Version - Build_Time : %s  %s", GlobalState.getVersion(), GlobalState.getBuildDate()));
            sb.append("\n  " + String.format("Time Zone : %s %s", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.getDefault()), TimeZone.getDefault().getDisplayName()) + "\n");


            fos = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getLogFile(), true), Charset.defaultCharset()), sb.length());
            fos.write(sb.toString());

            // Sent to logcat at info level whether or not outputToLogcat is set.
            Log.i(TAG, sb.toString());
        } catch (IOException e) {
            Log.e(TAG, "IOException in logVersions: " + e);
        } finally {
            safeClose(fos);
        }
    }

    // Gets a list of log file paths possibly including legacy versions.
    // @param: includeLegacy boolean to include legacy versions
    // @return: an array of file paths
    public static ArrayList<String> getLogFilePaths(Boolean includeLegacy, int maxLogs, String fileName, String extension ) {
        // The current file comes first, then numbered copies from maxLogs-1 down to 1, oldest
        // first; for "log" with maxLogs 8 that is log.txt, log0007.txt through log0001.txt, each
        // kept only if it exists and is readable.
        ArrayList<String> paths = new ArrayList<String>();

        // Add the current if it exists
        addFile( paths, String.format( "%s.%s", fileName, extension ) );

        // loop over the available legacy versions
        if (includeLegacy) {
            for (int count = 1; count < maxLogs; ++count) {
                // %04d matches the zero-padded names rotateLogs produces, such as log0003.txt.
                addFile( paths, String.format( "%s%04d.%s", fileName, maxLogs - count, extension ) );
            }
        }
        return paths;
    }

    // Adds a file to the list of file paths if it exists and can be read
    // @param paths: an ArrayList of the current paths.
    // @param fileName: the fileName to add
    // @return true is file exists and is added to the paths
    private static boolean addFile( ArrayList<String> paths, String fileName ) {
        File file = new File( InstallInfo.getStateDir(), fileName );
        if (file.exists() && file.canRead()) {
            paths.add(file.getAbsolutePath());
            // Each found file is also logged at info with its size, which appends to log.txt
            // itself.
            i(TAG,( file.getAbsolutePath() + " size:" + file.length() ));
            return true;
        } else {
            v( TAG, " cannot find log file " + file.getAbsolutePath() );
        }
        return false;
    }

    // Rotates KMI log files. Moves current log to
    // legacyRetained version and so on.
    // @param currentLog: the current log file, by default log.txt
    // @param maxSize: the maximum size of a log before rolling.
    // @param maxLogs: the number of log files to keep, including the current one.
    private static boolean rotateLogs(File currentLog, int maxSize, int maxLogs, String filename, String extension) {
        // A missing file returns true without renaming; writePCAPPacket relies on that to write a
        // header for a first capture file, and writeMiLog ignores it.
        if(!currentLog.exists()){
            return true;
        }
        // the file hasn't reached maxSize. So, it isn't time to rotate-out
        if (currentLog.length() < maxSize) {
            return false;
        }
        // Walks from the oldest slot down: with maxLogs 3, version 2 deletes log0002.txt and
        // renames log0001.txt to it, then version 1 renames log.txt to log0001.txt, leaving no
        // current file.
        for (int count = 1; count < maxLogs ;++count) {
            int version = ( maxLogs - count );

            File dst = new File(InstallInfo.getStateDir(), String.format("%s%04d.%s", filename, version, extension));
            int srcVersion = version - 1;
            File src = null;
            // special case for the current. It doesn't get a sequence
            if( srcVersion == 0 )
                {
                    src = new File( InstallInfo.getStateDir(),  String.format("%s.%s", filename, extension));
                }
            else
                {
                    src = new File( InstallInfo.getStateDir() ,  String.format("%s%04d.%s", filename, srcVersion, extension));
                }
            // Failures to delete or rename are only logged to android Log, and the loop continues
            // with the next slot.
            if (dst.exists() && !dst.delete()) {
                Log.e(TAG, "Failed to delete dstLogFile: " + dst.getName() );
            }
            if (src.exists() && !src.renameTo(dst)) {
                Log.e(TAG, "Failed to rename srcLogFile: " + src.getName() + " to " + dst.getName());
            }
        }

        // true tells the caller the current file has been moved away, so the next append starts it
        // anew.
        return true;

    }

    /**
     * The flag is read by writeALog and by log; logVersions writes to logcat regardless of it.
     */
    public static void setOutputToLogcat(Boolean switchLogcat) {
        outputToLogcat = switchLogcat;
    }
}
