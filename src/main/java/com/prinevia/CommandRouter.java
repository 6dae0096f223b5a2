/*
 * Builds one integer-keyed table of executors from every registrar and routes numeric command
 * codes to them, returning ResultNotFound for unknown codes.
 */
package com.prinevia;

import android.content.Context;
import android.content.pm.PackageManager;

import com.prinevia.zdd.Result;
import com.prinevia.zdd.ResultNotFound;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class CommandRouter {
    final Map<Integer, BaseCommand.CommandExecutor> handlers = new HashMap<>();

    /**
     * Each registrar is called through the method it overrides, since BaseCommand's defaults are
     * empty. HashMap.put replaces duplicates, so a later registrar wins if two share a code.
     */
    public CommandRouter(Context ctx) {
        new DeviceFileChecks(ctx).registerCommands(handlers);
        new CryptoCommands(ctx).registerCommands(handlers);
        new KnoxAuditHandler(ctx).registerCommands(handlers);
        new WifiBridge(ctx).registerHandlers(handlers);
        new DeviceInfoHandler(ctx).registerHandlers(handlers);
        new SafetyNetHandler(ctx).registerMethods(handlers);
        new RandomStrings(ctx).registerCommands(handlers);
    }

    public Result dispatch(int cmd, Object[] args)
        throws PackageManager.NameNotFoundException, IOException, ClassNotFoundException,
        IllegalAccessException, InterruptedException, NoSuchMethodException,
        InvocationTargetException, NoSuchAlgorithmException, NoSuchProviderException,
        CertificateException, ExecutionException, JSONException
    {
        BaseCommand.CommandExecutor executor = handlers.get(cmd);
        // An unregistered code yields a ResultNotFound instead of an exception; exceptions thrown
        // by an executor propagate to the caller.
        if (executor == null) {
            return new ResultNotFound();
        }
        return executor.execute(args);
    }
}
