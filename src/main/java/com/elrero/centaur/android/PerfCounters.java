/*
 * Keeps packet and byte counters per channel key in a synchronized map and logs them as a session
 * summary. reportPacket creates a channel's PerfData on first use and books each packet as sent or
 * received, resetAll zeroes every channel while keeping its key, and logSession formats each
 * channel, naming the app for keys that carry a uid.
 */
package com.elrero.centaur.android;

import android.content.Context;
import android.content.pm.PackageManager;

import com.elrero.common.MiLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages the Performance and Counters
 */
public class PerfCounters {
    private static final String TAG = "PerfCounters";
    private static final String LIMITER = "\n ____________\n";
    // Map all the channels
    private Map<Object, PerfData> channelsMap = Collections.synchronizedMap(new HashMap<Object, PerfData>());

    /**
     * Contains the data for the performance counters.
     */
    public class PerfData {

        public PerfData() {
            resetAll();
        }

        /**
         * Current number of packets received
         */
        public long numberOfPacketsRecv = 0;
        /**
         * Current number of packets sent
         */
        public long numberOfPacketsSent = 0;
        /**
         * Current number of bytes received
         */
        public long numberOfBytesRecv = 0;
        /**
         * Current number of bytes sent
         */
        public long numberOfBytesSent = 0;

        public void resetAll() {
            numberOfPacketsRecv = 0;
            numberOfPacketsSent = 0;
            numberOfBytesRecv = 0;
            numberOfBytesSent = 0;
        }
    }

    public PerfCounters() {
        resetAll();
    }

    public void resetAll() {
        for (Object key : channelsMap.keySet()) {
            channelsMap.get(key).resetAll();
        }
    }

    /**
     * Nothing is logged until a packet was reported. A VpnTag key with an Integer subTag is taken
     * as a uid and suffixed with its package name; any other key raises ClassCastException,
     * leaving uid null and the name unchanged.
     */
    public synchronized void logSession(Context ctx) {
        if (channelsMap.size() == 0 ) {
            return;
        }
        try {
            StringBuilder sCsvLogString = new StringBuilder();
            sCsvLogString.append("Network Stats:\n");
            for (Object key : channelsMap.keySet()) {
                String ch = key.toString();
                PerfData pfd = channelsMap.get(key);
                sCsvLogString.append(LIMITER);
                Integer uid = null;
                try {
                    uid = (Integer) ((VpnTag) key).subTag();
                } catch (ClassCastException e) {
                }
                if (uid != null) {
                    PackageManager pmgr = ctx.getPackageManager();
                    String pack = pmgr.getNameForUid(uid);
                    if (pack != null) {
                        // Removed ":" which is used to distinguish vpn-process.
                        ch +=  " " + pack.split(":")[0];
                    }
                }
                // The %,d conversions group thousands, so 1234567 bytes prints as 1,234,567 in a
                // locale using commas.
                sCsvLogString.append(String.format("\n" + ch +
                                " :\n  bytes sent=%,d\n  bytes recv=%,d\npackets sent=%,d\npackets recv=%,d",
                        pfd.numberOfBytesSent,
                        pfd.numberOfBytesRecv,
                        pfd.numberOfPacketsSent,
                        pfd.numberOfPacketsRecv));
            }
            sCsvLogString.append(LIMITER);
            MiLog.i(TAG, sCsvLogString.toString());
        } catch(Exception e) {
            MiLog.d(TAG, "error " + e);
        }
    }

    /**
     * Keys are compared by identity. When src is TAG_OS_TUN, src becomes dst and the packet counts
     * as sent, so reportPacket(TAG_OS_TUN, ch, 100) adds one sent packet and 100 sent bytes to ch,
     * while reportPacket(ch, TAG_OS_TUN, 60) adds 60 received bytes to ch.
     */
    public void reportPacket(Object src, Object dst, int size) {
        if (src == VpnConfiguration.TAG_OS_TUN) {
            src = dst;
        }

        PerfData pfd = channelsMap.get(src);
        if (pfd == null) {
            channelsMap.put(src, new PerfData());
            pfd = channelsMap.get(src);
        }

        if (src == dst) {
            pfd.numberOfPacketsSent++;
            pfd.numberOfBytesSent += size;
        } else {
            pfd.numberOfPacketsRecv++;
            pfd.numberOfBytesRecv += size;
        }
    }
}
