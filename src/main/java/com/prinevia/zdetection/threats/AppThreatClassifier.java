/*
 * Builds an AppThreatClassification from the app-threat rows of the detection database, and does
 * so lazily. getClassification creates a fresh classification and runs calculate when none exists
 * or the last calculation did not complete. calculate reads every threat row, logs its fields,
 * skips mitigated ones and passes the rest to addThreat. The order matters, because calculate
 * writes into the classification that getClassification has just created.
 */
package com.prinevia.zdetection.threats;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;

import com.prinevia.DatabaseHolder;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zlog.ZLog;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AppThreatClassifier {
  private static final String TAG = "AppThreatClassifier";

  private final Context context;
  private AppThreatClassification appThreatClassification;
  /**
   * This is set true only after a full pass. A database that cannot be opened leaves it false, so
   * the next getClassification retries on a new, empty classification.
   */
  private boolean calculated = false;

  public AppThreatClassifier(Context context) {
    this.context = context;
  }

  private static void info(String message, Object... args) {
    ZLog.i(TAG + ": " + message, args);
  }

  public void calculate() {
    info("\tcalculate()");
    try {
      long startTimeMillis = System.currentTimeMillis();

      com.prinevia.DatabaseManager holder = DatabaseHolder.getInstance();
      List<Threat> threats =
          holder
              .createHelper(this.context)
              .query(ZDetectionProvider.getContentUriThreatsApps(this.context), Threat.class)
              .list();

      info("\tTotal threats from log=" + threats.size());
      Iterator<Threat> iter = threats.iterator();
      while (iter.hasNext()) {
        Threat threat = iter.next();
        info("\t***************************************************");
        info("\t* Threat: packageName=" + threat.getPackageName());
        info("\t*         type=" + threat.getThreatType());
        info("\t*         isMitigated=" + threat.isMitigated());

        // Mitigated threats are never added, so the classification holds only unmitigated ones.
        if (threat.isMitigated()) {
          info("\t***************************************************");
          continue;
        }

        info(
            "\t*         classifications="
                + Arrays.toString(threat.getMalwareClassifications().toArray()));
        info("\t*         severity=" + threat.getSeverity());
        info("\t*         source=" + threat.getMalwareSource());
        info("\t*         malwarePath=" + threat.getMalwarePath());
        info("\t***************************************************");

        this.appThreatClassification.addThreat(threat);
      }

      info(
          "\tComplete. Existing app threats=" + this.appThreatClassification.getActiveThreats().size());
      info("\tTime to calculate: " + (System.currentTimeMillis() - startTimeMillis) + "ms");
      this.calculated = true;
    } catch (SQLiteCantOpenDatabaseException e) {
      info("\tException: " + e + " could not load the Threat DB");
      this.calculated = false;
    }
  }

  /**
   * Returns the AppThreatClassification, creating and calculating it first if it is missing or
   * has not been calculated successfully.
   */
  public AppThreatClassification getClassification() {
    // Once a calculation succeeds, later calls return the same object without reading the database
    // again.
    if (this.appThreatClassification == null || !this.calculated) {
      this.appThreatClassification = new AppThreatClassification();
      this.calculate();
    }

    return this.appThreatClassification;
  }
}
