/*
 * Acts on server error commands, but only on the UNAUTH code. For that code it logs the error,
 * clears the "zcloud" preferences, stops all detection, waits five seconds and then queues the
 * automatic login path with the application context. Any other error code is ignored.
 */
package com.prinevia;

import android.content.Context;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zlog.ZLog;

public class ServerErrorHandler implements CommandHandler {

    @Override
    public Protocol.Command forCommand() {
        return Protocol.Command.COMMAND_ERROR_OCCURED;
    }

    @Override
    public void handle(Context context, Protocol.CommandRequest request, String commandName) {
        if (request.getError().getErrorCode() == Protocol.ErrorCode.UNAUTH) {
            ZLog.i("Running command: SERVER ERROR",
                    "message", request.getError().getMsg(),
                    "error", request.getError().getErrorCode().name(),
                    "code", request.getError().getErrorCode().getNumber());
            ZLog.e("!! SERVER ERROR : UNAUTH : LOGGING OUT USER !!");
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "\tServer Unauth (" + request.getError().getMsg() + ")");
            // commit is synchronous, so the preferences are already empty when detection stops and
            // re-login is queued.
            context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit().clear().commit();
            ZDetectionInternal.stopAllDetection();
            try {
                // Blocks the calling thread for 5000 ms before re-login is queued.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // Go on with the re-login.
            }
            ZLog.i("Queuing standard re-login");
            ZDetectionInternal.queueAutoLoginPath(context.getApplicationContext());
        }
    }
}
