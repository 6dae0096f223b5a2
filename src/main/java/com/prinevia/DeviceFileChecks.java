/*
 * Registers three device checks in the shared command map under integer keys: whether a path
 * exists, whether a path resolves through a symbolic link, and whether the OS reports encryption.
 * Each handler reads its string argument from params[0] through toStringOrNull and wraps the
 * boolean result with wrapResult, both inherited from BaseCommand.
 */
package com.prinevia;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdd.Result;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

public class DeviceFileChecks extends BaseCommand {
    public DeviceFileChecks(Context context) {
        super(context);
    }

    @Override
    void registerCommands(Map<Integer, CommandExecutor> commandMap) {
        commandMap.put(2, params -> fileExistsCommand(params));
        commandMap.put(3, params -> isSymlinkCommand(params));
        commandMap.put(98, params -> isEncryptedCommand(params));
    }

    private Result fileExistsCommand(Object[] params) {
        String fileName = toStringOrNull(params[0]);
        return wrapResult(fileExists(fileName));
    }

    private Result isSymlinkCommand(Object[] params) {
        String fileName = toStringOrNull(params[0]);
        return wrapResult(isSymbolicLink(fileName));
    }

    private Result isEncryptedCommand(Object[] params) {
        return wrapResult(isDeviceEncrypted());
    }

    /**
     * Compares the canonical path, which resolves links, with the absolute path, which does not.
     * For example, if /a/link points to /b, the canonical path /b differs from /a/link, so the
     * result is true. Any exception, including the NullPointerException from new File(null),
     * yields false.
     */
    public boolean isSymbolicLink(String filename) {
        boolean ret = true; // default true
        try {
            File file = new File(filename);
            String canonicalPath = file.getCanonicalFile().toString();
            String absolutePath = file.getAbsoluteFile().toString();
            ret = !canonicalPath.equals(absolutePath);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    private boolean isDeviceEncrypted() {
        String osEncryptionNode = "ro.crypto.state";

        boolean ret = true;

        String isOSEncrypted = "";
        Class<?> systemProperties;
        // Reads the ro.crypto.state system property through reflection on
        // SystemProperties.get(key, default). Any failure is swallowed and leaves the value empty.
        try {
            systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            if (get != null) {
                isOSEncrypted = (String) get.invoke(systemProperties, osEncryptionNode, "");
            }

        } catch (Exception e) {
        }

        // An empty value or "unencrypted" gives false; any other value, such as "encrypted", gives
        // true.
        if (TextUtils.isEmpty(isOSEncrypted) || TextUtils.equals(isOSEncrypted, "unencrypted")) {
            ret = false;
        }

        return ret;
    }

    /**
     * A null filename makes new File throw NullPointerException, which propagates to the command
     * caller.
     */
    public boolean fileExists(String filename) {
        File f = new File(filename);
        return f.exists();
    }

}
