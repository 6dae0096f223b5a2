/*
 * Base for command registrars. Each subclass holds a Context, converts loosely typed Object
 * arguments with the static helpers, and puts CommandExecutor lambdas into an integer-keyed map
 * when CommandRouter calls one of its register methods. Executors receive the raw Object[] and
 * return a Result, usually built with wrapResult.
 */
package com.prinevia;

import android.content.Context;
import android.content.pm.PackageManager;

import com.prinevia.zdd.Result;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public abstract class BaseCommand {

    final Context context;

    /**
     * getClass() gives the runtime subclass, so a CryptoCommands instance gets the tag
     * DD_SDK_CryptoCommands.
     */
    protected final String tag = "DD_SDK_"+getClass().getSimpleName();

    public BaseCommand(Context context) {
        this.context = context;
    }

    /**
     * A missing argument counts as false; anything present but not a Boolean, such as the string
     * true, throws.
     */
    public static boolean toBoolean(Object arg) {
        if ( arg == null ) {
            return false;
        }

        if ( ! ( arg instanceof Boolean ) ) {
            throw new RuntimeException("Argument is not a boolean - arg:"+arg);
        }

        return (boolean)arg;
    }

    /**
     * Only Double and Integer are accepted; null becomes 0, and a Long or Float throws.
     */
    public static double toDouble(Object arg) {
        if ( arg == null ) {
            return 0;
        }

        if ( arg instanceof Double ) {
            return (double) arg;
        } else if ( arg instanceof Integer ) {
            return ((Integer)arg).doubleValue();
        } else {
            throw new RuntimeException("Argument is not a number - arg: " + arg);
        }
    }

    /**
     * A Double is truncated toward zero, so 2.9 gives 2 and -2.9 gives -2; null gives 0.
     */
    public static int toInt(Object arg) {
        if ( arg == null ) {
            return 0;
        }

        if ( arg instanceof Double ) {
            return ((Double) arg).intValue();
        } else if ( arg instanceof Integer ) {
            return (int) arg;
        } else {
            throw new RuntimeException("Argument is not a number - arg: " + arg);
        }
    }

    public static Result wrapResult(Object arg) {
        return new Result(arg);
    }

    public static String toStringOrNull(Object arg) {
        if ( arg == null ) {
            return null;
        } else {
            return arg.toString();
        }
    }

    /**
     * Unlike the other converters, this one does not tolerate null: instanceof is false for null,
     * so it throws as well.
     */
    public static String[] toStringArray(Object arg) {
        if ( arg instanceof String[] ) {
            return (String[])arg;
        } else {
            throw new RuntimeException("Argument is not a string list - arg: " + arg);
        }
    }

    /**
     * Registrars override the one of these that CommandRouter calls for them.
     */
    void registerCommands(Map<Integer, CommandExecutor> commandMap) {
    }

    void registerHandlers(Map<Integer, CommandExecutor> handlerMap) {
    }

    void registerMethods(Map<Integer, CommandExecutor> methodMap) {
    }

    /**
     * Each executor maps a raw argument array to a Result; the checked exceptions it declares pass
     * unchanged through CommandRouter.dispatch.
     */
    public interface CommandExecutor {
        /**
         * Executes the command
         * @param args The command arguments
         */
        Result execute(Object[] args) throws PackageManager.NameNotFoundException, IOException, ClassNotFoundException, IllegalAccessException, InterruptedException, NoSuchMethodException, InvocationTargetException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, ExecutionException, JSONException;
    }

}
