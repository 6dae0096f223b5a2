/*
 * Represents an APK file path under scan and lazily fills in, then caches, its package name, hash,
 * signature, label, install times, blacklist and whitelist verdicts, and last scan time. needsScan
 * compares the saved scan time against three statistics download dates and the app's install and
 * update times. saveScanTime records a new time in a SharedPreferences file named after the
 * package. Package lookups go through getPackageName, which derives the name from the file path
 * unless setPackageName supplied one. Hash, package name and list lookups are synchronized on the
 * instance, while the install-time, label and signature caches are not.
 */
package com.prinevia;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.Sha256;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class ScanFile extends File {
    private String label;
    private String hash;
    private String signature;
    private String packageName;
    /**
     * null means not yet looked up; after the first native lookup the result is kept for the life
     * of this object.
     */
    private Boolean blackListed = null;
    private Boolean whiteListed = null;
    /**
     * -1 marks "not yet loaded from preferences"; a loaded value of 0 or below means no saved
     * scan.
     */
    private long scanTime = -1;
    /**
     * 0 means unresolved; a failed package lookup leaves it at 0, so the next call tries again.
     */
    private long firstInstallTime = 0;
    private long lastUpdateTime = 0;
    /**
     * Filled on the first isInstalled call and never refreshed, so a later install or uninstall is
     * not reflected.
     */
    private Boolean installed;

    public ScanFile(String aPath) {
        super(aPath);
    }

    private void log(String aNotice) {
        ZLog.i("ScanFile[" + getPackageName() + "/" + getName() + "]: " + aNotice);
    }

    /**
     * Installed packages report the PackageManager value, and other files fall back to the file's
     * modification time.
     */
    long getFirstInstallTime(Context context) {
        if (firstInstallTime == 0) {
            if (isInstalled()) {
                try {
                    firstInstallTime = context.getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
                } catch (PackageManager.NameNotFoundException aE) {
                }
            } else {
                firstInstallTime = lastModified();
            }
        }
        return firstInstallTime;
    }

    public String getHash() {
        synchronized (this) {
            // computeHash returns null on any read error, so the empty check makes a later call
            // retry the hash.
            if (TextUtils.isEmpty(hash)) {
                hash = computeHash(getPath());
            }
            return hash;
        }
    }

    long getLastUpdateTime(Context context) {
        if (lastUpdateTime == 0) {
            if (isInstalled()) {
                try {
                    lastUpdateTime = context.getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
                } catch (PackageManager.NameNotFoundException aE) {
                }
            } else {
                lastUpdateTime = lastModified();
            }
        }
        return lastUpdateTime;
    }

    boolean isBlackListed() {
        synchronized (this) {
            log("isBlackListed(" + getPackageName() + ")");
            if (blackListed == null) {
                log("	Lookup in native (" + getPath() + ")");
                // The native lookup runs once per instance, and the cached Boolean is unboxed on
                // return.
                blackListed = ZDetectionInternal.isAppBlackListed(getPath());
            }

            log("	isBlackListed=" + blackListed);
            return blackListed;
        }
    }

    boolean needsScan(Context context) {
        boolean needsScan = false;
        if (exists()) {
            long scanTime = getScanTime(context);
            // Any single condition forces a scan; for example, with a saved scantime of 1000 and a
            // whitelist download date of 1500, newer list data has arrived and a scan is needed. A
            // file that no longer exists never needs a scan.
            if (scanTime == 0 ||
                    ZipsStatistics.getLStat("STAT_COGITO_DOWNLOAD_DATE") > scanTime ||
                    ZipsStatistics.getLStat("STAT_WHITELIST_DOWNLOAD_DATE") > scanTime ||
                    ZipsStatistics.getLStat("STAT_ZBLB_DOWNLOAD_DATE") > scanTime ||
                    getLastUpdateTime(context) > scanTime ||
                    getFirstInstallTime(context) > scanTime) {
                needsScan = true;
            }
        }
        return needsScan;

    }

    boolean isInstalled() {
        if (installed == null) {
            // Depends on getPackageName resolving first, and the answer is cached.
            installed = ApkUtil.isPackageInstalled(getPackageName());
        }
        return installed;
    }

    public boolean isWhiteListed() {
        synchronized (this) {
            log("isWhiteListed(" + getPackageName() + ")");
            if (whiteListed == null) {
                log("	Lookup in native (" + getPath() + ")");
                whiteListed = ZDetectionInternal.isAppWhiteListed(getPath());
            }

            log("	isWhiteListed=" + whiteListed);
            return whiteListed;
        }
    }

    @Override
    public String toString() {
        return "ScanFile["
                + getPackageName()
                + ":"
                + ZipsStatistics.formatDate(ZDetectionInternal.getAppContext(), getScanTime(ZDetectionInternal.getAppContext()))
                + "]: "
                + needsScan(ZDetectionInternal.getAppContext());

    }

    long getScanTime(Context context) {
        // Preferences are read once per instance, and later calls reuse the cached value, which
        // saveScanTime keeps current.
        if (scanTime == -1) {
            scanTime = context.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getLong("scantime", -1);
        }
        if (scanTime > 0) {
            log("getScanTime: " + ZipsStatistics.formatDate(context, scanTime));
        } else {
            log("getScanTime: None");
        }
        return scanTime;
    }

    String getInstallerPackageName(Context context) {
        return context.getPackageManager().getInstallerPackageName(getPackageName());
    }

    /**
     * The digest is MD5, hex-encoded by Sha256.convertToHex; the file is read in 8 KB chunks until
     * read returns -1.
     */
    private String computeHash(String filePath) {
        InputStream stream = null;
        byte[] buffer = new byte[8192];

        try {
            stream = new BufferedInputStream(new FileInputStream(filePath));
            MessageDigest md = MessageDigest.getInstance("MD5");
            int read = 0;
            while (read != -1) {
                read = stream.read(buffer);
                if (read > 0) {
                    md.update(buffer, 0, read);
                }
            }
            return Sha256.convertToHex(md.digest());
        } catch (Exception aE) {
            // Any failure, including a missing file, yields null instead of an exception.
            return null;
        } finally {
            // Errors from close are swallowed so they cannot replace the computed result.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception aDpe) {
            }
        }
    }

    /**
     * A path counts as external if it begins with the public Downloads directory, the external
     * storage root, or the literal "/sdcard".
     */
    boolean isInExternalStorage() {
        File downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // Check if the given path starts with the paths for the downloads and external directories OR
        // starts with the '/sdcard/' prefix. See android.os.Environment for more info.
        return (getPath().startsWith(downloadsPath.getPath()) ||
                getPath().startsWith(Environment.getExternalStorageDirectory().getPath()) ||
                getPath().startsWith("/sdcard")
        );
    }

    boolean isSystemApp(Context context) {
        boolean isSystemApp = false;
        // Reads the field directly rather than calling getPackageName, so a name that was never
        // resolved or set gives false.
        if (packageName != null) {
            try {
                ApplicationInfo pkgInfo = context.getPackageManager().getApplicationInfo(packageName,
                        0);
                // Either system flag counts, so updated system apps qualify as well.
                if (pkgInfo != null
                        && (pkgInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                    isSystemApp = true;
                } else {
                    // Fallback check: an app whose first signing certificate equals that of the
                    // "android" platform package is treated as a system app.
                    PackageInfo pkg = context.getPackageManager().getPackageInfo(
                            packageName, PackageManager.GET_SIGNATURES);
                    PackageInfo sys = context.getPackageManager().getPackageInfo("android",
                            PackageManager.GET_SIGNATURES);
                    if (pkg != null && pkg.signatures != null
                            && sys.signatures[0].equals(pkg.signatures[0])) {
                        isSystemApp = true;
                    }
                }
            } catch (PackageManager.NameNotFoundException aE) {
            }
        }
        return isSystemApp;
    }

    String getLabel() {
        // Installed packages use the PackageManager label and fall back to the packageName field
        // on error; other files use the file name.
        if (TextUtils.isEmpty(label)) {
            if (ApkUtil.isPackageInstalled(getPackageName())) {
                try {
                    label = ZDetectionInternal
                            .getAppContext()
                            .getPackageManager()
                            .getApplicationInfo(getPackageName(), 0)
                            .loadLabel(ZDetectionInternal.getAppContext().getPackageManager())
                            .toString();
                } catch (Exception aE) {
                    log("getLabel() Exception: " + aE);
                    label = packageName;
                }
            } else {
                label = getName();
            }
        }
        return label;
    }

    public void saveScanTime(Context context, long aTime) {
        log("saveScanTime: " + ZipsStatistics.formatDate(context, aTime));

        SharedPreferences prefs = context.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // A non-positive time deletes the stored entry, so a later load reads -1 again; the cached
        // field is updated either way.
        if (aTime > 0) {
            prefs.edit().putLong("scantime", aTime).apply();
        } else {
            prefs.edit().remove("scantime").apply();
        }
        scanTime = aTime;
    }

    public String getPackageName() {
        synchronized (this) {
            if (TextUtils.isEmpty(packageName)) {
                packageName = ApkUtil.getPackageName(getPath());
            }
            return packageName;
        }
    }

    String getSignature() {
        // Cached only once non-empty, so an empty result is fetched again on the next call.
        if (TextUtils.isEmpty(signature)) {
            signature = ApkUtil.getApkSignature(ZDetectionInternal.getAppContext(), getPackageName());
        }
        return signature;
    }

    /**
     * Replaces the path-derived name; setting an empty value makes getPackageName derive it from
     * the path again on the next call.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

}
