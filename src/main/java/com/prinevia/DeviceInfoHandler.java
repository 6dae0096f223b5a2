/*
 * Answers four numeric command IDs with device and app facts: registerHandlers maps each ID to a
 * lambda that calls a private getter and passes its string through the inherited wrapResult to
 * build a Result.
 */
package com.prinevia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.prinevia.zdd.Result;

import java.util.Map;

public class DeviceInfoHandler extends BaseCommand {

    public DeviceInfoHandler(Context context) {
        super(context);
    }

    /**
     * Keys 43, 44, 45 and 47 map to app version, protocol version, OS release and platform name.
     * Key 46 is not registered here, and put replaces any executor already stored under the same
     * key.
     */
    @Override
    void registerHandlers(Map<Integer, CommandExecutor> handlerMap) {
        handlerMap.put(43, args -> handleAppVersion(args));
        handlerMap.put(44, args -> handleProtocolVersion(args));
        handlerMap.put(45, args -> handleOsVersion(args));
        handlerMap.put(47, args -> handlePlatformName(args));
    }

    private Result handleAppVersion(Object[] args) throws PackageManager.NameNotFoundException {
        return wrapResult(getAppVersionName());
    }

    private Result handlePlatformName(Object[] args) {
        return wrapResult(getPlatformName());
    }

    private Result handleOsVersion(Object[] args) {
        return wrapResult(getOsVersion());
    }

    private Result handleProtocolVersion(Object[] args) {
        return wrapResult(getProtocolVersion());
    }

    /**
     * Reads versionName from the package info of this app's own package. A NameNotFoundException
     * propagates through handleAppVersion to whoever runs the executor.
     */
    private String getAppVersionName() throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    private String getPlatformName() {
        return "Android";
    }

    private String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    private String getProtocolVersion() {
        return "1.0.0";
    }
}
