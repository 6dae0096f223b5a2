package com.prinevia.zdetection;

import android.content.Context;
import android.os.Process;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ApkUtil;

/**
 * Process-wide settings the native engine reaches through Zips.
 */
public final class Globals {

    /**
     * Answers the engine's question whether a process it sees can be trusted.
     */
    public interface ProcessValidator {
        boolean isProcessSafe(String packageName);

        boolean isUserSafe(int uid);
    }

    /**
     * By default this app and the system's own packages and users are trusted.
     */
    public static ProcessValidator processValidator = new ProcessValidator() {
        @Override
        public boolean isProcessSafe(String packageName) {
            Context context = ZDetectionInternal.getAppContext();
            return context != null && packageName != null
                    && (packageName.equals(context.getPackageName()) || ApkUtil.isSystemApp(context, packageName));
        }

        @Override
        public boolean isUserSafe(int uid) {
            if (uid < Process.FIRST_APPLICATION_UID || uid == Process.myUid()) {
                return true;
            }
            Context context = ZDetectionInternal.getAppContext();
            String[] packages = context == null ? null : context.getPackageManager().getPackagesForUid(uid);
            if (packages == null || packages.length == 0) {
                return false;
            }
            for (String packageName : packages) {
                if (!isProcessSafe(packageName)) {
                    return false;
                }
            }
            return true;
        }
    };

    private Globals() {
    }
}
