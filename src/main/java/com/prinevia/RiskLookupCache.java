/*
 * Per-package cache of AppRisk results in three tiers. The first is a static unbounded map for
 * apps that are installed or have an active suspected-APK threat. The second is a static LruList
 * of 100 for other apps. The third is a serialized file named after the package with the suffix
 * ".lookup" in the app files directory. The constructor, reached through of, checks the map, then
 * the LRU, then the file, and loads a file hit into the map. save picks the tier from install and
 * threat state, and delete clears all three.
 */
package com.prinevia;

import android.content.Context;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zlog.ZLog;
import com.prinevia.apprisk.AppRiskRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class RiskLookupCache {
    /**
     * Package name, used both as the in-memory key and as the cache file name.
     */
    private final String key;
    private Context context;

    private AppRisk risk;

    /**
     * Shared by every instance and never trimmed; entries leave only through delete.
     */
    private static final HashMap<String, AppRisk> installedCache = new HashMap<>();
    /**
     * Shared by every instance and keeps the 100 most recently used entries.
     */
    private static final LruList nonInstalledCache = new LruList(100);


    private RiskLookupCache(Context context, String packageName) {
        log("LookupCache: " + packageName);

        // These are set before the lookups because getCacheFile, which readFileCache calls, uses
        // both.
        this.context = context;
        this.key = packageName;

        if(installedCache.containsKey(packageName)) {
            log("\tFound in installed cache.");
            risk = installedCache.get(packageName);
        } else if(nonInstalledCache.contains(packageName)) {
            log("\tFound in non_installed cache.");
            // Reading through get also marks the entry as most recently used.
            risk = (AppRisk)nonInstalledCache.get(packageName);
        } else {
            // Not in memory. Check the file system cache.
            risk = readFileCache(packageName);
            if(risk != null) {
                installedCache.put(packageName, risk);
                log("\tFound in file cache.");
            } else {
                log("\tNo cache for this app.");
            }
        }
    }

    private static void log(String msg) {
        ZLog.i("LookupCache: " + msg);
    }

    /**
     * For package p the file is p.lookup in the app's private files directory, the same name that
     * openFileInput and openFileOutput use.
     */
    private File getCacheFile() {
        return new File(context.getFilesDir() + "/" + key + ".lookup");
    }

    public AppRisk getRisk() {
        log("getRisk: " + key);

        return risk;
    }

    public static RiskLookupCache of(Context context, String packageName) {
        return new RiskLookupCache(context, packageName);
    }


    /**
     * Returns null when no file exists. Any read or cast failure deletes the file, so a broken
     * cache file is tried once and then dropped.
     */
    private AppRiskRecord readFileCache(String packageName) {
        log("readInstalledCache: " + packageName);

        if(getCacheFile().exists()) {
            log("\tFile exists: " + getCacheFile().getPath());
            try (FileInputStream fileInput = context.openFileInput(packageName + ".lookup");
                 ObjectInputStream objectInput = new ObjectInputStream(fileInput)) {
                AppRiskRecord o = (AppRiskRecord) objectInput.readObject();
                log("\tFound cached version.");
                return o;
            } catch (Exception ex) {
                log("\tException: " + ex);
                getCacheFile().delete();
            }

        } else {
            log("\tNot in file cache.");
        }

        return null;
    }

    public void save(AppRisk risk) {
        log("save: " + key);

        // Installed, or has an active threat: keep it in memory and on disk.
        if(ApkUtil.isPackageInstalled(risk.getPackageName()) ||
                ThreatUtil.getActiveAppThreat(risk.getPackageName(), ThreatType.APK_SUSPECTED) != null) {
            // The file is overwritten, so the disk copy stays the latest risk, as memory does.
            log("\tSaved to file cache.");
            writeFileCache(risk);

            log("\tSaved to installed cache.");
            installedCache.put(key, risk);
            this.risk = risk;
        } else {
            // Not installed and no threat: keep it only in the in-memory LRU.
            if(nonInstalledCache.update((AppRiskRecord)risk) == false) {
                nonInstalledCache.put((AppRiskRecord)risk);
            }
            log("\tSaved to non_installed LRU");
        }

    }




    /**
     * Failures are only logged, so save still updates memory when the file could not be written.
     */
    private void writeFileCache(AppRisk risk) {
        log("saveInstalledCache: " + key);

        try (FileOutputStream fileout = context.openFileOutput(key + ".lookup", Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fileout)) {

            oos.writeObject(risk);

            log("\tSaved file version.");
        }
        catch(Exception ex)
        {
            log("\tException: " + ex);
        }
    }


    /**
     * Frame 0 is this method, where the Exception is created, so the output starts with the
     * caller; with maxLines 10, frames 1 to 10 are logged.
     */
    private void logStackTrace(String tag, String message, int maxLines) {
        ZLog.i(tag + ": " + message);
        StackTraceElement[] stackTraceElements = new Exception().getStackTrace();
        for (int i = 1; i < stackTraceElements.length; i++) {
            if(i > maxLines) {
                break;
            }
            StackTraceElement stackTraceElement = stackTraceElements[i];
            ZLog.i(tag + ": " + stackTraceElement.toString());
        }
    }


    /**
     * Returns true only when a cache file existed and was deleted; clearing memory alone gives
     * false. The instance's risk is cleared in every case.
     */
    public boolean delete() {
        logStackTrace("LookupCache: ", "delete: " + key, 10);

        boolean retVal = false;
        // The file check also runs when the map had no entry, so a file left from an earlier run
        // is removed too.
        if(installedCache.remove(key) != null || getCacheFile().exists()) {
            File tmp = getCacheFile();
            retVal = getCacheFile().delete();
            log("delete(" + tmp.getPath() + "): " + retVal);
        }

        if(nonInstalledCache.contains(key)) {
            nonInstalledCache.remove(key);
        }

        risk = null;

        return retVal;
    }
}
