// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): keeps the package rules
// set on the device and reads the proc file system of the machine it runs on.
package com.samsung.android.knox.mtd;

import android.content.Context;

import com.samsung.android.knox.log.AuditLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class MobileThreatDefense {
    private static final File PROC = new File("/proc");

    /** The package rules of the device, shared by every instance made for the same application; null until set. */
    private static String packageRules;
    private static Context rulesApplication;

    public MobileThreatDefense(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (MobileThreatDefense.class) {
            if (rulesApplication != app) {
                rulesApplication = app;
                packageRules = null;
            }
        }
    }

    public boolean hasPackageRules() {
        synchronized (MobileThreatDefense.class) {
            return packageRules != null;
        }
    }

    /** @return 0, or -1 when there are no rules to set. */
    public int setPackageRules(String rules) {
        if (rules == null || rules.isEmpty()) {
            return -1;
        }
        synchronized (MobileThreatDefense.class) {
            packageRules = rules;
        }
        AuditLog.record("MobileThreatDefense", "package rules set");
        return 0;
    }

    /** @return the content of the proc file (a path under /proc, or relative to it), or null. */
    public String procReader(String file) {
        return read(file.startsWith("/") ? new File(file) : new File(PROC, file));
    }

    /** @return the content of the file of the process pid under /proc/pid, or null. */
    public String processProcReader(String file, int pid) {
        return read(new File(new File(PROC, Integer.toString(pid)), file));
    }

    /** @return the ids of the processes whose name or first command-line word is the given name. */
    public List<Integer> getProcessId(String processName) {
        List<Integer> pids = new ArrayList<>();
        File[] entries = PROC.listFiles();
        if (entries == null) {
            return pids;
        }
        for (File entry : entries) {
            if (!entry.getName().matches("[0-9]+")) {
                continue;
            }
            String comm = read(new File(entry, "comm"));
            String cmdline = read(new File(entry, "cmdline"));
            String first = cmdline == null ? "" : cmdline.split("\0", 2)[0];
            if ((comm != null && comm.trim().equals(processName)) || first.equals(processName)) {
                pids.add(Integer.parseInt(entry.getName()));
            }
        }
        return pids;
    }

    private static String read(File file) {
        try {
            String path = file.getCanonicalPath();
            if (!path.startsWith("/proc/")) {
                return null;
            }
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
