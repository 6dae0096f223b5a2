// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): the rules of the audit
// log (the lowest severity kept, and whether kernel logs are kept).
package com.samsung.android.knox.log;

public class AuditLogRulesInfo {
    private boolean kernelLogsEnabled = false;
    private int severityRule = 0;

    public void setKernelLogsEnabled(boolean enabled) {
        kernelLogsEnabled = enabled;
    }

    public boolean isKernelLogsEnabled() {
        return kernelLogsEnabled;
    }

    public void setSeverityRule(int severity) {
        severityRule = severity;
    }

    public int getSeverityRule() {
        return severityRule;
    }
}
