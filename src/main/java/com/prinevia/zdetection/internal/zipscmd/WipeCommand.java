package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.ZcloudCommandHandler;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Registered for COMMAND_WIPE; context, command and commandId are all ignored.
 */
public class WipeCommand implements ZcloudCommandHandler
{

    @Override
    public ZipsZcloud.zips_command_names forCommand()
    {
        return ZipsZcloud.zips_command_names.COMMAND_WIPE;
    }

    @Override
    public void handle(Context context, ZipsZcloud.zIPSCommand command, String commandId)
    {
        // the wipe command is accepted but does nothing
    }

}
