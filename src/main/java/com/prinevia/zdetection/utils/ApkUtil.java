package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.text.TextUtils;

import com.prinevia.ScanFile;
import com.prinevia.zdetection.internal.ZDetectionInternal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Package and APK file lookups through the PackageManager. The forms without a Context use the
 * application context held by ZDetectionInternal.
 */
public final class ApkUtil {

    private ApkUtil() {
    }

    private static PackageManager packageManager() {
        return ZDetectionInternal.getAppContext().getPackageManager();
    }

    private static ApplicationInfo applicationInfo(PackageManager pm, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            return pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static PackageInfo packageInfo(Context context, String packageName, int flags) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private static Signature[] signatures(Context context, String packageName) {
        PackageInfo info = packageInfo(context, packageName, PackageManager.GET_SIGNATURES);
        return info == null || info.signatures == null ? new Signature[0] : info.signatures;
    }

    private static List<X509Certificate> certificates(Context context, String packageName) {
        List<X509Certificate> certificates = new ArrayList<>();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (Signature signature : signatures(context, packageName)) {
                certificates.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(signature.toByteArray())));
            }
        } catch (CertificateException e) {
            // a signature that is no certificate gives no key
        }
        return certificates;
    }

    public static boolean isPackageInstalled(String packageName) {
        return applicationInfo(packageManager(), packageName) != null;
    }

    /**
     * @return the path of the installed APK, or null if the package is not installed
     */
    public static String getApkPath(String packageName) {
        ApplicationInfo info = applicationInfo(packageManager(), packageName);
        return info == null ? null : info.sourceDir;
    }

    /**
     * @return the app's label, or the package name if it is not installed
     */
    public static String getApkLabel(String packageName) {
        PackageManager pm = packageManager();
        ApplicationInfo info = applicationInfo(pm, packageName);
        return info == null ? packageName : pm.getApplicationLabel(info).toString();
    }

    /**
     * @return the package name read from an APK file, or null if the file is no APK
     */
    public static String getPackageName(String apkPath) {
        if (TextUtils.isEmpty(apkPath)) {
            return null;
        }
        PackageInfo info = packageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? null : info.packageName;
    }

    /**
     * @return the first signing certificate in Android's hex form, or null if the package is not
     * installed
     */
    public static String getApkSignature(Context context, String packageName) {
        Signature[] signatures = signatures(context, packageName);
        return signatures.length == 0 ? null : signatures[0].toCharsString();
    }

    /**
     * @return the installer of an installed app, "downloads" for an APK in the download folder, or
     * else the folder that holds the file
     */
    public static String getApkSource(ScanFile file) {
        String packageName = file.getPackageName();
        if (isPackageInstalled(packageName)) {
            String installer = packageManager().getInstallerPackageName(packageName);
            return installer == null ? "unknown" : installer;
        }
        if (isInDownloadDirectory(file.getPath())) {
            return "downloads";
        }
        return file.getParent();
    }

    /**
     * @return the organisation (or else the common name) of the signing certificate, or "" if none
     */
    public static String getDeveloperName(Context context, String packageName) {
        List<X509Certificate> certificates = certificates(context, packageName);
        if (certificates.isEmpty()) {
            return "";
        }
        String commonName = "";
        // RFC 2253: a comma escaped with a backslash is part of the value
        Matcher names = Pattern.compile("(?:[^,\\\\]|\\\\.)+")
                .matcher(certificates.get(0).getSubjectX500Principal().getName());
        while (names.find()) {
            String part = names.group().replaceAll("\\\\(.)", "$1");
            if (part.startsWith("O=")) {
                return part.substring(2);
            } else if (part.startsWith("CN=")) {
                commonName = part.substring(3);
            }
        }
        return commonName;
    }

    /**
     * @return the time the package was last installed or updated, or 0 if it is not installed
     */
    public static long getInstallUpdateDate(Context context, String packageName) {
        PackageInfo info = packageInfo(context, packageName, 0);
        return info == null ? 0 : info.lastUpdateTime;
    }

    public static String getPackageVersion(Context context, String packageName) {
        PackageInfo info = packageInfo(context, packageName, 0);
        return info == null ? null : info.versionName;
    }

    /**
     * @return the app's private data folder, or null if it is not installed
     */
    public static String getPackageFolder(Context context, String packageName) {
        ApplicationInfo info = applicationInfo(context.getPackageManager(), packageName);
        return info == null ? null : info.dataDir;
    }

    public static boolean isSystemApp(Context context, String packageName) {
        ApplicationInfo info = applicationInfo(context.getPackageManager(), packageName);
        return info != null && (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    public static List<String> getAllInstalledPackages(Context context, boolean includeSystemApps) {
        List<String> packages = new ArrayList<>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if (includeSystemApps || !isSystemApp(context, info.packageName)) {
                packages.add(info.packageName);
            }
        }
        return packages;
    }

    /**
     * @return the installed packages that have a launcher entry
     */
    public static List<String> getAllLaunchablePackages(Context context, boolean includeSystemApps) {
        List<String> packages = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (String packageName : getAllInstalledPackages(context, includeSystemApps)) {
            if (pm.getLaunchIntentForPackage(packageName) != null) {
                packages.add(packageName);
            }
        }
        return packages;
    }

    /**
     * @return the packages, system apps excluded, installed or updated after the given time
     */
    public static List<String> getAppsInstalledAfter(Context context, long time) {
        List<String> packages = new ArrayList<>();
        for (String packageName : getAllInstalledPackages(context, false)) {
            if (getInstallUpdateDate(context, packageName) > time) {
                packages.add(packageName);
            }
        }
        return packages;
    }

    public static List<PublicKey> getApkPublicKeys(Context context, String packageName) {
        List<PublicKey> keys = new ArrayList<>();
        for (X509Certificate certificate : certificates(context, packageName)) {
            keys.add(certificate.getPublicKey());
        }
        return keys;
    }

    /**
     * @return the key in its standard encoded form (X.509 SubjectPublicKeyInfo)
     */
    public static byte[] getPublicKeyBytes(PublicKey publicKey) {
        return publicKey.getEncoded();
    }

    public static boolean isInDownloadDirectory(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return path.startsWith(downloads.getPath()) || path.startsWith("/sdcard/" + Environment.DIRECTORY_DOWNLOADS);
    }

    public static boolean isInDataDirectory(String path) {
        return !TextUtils.isEmpty(path) && path.startsWith(Environment.getDataDirectory().getPath() + "/");
    }
}
