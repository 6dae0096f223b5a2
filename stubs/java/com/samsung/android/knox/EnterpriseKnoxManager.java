// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): the device-wide
// manager of the audit log and network analytics.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.log.AuditLog;
import com.samsung.android.knox.net.nap.NetworkAnalytics;

public class EnterpriseKnoxManager {
    private static EnterpriseKnoxManager instance;

    private final Context context;

    private final AuditLog auditLog;
    private final NetworkAnalytics networkAnalytics;

    private EnterpriseKnoxManager(Context context) {
        this.context = context;
        auditLog = new AuditLog(context);
        networkAnalytics = new NetworkAnalytics(context);
    }

    /** One device state per application: a new application (a new run of the program) starts afresh. */
    public static synchronized EnterpriseKnoxManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new EnterpriseKnoxManager(app);
        }
        return instance;
    }

    public AuditLog getAuditLogPolicy() {
        return auditLog;
    }

    public NetworkAnalytics getNetworkAnalytics() {
        return networkAnalytics;
    }
}
