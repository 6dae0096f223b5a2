/*
 * Builds a NetworkThreatClassification from the stored network threats. getClassification creates
 * a fresh classification and runs calculate when none exists or the previous run hit the
 * database-open exception. calculate looks up the stored record of the Wi-Fi network currently
 * connected, then adds every stored network threat, counting it active exactly when it is not
 * mitigated; the Wi-Fi record is used only in the log output.
 */
package com.prinevia.zdetection.threats;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;

import com.prinevia.DatabaseHolder;
import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zlog.ZLog;

public class NetworkThreatClassifier {

    private static final String TAG = "NetworkThreatClassifier";

    private final Context context;
    private NetworkThreatClassification networkThreatClassification;
    private boolean calculated = false;

    public NetworkThreatClassifier(Context context) {
        this.context = context;
    }

    private static void info(final String message, final Object ... params) {
        ZLog.i(TAG + ": " + message, params);
    }

    /**
     * Expects networkThreatClassification to be set; getClassification supplies it before calling.
     */
    public void calculate() {

        try {
            info("\tcalculate()");

            final long startMilli = System.currentTimeMillis();

            // look up the stored record of the current network by its encrypted BSSID
            final WifiConnection dummyConnection = new WifiConnection(
                WifiHelper.getCurrentBSSID(context),
                WifiHelper.getCurrentSSID(context),
                WifiHelper.getCurrentGateway(context),
                "",
                ""
            );
            // Keeps the BSSID as read from the device for logging, because the query below reads
            // the bssid field only after encrypt() has run on this object.
            final String connectedBssid = dummyConnection.bssid;
            dummyConnection.encrypt();

            final WifiConnection wifiConnection = DatabaseHolder.getInstance().createHelper(context).query(
                    ZDetectionProvider.getContentUriWifi(context).
                            buildUpon().
                            appendPath("bssid").
                            appendPath(dummyConnection.bssid).build(),
                    WifiConnection.class
            ).first();

            // first() can return null when no record matches the BSSID, and the log lines below
            // handle that null case.
            if (wifiConnection != null)
                wifiConnection.decrypt();

            for (final Threat threat : DatabaseHolder.getInstance().createHelper(context)
                    .query(ZDetectionProvider.getContentUriThreatsNetwork(context), Threat.class).list()) {

                // Activeness here depends only on the mitigation flag; unlike the host classifier,
                // no current network state is checked.
                final boolean active = !threat.isMitigated();

                info("    ***************************************************");
                info("    * Threat: isActiveThreat=" + active);
                info("    *         severity=" + threat.getSeverity());
                info("    *         wifiConnection=" + wifiConnection);
                info("    *         connectedBssid=" + connectedBssid);
                info("    *         threatBSSID=" + threat.getBSSID());
                info("    *         attackTime: " + threat.getAttackTime());

                info("    *         connectTime: " + ((wifiConnection != null) ? wifiConnection.connectTime : "null"));
                info("    *         disconnectTime: " + ((wifiConnection != null) ? wifiConnection.disconnectTime : "null"));
                info("    ***************************************************");

                networkThreatClassification.addThreat(threat,active);
            }

            final long currentMilli = System.currentTimeMillis();

            info("\tTime to calculate: " + (currentMilli - startMilli) + "ms");

            calculated = true;

        } catch(SQLiteCantOpenDatabaseException exception) {

            info("\tException: " + exception + " could not load the Threat DB");

            // calculated stays false, so getClassification discards this object and recomputes on
            // the next call.
            calculated = false;
        }

    }

    public NetworkThreatClassification getClassification() {

        if (networkThreatClassification == null || !calculated) {
            networkThreatClassification = new NetworkThreatClassification();
            calculate();
        }

        return networkThreatClassification;
    }
}
