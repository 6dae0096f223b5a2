package com.prinevia.zips;

import com.prinevia.zdetection.Globals;
import com.prinevia.zlog.ZLog;

/**
 * Zips loads no library of its own. Touching Zcloud runs its static block, which loads zcloud so
 * these natives can bind.
 */
public class Zips {
    static {
        Zcloud.no_op_load();
    }

    public static native void startDetection();

    public static native void stopDetection();

    public static native boolean runPhishingScan(String url);

    public static native int isRootedOrJailbroken();

    public static native void setProvisioning(boolean isProvisioned);

    public static native int isAppTampered();
    
    public static native int getPrivacyScoreApk(String path);

    public static native int isDetectionRunning();

    public static native void checkDeviceIntegrity(boolean appAlreadyRunning);

    public static native byte[] scanApk(String packageName);

    public static native void setEntitlements(String entitlements);

    public static native void reportAppTampering(String msg, String appVersion);

    public static native int isFileOnWhitelist(String md5);
    
    public static native int isFileOnBlacklist(String md5);

    public static native int isSignatureOnWhitelist(byte[] signa, boolean isSystem);

    public static int validateProcess(String packageName) {
        // Unlike validateUser, an exception from the validator propagates to the caller here.
        boolean isProcessValid = Globals.processValidator.isProcessSafe(packageName);
        ZLog.i("validatingProcess", "process", packageName, "isSafe", isProcessValid);

        // The result is returned as 1 for safe and 0 otherwise.
        return isProcessValid ? 1 : 0;
    }

    public static int validateUser(int uid) {
        boolean isUserProcessValid = false;
        try {
            isUserProcessValid = Globals.processValidator.isUserSafe(uid);
            ZLog.i("validatingUser", "uid", uid, "isSafe", isUserProcessValid);
        } catch (Throwable t) {
            ZLog.i("validatingUser", "uid", uid, "exception", t);
        }

        return isUserProcessValid ? 1 : 0;
    }

    /**
     * Quickscan API
     * 
     * @param packageNames Array of package names to scan
     * @param pkgSignatures Array of signatures for the packages
     * 
     * @return the scan results
     */
    public static native String[] runQuickScan(String[] packageNames, String[] pkgSignatures);

    /*
     * Tells whether stats should be collected for a specific threatType
     */
    public static native boolean shouldCollect(int threatType, int isMaas);

    /*
     * Counters for applications scanned for threats
     */
    public static native long getAppsCounter(int item);

    public static native void addScannedAppCount(int success);

    /*
     * Network specific methods
     */
    public static native long getNetworkCounter(int item);

    /*
     * Device specific methods
     */
    public static native long getDeviceCounter(int item);

    /*
     * Marks the start of a zANTI scan
     */
    public static native void zantiScanStarted();

    /*
     * Marks the end of a zANTI scan
     */
    public static native void zantiScanStopped();

    /*
     * Network specific methods
     */
    public static native boolean isNetworkWhitelisted(String ssid, String bssid, int updateLastUsedTstamp);
}
