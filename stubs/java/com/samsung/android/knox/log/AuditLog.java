// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): the device audit log
// (the newest one, made by EnterpriseKnoxManager for the running application). While it is
// enabled, the policy stand-ins record each change made through them here. A dump
// writes the records as gzip text into the given descriptor and answers with DUMP_LOG_RESULT.
package com.samsung.android.knox.log;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class AuditLog {
    private static final String ACTION_DUMP_LOG_RESULT = "com.samsung.android.knox.intent.action.DUMP_LOG_RESULT";
    private static final String EXTRA_AUDIT_RESULT = "com.samsung.android.knox.intent.extra.AUDIT_RESULT";

    private static AuditLog current;

    private final List<Long> times = new ArrayList<>();
    private final List<String> lines = new ArrayList<>();
    private boolean enabled = false;

    private final Context context;

    public AuditLog(Context context) {
        this.context = context;
        synchronized (AuditLog.class) {
            current = this;
        }
    }

    /** Adds a record when the audit log is enabled; the policy stand-ins call it on each change. */
    public static void record(String component, String message) {
        synchronized (AuditLog.class) {
            if (current != null && current.enabled) {
                long now = System.currentTimeMillis();
                current.times.add(now);
                current.lines.add(now + " " + component + ": " + message);
            }
        }
    }

    public boolean isAuditLogEnabled() {
        synchronized (AuditLog.class) {
            return enabled;
        }
    }

    public boolean setAuditLogRules(AuditLogRulesInfo rules) {
        if (rules == null) {
            return false;
        }
        record("AuditLog", "rules severity " + rules.getSeverityRule() + " kernel logs " + rules.isKernelLogsEnabled());
        return true;
    }

    public boolean enableAuditLog() {
        synchronized (AuditLog.class) {
            enabled = true;
        }
        record("AuditLog", "enabled");
        return true;
    }

    /**
     * Writes the records made between begin and end (epoch ms; -1 leaves that side open) that
     * contain filter (null for all) as gzip text into the descriptor, which stays open, then sends
     * DUMP_LOG_RESULT with AUDIT_RESULT 0, or -1 when the dump failed.
     */
    public boolean dumpLogFile(long begin, long end, String filter, ParcelFileDescriptor descriptor) {
        StringBuilder text = new StringBuilder();
        synchronized (AuditLog.class) {
            for (int i = 0; i < lines.size(); i++) {
                long time = times.get(i);
                String line = lines.get(i);
                if ((begin < 0 || time >= begin) && (end < 0 || time <= end) && (filter == null || line.contains(filter))) {
                    text.append(line).append('\n');
                }
            }
        }
        int result = 0;
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(new FileOutputStream(descriptor.getFileDescriptor()));
            gzip.write(text.toString().getBytes(StandardCharsets.UTF_8));
            gzip.finish();
            gzip.flush();
        } catch (IOException | RuntimeException e) {
            result = -1;
        }
        Intent intent = new Intent(ACTION_DUMP_LOG_RESULT);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_AUDIT_RESULT, result);
        context.sendBroadcast(intent);
        return result == 0;
    }
}
