package com.prinevia.zdetection.threats;

import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zlog.ZLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** This class will be used to represent the threat state on the device. */
public class AppThreatClassification {
  private static final String TAG = "AppThreatClassification";

  /**
   * This HashMap is the entire list of threats.
   *
   * <p>The key to the HashMap is: "key:" + threat type + "-" + the threat's path
   */
  private Map<String, Threat> malwareList;

  /**
   * A threat goes into at most one of these lists. A threat replaced in malwareList is also removed
   * from them.
   */
  private List<Threat> installedMalware;
  private List<Threat> downloadedMalware;
  private List<Threat> installedSideloaded;
  private List<Threat> installedOoc;

  AppThreatClassification() {
    this.malwareList = new HashMap<String, Threat>();
    this.installedMalware = new ArrayList<>();
    this.downloadedMalware = new ArrayList<>();
    this.installedSideloaded = new ArrayList<>();
    this.installedOoc = new ArrayList<>();
  }

  /**
   * Active means IMPORTANT or CRITICAL only, with IMPORTANT ones first; threats of every other
   * severity are left out.
   */
  private List<Threat> getActiveDownloadedMalware() {
    List<Threat> important =
        getThreatsBySeverity(this.downloadedMalware, ThreatSeverity.IMPORTANT);
    List<Threat> critical =
        getThreatsBySeverity(this.downloadedMalware, ThreatSeverity.CRITICAL);

    List<Threat> ret = new ArrayList<>();
    ret.addAll(important);
    ret.addAll(critical);

    return ret;
  }

  private List<Threat> getActiveInstalledMalware() {
    List<Threat> important =
        getThreatsBySeverity(this.installedMalware, ThreatSeverity.IMPORTANT);
    List<Threat> critical =
        getThreatsBySeverity(this.installedMalware, ThreatSeverity.CRITICAL);

    List<Threat> ret = new ArrayList<>();
    ret.addAll(important);
    ret.addAll(critical);

    return ret;
  }

  private List<Threat> getActiveInstalledOoc() {
    List<Threat> important =
        getThreatsBySeverity(this.installedOoc, ThreatSeverity.IMPORTANT);
    List<Threat> critical = getThreatsBySeverity(this.installedOoc, ThreatSeverity.CRITICAL);

    List<Threat> ret = new ArrayList<>();
    ret.addAll(important);
    ret.addAll(critical);

    return ret;
  }

  private List<Threat> getActiveInstalledSideLoaded() {
    List<Threat> important =
        getThreatsBySeverity(this.installedSideloaded, ThreatSeverity.IMPORTANT);
    List<Threat> critical =
        getThreatsBySeverity(this.installedSideloaded, ThreatSeverity.CRITICAL);

    List<Threat> ret = new ArrayList<>();
    ret.addAll(important);
    ret.addAll(critical);

    return ret;
  }

  private List<Threat> getThreatsBySeverity(List<Threat> source, ThreatSeverity severity) {
    List<Threat> ret = new ArrayList<>();
    for (Threat threat : source) {
      if (threat.getThreatSeverity() == severity) {
        ret.add(threat);
      }
    }

    return ret;
  }

  private static void info(String message, Object... args) {
    ZLog.i(TAG + ": " + message, args);
  }

  private boolean isAppSideloaded(Threat threat) {
    if (threat.getThreatType() == ThreatType.SIDELOADED_APP) {
      return true;
    }

    return false;
  }

  /**
   * Checked before the installed case in addThreat, so a downloaded APK is never also counted as
   * installed.
   */
  private boolean isMalwareDownloaded(Threat threat) {
    if (threat.getThreatType() == ThreatType.APK_SUSPECTED
        && ApkUtil.isInDownloadDirectory(threat.getMalwarePath())) {
      return true;
    }

    return false;
  }

  private boolean isMalwareInstalled(Threat threat) {
    if (threat.getThreatType() == ThreatType.APK_SUSPECTED
        && ApkUtil.isInDataDirectory(threat.getMalwarePath())) {
      return true;
    }

    return false;
  }

  private boolean isOocApp(Threat threat) {
    if (threat.getThreatType() == ThreatType.OUT_OF_COMPLIANCE_APP) {
      return true;
    }

    return false;
  }

  /**
   * A threat replaces an existing threat with the same key only if its attack time is newer.
   */
  void addThreat(Threat threat) {
    String packageName = threat.getPackageName();
    boolean isMalwareInstalled = isMalwareInstalled(threat);
    boolean isMalwareDownloaded = isMalwareDownloaded(threat);
    boolean isAppSideloaded = isAppSideloaded(threat);
    boolean isOocApp = isOocApp(threat);

    info("addThreat(" + packageName + ")");

    // Determine the correct malwarePath to use for the HashMap key
    String malwarePath = threat.getMalwarePath();
    // if we don't have a malwarePath, try the package's apk path

    String tmpPath = "";
    if (TextUtils.isEmpty(malwarePath)) {
      tmpPath = ApkUtil.getApkPath(packageName);
    } else {
      tmpPath = malwarePath;
    }
    if (TextUtils.isEmpty(tmpPath)) {
      // last try, we will use filePath
      tmpPath = threat.getFilePath();
    }

    malwarePath = tmpPath;

    // The path falls back from malwarePath to the package's APK path to filePath. For example, a
    // path of /sdcard/Download/x.apk gives "key:" + threat type + "-/sdcard/Download/x.apk".
    String key = "key:" + threat.getThreatType() + "-" + malwarePath;
    info("\tkey=" + key);
    Threat existingThreat = this.malwareList.get(key);
    // On an equal attack time the existing threat is kept; only a strictly newer one replaces it.
    // This also makes re-adding the same threat a no-op.
    if (existingThreat != null && existingThreat.getAttackTime() >= threat.getAttackTime()) {
      return;
    }
    // set the existing threat for replacement
    if (existingThreat != null) {
      this.installedMalware.remove(existingThreat);
      this.downloadedMalware.remove(existingThreat);
      this.installedSideloaded.remove(existingThreat);
      this.installedOoc.remove(existingThreat);
    }
    info("\tPut it in the threat (" + key + ")");
    this.malwareList.put(key, threat);

    // detect if the threat is Installed or a downloaded apk
    if (isMalwareDownloaded) {
      this.downloadedMalware.add(threat);
    } else if (isMalwareInstalled || isAppSideloaded || isOocApp) {
      // Without Knox every matching threat is active. With Knox, only packages that Knox reports
      // as enabled are put into a list; the rest stay only in malwareList.
      if (!KnoxManager.isActivated(ZDetectionInternal.getAppContext())) {
        if (isMalwareInstalled) {
          this.installedMalware.add(threat);
        } else if (isAppSideloaded) {
          this.installedSideloaded.add(threat);
        } else if (isOocApp) {
          this.installedOoc.add(threat);
        }
      } else if (KnoxManager.getApplicationStateEnabled(
          ZDetectionInternal.getAppContext(), packageName)) {
        if (isMalwareInstalled) {
          this.installedMalware.add(threat);
        } else if (isAppSideloaded) {
          this.installedSideloaded.add(threat);
        } else if (isOocApp) {
          this.installedOoc.add(threat);
        }
      } else {
        info("\tNot active threat - Knox has this package disabled: " + packageName);
      }
    }
  }

  /**
   * This overloads equals(Object) instead of overriding it, so collections do not use it. It
   * compares only malwareList and throws on a null argument.
   */
  public boolean equals(AppThreatClassification obj) {
    if (this == obj) return true;
    return this.malwareList.equals(obj.malwareList);
  }

  /**
   * Order is downloaded, installed malware, sideloaded, then out-of-compliance. There is no
   * deduplication and no isMitigated check.
   */
  public Collection<Threat> getActiveThreats() {
    info("getActiveThreats()");
    List<Threat> activeThreats = new ArrayList<>();
    activeThreats.addAll(getActiveDownloadedMalware());
    activeThreats.addAll(getActiveInstalledMalware());
    activeThreats.addAll(getActiveInstalledSideLoaded());
    activeThreats.addAll(getActiveInstalledOoc());

    return activeThreats;
  }

  /**
   * The return value is a list of File, which contains all the downloaded (and not yet mitigated)
   * path. This list could come with duplicate File entries, if the same APK exists twice within the
   * downloaded directory (ie: /sdcard/download/a/a.apk and /sdcard/download/b/a.apk).
   */
  public List<File> getDownloadedMalware() {
    info("getDownloadedMalware():");
    List<File> downloads = new ArrayList<File>();
    List<String> paths = new ArrayList<String>();

    for (Threat threat : this.downloadedMalware) {
      if (threat.isMitigated()) {
        continue;
      }

      info("\tthreat: " + threat.getMalwarePath());
      // Deduplication is by exact path string, so the same file reached through two different path
      // strings is listed twice.
      if (!paths.contains(threat.getMalwarePath())) {
        info("\tAdding: " + threat.getMalwarePath());
        paths.add(threat.getMalwarePath());
        File f = new File(threat.getMalwarePath());
        downloads.add(f);
      } else {
        info("\tAlready added this file.");
      }
    }

    return downloads;
  }

  /**
   * The return value is a list of package names of installed (and not yet mitigated) malware. This
   * list will not have any duplicates.
   */
  public List<String> getInstalledMalware() {
    info("getInstalledMalware():");
    List<String> installed = new ArrayList<String>();

    for (Threat threat : this.installedMalware) {
      if (threat.isMitigated()) {
        continue;
      }

      info("\tthreat: " + threat.getPackageName());
      if (!installed.contains(threat.getPackageName())) {
        installed.add(threat.getPackageName());
      }
    }

    return installed;
  }

  /**
   * The return value is a list of package names of installed (and not yet mitigated) side loaded
   * apps. This list will not have any duplicates.
   */
  public List<String> getInstalledSideLoaded() {
    info("getInstalledSideLoaded():");
    List<String> installed = new ArrayList<String>();

    for (Threat threat : this.installedSideloaded) {
      if (threat.isMitigated()) {
        continue;
      }

      info("\tthreat: " + threat.getPackageName());
      if (!installed.contains(threat.getPackageName())) {
        installed.add(threat.getPackageName());
      }
    }

    return installed;
  }

  /**
   * return all threat objects.
   *
   * @return Collection<Threat>
   */
  public Collection<Threat> getThreats() {
    // Returns the map's live values view, which changes with later addThreat calls.
    return this.malwareList.values();
  }

  /**
   * Returns true if there is an active CRITICAL threat within this classification (IMPORTANT or
   * CRITICAL threats are active).
   */
  public boolean hasActiveCriticalThreat() {
    // Only CRITICAL counts here; an IMPORTANT threat alone returns false.
    return this.hasActiveThreat(ThreatSeverity.CRITICAL);
  }

  /**
   * Returns true if there is an active threat within this classification for the provided severity
   * level.
   */
  public boolean hasActiveThreat(ThreatSeverity severity) {
    List<Threat> threats = getActiveThreats(severity);
    return threats.size() > 0;
  }

  public List<Threat> getActiveThreats(ThreatSeverity severity) {
    List<Threat> threats = new ArrayList<>();
    Collection<Threat> activeThreats = this.getActiveThreats();
    for (Threat t : activeThreats) {
      if (t.getThreatSeverity() == severity) {
        threats.add(t);
      }
    }

    return threats;
  }
}
