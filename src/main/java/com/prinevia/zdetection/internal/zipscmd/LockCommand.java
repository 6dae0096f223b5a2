/*
 * Passes the console's lock request to the host app by giving the command's user message and PIN
 * to the registered device-admin callback's lockDeviceScreen.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.ZcloudCommandHandler;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

/**
 * Asks the host app to lock the device screen.
 */
public class LockCommand implements ZcloudCommandHandler {
    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        return ZipsZcloud.zips_command_names.COMMAND_LOCK;
    }

    @Override
    public void handle(Context ctx, ZipsZcloud.zIPSCommand command, String commandId) {
        ZipsZcloud.zCommandLock lockCommand = command.getLock();
        String userMsg = lockCommand.getUserMsg();
        String pin = lockCommand.getPinCode();
        ZLog.i("Running command: Lock Device Screen", "usermsg", userMsg);

        // With no callback registered, the command only produces the log line above and does
        // nothing else.
        if (ZDetectionInternal.getDeviceAdminCallback() != null) {
            //the host app locks the device screen through the callback
            ZDetectionInternal.getDeviceAdminCallback().lockDeviceScreen(userMsg, pin);
        }
    }
}
