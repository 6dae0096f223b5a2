// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): keeps the application
// rules set on it (blocked, disabled and uninstalled packages, battery and force-stop lists) so
// they can be read back, and records default handlers and runtime permission states.
package com.samsung.android.knox.application;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.log.AuditLog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ApplicationPolicy {
    /** The task of opening a web address, whose default handler setDefaultApplication sets. */
    public static final Intent OPEN_URL_TASK = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));

    private final Context context;
    private final Set<String> blackList = new LinkedHashSet<>();
    private final Set<String> disabled = new LinkedHashSet<>();
    private final Set<String> uninstalled = new LinkedHashSet<>();
    private final Set<String> batteryOptimizationWhiteList = new LinkedHashSet<>();
    private final Set<String> forceStopBlackList = new LinkedHashSet<>();

    public ApplicationPolicy(Context context) {
        this.context = context;
    }

    public synchronized int addPackageToBatteryOptimizationWhiteList(AppIdentity app) {
        if (app == null || app.getPackageName() == null) {
            return -1;
        }
        batteryOptimizationWhiteList.add(app.getPackageName());
        AuditLog.record("ApplicationPolicy", "battery optimization whitelist add " + app.getPackageName());
        return 0;
    }

    public synchronized List<String> getPackagesFromBatteryOptimizationWhiteList() {
        return new ArrayList<>(batteryOptimizationWhiteList);
    }

    public synchronized List<String> getPackagesFromForceStopBlackList() {
        return new ArrayList<>(forceStopBlackList);
    }

    public synchronized boolean addPackagesToForceStopBlackList(List<String> packages) {
        if (packages == null) {
            return false;
        }
        forceStopBlackList.addAll(packages);
        AuditLog.record("ApplicationPolicy", "force stop blacklist add " + packages);
        return true;
    }

    public synchronized boolean addAppPackageNameToBlackList(String packageName) {
        AuditLog.record("ApplicationPolicy", "blacklist add " + packageName);
        return packageName != null && blackList.add(packageName);
    }

    public synchronized boolean removeAppPackageNameFromBlackList(String packageName) {
        AuditLog.record("ApplicationPolicy", "blacklist remove " + packageName);
        return blackList.remove(packageName);
    }

    /** The packages that addAppPackageNameToBlackList blocks from running. */
    public synchronized List<String> getAppPackageNameBlackList() {
        return new ArrayList<>(blackList);
    }

    public synchronized boolean setDisableApplication(String packageName) {
        AuditLog.record("ApplicationPolicy", "disable " + packageName);
        return packageName != null && disabled.add(packageName);
    }

    public synchronized boolean setEnableApplication(String packageName) {
        AuditLog.record("ApplicationPolicy", "enable " + packageName);
        return disabled.remove(packageName);
    }

    public synchronized boolean getApplicationStateEnabled(String packageName) {
        return !disabled.contains(packageName);
    }

    public synchronized boolean setDefaultApplication(Intent task, ComponentName component) {
        if (task == null || component == null) {
            return false;
        }
        AuditLog.record("ApplicationPolicy", "default application " + component.flattenToString());
        return true;
    }

    /**
     * Only an installed package can be uninstalled. The host's package list stays as it is: the
     * package is remembered as uninstalled.
     */
    public synchronized boolean uninstallApplication(String packageName, boolean keepData) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
        AuditLog.record("ApplicationPolicy", "uninstall " + packageName + (keepData ? " keeping data" : ""));
        return uninstalled.add(packageName);
    }

    public synchronized int applyRuntimePermissions(AppIdentity app, List<String> permissions, int state) {
        if (app == null || app.getPackageName() == null || permissions == null) {
            return -1;
        }
        AuditLog.record("ApplicationPolicy", "runtime permissions " + app.getPackageName() + " " + permissions + " state " + state);
        return 0;
    }
}
